// Stand-in for com.dropbox.client2.ProgressListener (retired Dropbox SDK 1.x, not served): upload progress.
package com.dropbox.client2;

/**
 * Lacks the SDK's progressInterval().
 */
public abstract class ProgressListener {
	public abstract void onProgress(long bytes, long total);
}
