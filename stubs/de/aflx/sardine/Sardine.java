// Stand-in for de.aflx.sardine.Sardine (Sardine for Android, not served): a WebDAV client handing on to
// com.github.lookfirst:sardine (httpclient 4.5), with preemptive Basic auth, put with progress and abort().
package de.aflx.sardine;

import android.os.Handler;

import com.dalriren.cosmos_sync.util.ProgressInputStream;
import com.github.sardine.impl.SardineImpl;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;

public class Sardine {
	private final Client client = new Client();
	private boolean hasCredentials = false;
	private volatile boolean aborted = false;
	private volatile HttpRequestBase currentRequest = null;

	Sardine() {
	}

	/** Sets the user and password sent (preemptively, Basic) with every request. */
	public void setCredentials(String username, String password) {
		client.setCredentials(username, password);
		hasCredentials = true;
	}

	/** PROPFIND depth 1: entry 0 is the folder itself, then its members. The list may be changed. */
	public List<DavResource> list(String url) throws IOException {
		start(url);
		List<DavResource> resources = new ArrayList<DavResource>();
		try {
			for (com.github.sardine.DavResource r : client.list(url))
				resources.add(new DavResource(r));
		} catch (IOException e) {
			throw failed(e);
		}
		return resources;
	}

	/** Same as list(url). */
	public List<DavResource> getResources(String url) throws IOException {
		return list(url);
	}

	/** HEAD: true when the resource is there, false on 404. */
	public boolean exists(String url) throws IOException {
		start(url);
		try {
			return client.exists(url);
		} catch (IOException e) {
			throw failed(e);
		}
	}

	/** GET: the body; reading it after abort() throws an IOException ("Request aborted"). */
	public InputStream get(String url) throws IOException {
		start(url);
		try {
			return new AbortableInputStream(client.get(url));
		} catch (IOException e) {
			throw failed(e);
		}
	}

	/** PUT of the whole stream (sent chunked). */
	public void put(String url, InputStream in) throws IOException {
		put(url, in, null, -1, null);
	}

	/**
	 * PUT of length bytes of in (length < 0: sent chunked), contentType may be null.
	 * When handler is not null, progress goes to it through ProgressInputStream (message 13, KB read).
	 */
	public void put(String url, InputStream in, String contentType, long length, Handler handler) throws IOException {
		start(url);
		InputStream body = new AbortableInputStream(handler != null ? new ProgressInputStream(in, handler) : in);
		try {
			client.put(url, body, contentType, true, length);
		} catch (IOException e) {
			throw failed(e);
		}
	}

	/** MKCOL */
	public void createDirectory(String url) throws IOException {
		start(url);
		try {
			client.createDirectory(url);
		} catch (IOException e) {
			throw failed(e);
		}
	}

	/** MOVE with overwrite */
	public void move(String sourceUrl, String destinationUrl) throws IOException {
		start(sourceUrl);
		try {
			client.move(sourceUrl, destinationUrl, true);
		} catch (IOException e) {
			throw failed(e);
		}
	}

	/** Stops the running get or put: its request is aborted and its stream fails with "Request aborted". */
	public void abort() {
		aborted = true;
		HttpRequestBase request = currentRequest;
		if (request != null)
			request.abort();
	}

	// a new call: forget an earlier abort, and send the credentials to this host at once
	private void start(String url) throws IOException {
		aborted = false;
		if (hasCredentials) {
			try {
				client.enablePreemptiveAuthentication(new URL(url));
			} catch (MalformedURLException e) {
				throw new IOException("Bad URL: " + url, e);
			} catch (IllegalArgumentException e) {
				throw new IOException(e.getMessage() + ": " + url, e);
			}
		}
	}

	private IOException failed(IOException e) {
		if (aborted)
			return new IOException("Request aborted", e);
		return e;
	}

	// keeps the running request so that abort() can reach it
	private class Client extends SardineImpl {
		@Override
		protected <T> T execute(HttpClientContext context, HttpRequestBase request, ResponseHandler<T> responseHandler)
				throws IOException {
			currentRequest = request;
			if (aborted)
				request.abort();
			return super.execute(context, request, responseHandler);
		}
	}

	private class AbortableInputStream extends FilterInputStream {
		AbortableInputStream(InputStream in) {
			super(in);
		}

		private void check() throws IOException {
			if (aborted)
				throw new IOException("Request aborted");
		}

		@Override
		public int read() throws IOException {
			check();
			try {
				return super.read();
			} catch (IOException e) {
				throw failed(e);
			}
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			check();
			try {
				return super.read(b, off, len);
			} catch (IOException e) {
				throw failed(e);
			}
		}
	}
}
