// Stand-in for de.aflx.sardine.SardineFactory (Sardine for Android, not served): hands on to com.github.lookfirst:sardine.
package de.aflx.sardine;

public class SardineFactory {

	/** A new WebDAV client with no credentials yet (set them with setCredentials). */
	public static Sardine begin() {
		return new Sardine();
	}
}
