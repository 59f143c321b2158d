/*
 * Wraps another stream and counts the bytes passed through read. Each time more than 50 KB have
 * been read since the last report, it posts a message to a Handler. close is forwarded to the
 * wrapped stream only once.
 */
package com.dalriren.cosmos_sync.util;

import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;

// An InputStream that reports to a handler how many kilobytes of the input have been read.
public class ProgressInputStream extends InputStream {

	private InputStream source;					// underlying input stream
	private Handler handler;
	private long    bytesRead;               // total so far
	private long    lastReported;            // at what mark did we notify listeners?
	private boolean closed;                  // are we closed?

	public ProgressInputStream(InputStream source, Handler handler) {
		this.source = source;
		this.handler = handler;
		this.bytesRead = 0;
		this.lastReported = 0;
		this.closed = false;
	}

	/**
	 * Negative counts, such as -1 at end of stream, are not added to the total, but the report
	 * check still runs.
	 */
	private int countBytes(int c) {
		if ( c > 0 ) {
			this.bytesRead += c;
		}
		this.lastReported = maybeReport(this.bytesRead, this.lastReported);
		return c;
	}

	// see if we're at a reporting interval (every 50 KB)
	private long maybeReport(long newBytesRead, long lastReported) {
		long result = lastReported;
		// When reading in 8192-byte chunks, the seventh read brings the total to 57344, which
		// exceeds 51200. So 56 KB is reported, and 57344 becomes the new mark.
		if ( newBytesRead - lastReported > 1024 * 50 ) {
			result = newBytesRead;
			sendProgress("progress_update", result);
		}
		return result;
	}

	// notify listeners of some event
	public void sendProgress(String eventName, long n) {
		
		// The handler receives code 13 with the total in whole kilobytes in arg1, truncated by
		// integer division.
		Message msg = handler.obtainMessage(13, (int) (n / 1024), 0);
        handler.sendMessage(msg);
	}

	// implement some metods of InputStream

	@Override
	public void close() throws IOException {
		super.close();
		// The flag keeps a second close from closing the source again.
		if ( this.closed ) {
			return;
		}
		this.closed = true;
		source.close();
	}

	@Override
	public int read() throws IOException {
		return countBytes(source.read());
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return countBytes(source.read(b, off, len));
	}
}
