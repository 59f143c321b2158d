// Stand-in for com.dropbox.client2.DropboxAPI (retired Dropbox SDK 1.x, not served): the linked account's files are
// kept in a local folder, <java.io.tmpdir>/dropbox/<token>, so that upload, listing and quota work on real files.
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DropboxAPI<SESS_T extends Session> {
	/** Space of each account (2 GiB, the free plan). */
	public static final long QUOTA = 2L * 1024 * 1024 * 1024;

	private final SESS_T session;

	public DropboxAPI(SESS_T session) {
		this.session = session;
	}

	public SESS_T getSession() {
		return session;
	}

	/** The linked account; quotaNormal is the space its files use. */
	public Account accountInfo() throws DropboxException {
		File root = accountRoot();
		String uid = root.getName();
		String name = uid.length() > 8 ? uid.substring(0, 8) : uid;
		// The name, email and 2 GiB quota are made up here, while the SDK's accountInfo reads them
		// from the server.
		return new Account("Dropbox user " + name, name + "@dropbox.localhost", QUOTA, usedSpace(root), 0);
	}

	/**
	 * The entry at path; with list, a folder's contents too (at most fileLimit entries, else an error).
	 * hash and rev are not kept here and must be null.
	 */
	public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
		// The SDK's metadata uses hash to answer 304 when a folder is unchanged and rev to give an
		// older version; here both go unread.
		File root = accountRoot();
		File file = resolve(root, path);
		// Errors here are plain DropboxExceptions with the HTTP status only in the message, while
		// the SDK throws DropboxServerException carrying it as a field.
		if (!file.exists())
			throw new DropboxException("Not found (404): " + path);
		Entry entry = new Entry(root, file);
		if (list && file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null && children.length > fileLimit)
				throw new DropboxException("Too many entries (406): " + path);
			entry.contents = new ArrayList<Entry>();
			if (children != null)
				for (File child : children)
					entry.contents.add(new Entry(root, child));
		}
		return entry;
	}

	/**
	 * Uploads length bytes of is to path, making the parent folders. With parentRev null a file already there
	 * is kept and the new one gets a free name "name (n).ext".
	 */
	public Entry putFile(String path, InputStream is, long length, String parentRev, ProgressListener listener)
			throws DropboxException {
		File root = accountRoot();
		File file = resolve(root, path);
		if (file.equals(root))
			throw new DropboxException("Bad path: " + path);
		File parent = file.getParentFile();
		if (!parent.isDirectory() && !parent.mkdirs())
			throw new DropboxException("Cannot make folder: " + path);
		synchronized (DropboxAPI.class) {
			if (parentRev == null)
				file = freeName(file);
			File part = new File(parent, "." + file.getName() + ".part");
			try {
				OutputStream out = new FileOutputStream(part);
				try {
					byte[] buffer = new byte[8192];
					long done = 0;
					while (done < length) {
						int n = is.read(buffer, 0, (int) Math.min(buffer.length, length - done));
						if (n < 0)
							throw new DropboxException("Stream ended after " + done + " of " + length + " bytes");
						out.write(buffer, 0, n);
						done += n;
						if (listener != null)
							listener.onProgress(done, length);
					}
				} finally {
					out.close();
				}
				if (file.exists() && !file.delete() || !part.renameTo(file))
					throw new DropboxException("Cannot store " + path);
			} catch (IOException e) {
				part.delete();
				throw new DropboxException("Upload failed: " + path, e);
			} catch (DropboxException e) {
				part.delete();
				throw e;
			}
		}
		return new Entry(root, file);
	}

	private File accountRoot() throws DropboxException {
		String token = session.getOAuth2AccessToken();
		if (token == null)
			throw new DropboxException("Unlinked: no access token");
		File root = new File(new File(System.getProperty("java.io.tmpdir"), "dropbox"),
				token.replaceAll("[^A-Za-z0-9._-]", "_"));
		if (!root.isDirectory() && !root.mkdirs())
			throw new DropboxException("Cannot open account folder " + root);
		return root;
	}

	private static File resolve(File root, String path) throws DropboxException {
		File file = root;
		for (String part : path.split("/")) {
			if (part.isEmpty() || part.equals("."))
				continue;
			if (part.equals(".."))
				throw new DropboxException("Bad path: " + path);
			file = new File(file, part);
		}
		return file;
	}

	private static File freeName(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String ext = dot > 0 ? name.substring(dot) : "";
		for (int n = 1; file.exists(); n++)
			file = new File(file.getParentFile(), base + " (" + n + ")" + ext);
		return file;
	}

	private static long usedSpace(File file) {
		if (file.isFile())
			return file.length();
		long total = 0;
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				total += usedSpace(child);
		return total;
	}

	/** A file or folder of the account. */
	public static class Entry {
		/**
		 * Only path and contents here; the SDK's Entry also carries size, revision, folder flag
		 * and dates.
		 */
		public String path;
		/** A listed folder's entries (null when not listed). */
		public List<Entry> contents;

		Entry(File root, File file) {
			String rel = file.getAbsolutePath().substring(root.getAbsolutePath().length()).replace(File.separatorChar, '/');
			path = rel.isEmpty() ? "/" : rel;
		}

		/** The last part of path ("" for the root). */
		public String fileName() {
			return path.substring(path.lastIndexOf('/') + 1);
		}
	}

	/** The linked account: quota in bytes, quotaNormal the bytes its own files use, quotaShared the shared ones. */
	public static class Account {
		public final String displayName;
		public final String email;
		public final long quota;
		public final long quotaNormal;
		public final long quotaShared;

		Account(String displayName, String email, long quota, long quotaNormal, long quotaShared) {
			this.displayName = displayName;
			this.email = email;
			this.quota = quota;
			this.quotaNormal = quotaNormal;
			this.quotaShared = quotaShared;
		}
	}
}
