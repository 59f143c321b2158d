// Stand-in for com.dropbox.client2.session.AppKeyPair (retired Dropbox SDK 1.x, not served): the app's key and secret,
// which the stand-in's sign-in does not need.
package com.dropbox.client2.session;

public final class AppKeyPair {
	/**
	 * Keeps neither value, unlike the SDK's.
	 */
	public AppKeyPair(String key, String secret) {
	}
}
