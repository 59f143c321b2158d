// Stand-in for com.dropbox.client2.exception.DropboxException (retired Dropbox SDK 1.x, not served).
package com.dropbox.client2.exception;

public class DropboxException extends Exception {
	public DropboxException(String message) {
		super(message);
	}

	public DropboxException(String message, Throwable cause) {
		super(message, cause);
	}
}
