// Stand-in for de.aflx.sardine.DavResource (Sardine for Android, not served): one entry of a PROPFIND answer.
package de.aflx.sardine;

import java.util.Date;

public class DavResource {
	private final com.github.sardine.DavResource resource;

	DavResource(com.github.sardine.DavResource resource) {
		this.resource = resource;
	}

	/** The last part of the path, decoded (a folder's name without its trailing slash). */
	public String getName() {
		return resource.getName();
	}

	public boolean isDirectory() {
		return resource.isDirectory();
	}

	/** Last modification date (getlastmodified), null when the server gave none. */
	public Date getModified() {
		return resource.getModified();
	}

	/** Size in bytes (getcontentlength); -1 when the server gave none. */
	public Long getContentLength() {
		return resource.getContentLength();
	}

	/** The decoded path on the server, e.g. /remote.php/webdav/Shared/ */
	@Override
	public String toString() {
		return resource.getPath();
	}
}
