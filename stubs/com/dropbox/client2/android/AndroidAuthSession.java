// Stand-in for com.dropbox.client2.android.AndroidAuthSession (retired Dropbox SDK 1.x, not served): a sign-in
// that links at once. startOAuth2Authentication grants a new token; like the real flow, it is taken up by
// authenticationSuccessful/finishAuthentication when the activity resumes.
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import java.util.UUID;

public class AndroidAuthSession implements Session {
	private String accessToken;
	private String grantedToken;

	public AndroidAuthSession(AppKeyPair appKeyPair) {
		this(appKeyPair, null);
	}

	public AndroidAuthSession(AppKeyPair appKeyPair, String oauth2AccessToken) {
		// appKeyPair is dropped here, while the SDK's session keeps it for signing in.
		this.accessToken = oauth2AccessToken;
	}

	public synchronized void setOAuth2AccessToken(String oauth2AccessToken) {
		accessToken = oauth2AccessToken;
	}

	@Override
	public synchronized String getOAuth2AccessToken() {
		return accessToken;
	}

	/** Signs in: the account is granted at once, with a new token (no browser here). */
	public synchronized void startOAuth2Authentication(Context context) {
		grantedToken = UUID.randomUUID().toString();
	}

	/** True when a sign-in was granted and not yet finished. */
	public synchronized boolean authenticationSuccessful() {
		return grantedToken != null;
	}

	/** Takes up the granted token; the session is then linked. */
	public synchronized String finishAuthentication() throws IllegalStateException {
		if (grantedToken == null)
			throw new IllegalStateException("No authentication to finish");
		accessToken = grantedToken;
		grantedToken = null;
		return accessToken;
	}

	/** Forgets the token: the session is no longer linked. */
	public synchronized void unlink() {
		accessToken = null;
		grantedToken = null;
	}
}
