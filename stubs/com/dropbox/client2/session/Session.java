// Stand-in for com.dropbox.client2.session.Session (retired Dropbox SDK 1.x, not served): what DropboxAPI asks of a session.
package com.dropbox.client2.session;

public interface Session {
	enum AccessType { DROPBOX, APP_FOLDER }

	/** The OAuth2 access token of the linked account, null when not linked. */
	String getOAuth2AccessToken();
}
