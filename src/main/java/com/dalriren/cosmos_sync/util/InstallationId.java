/*
 * Gives each app installation a stable identifier. The first call writes a random UUID to a file
 * named INSTALLATION in the app's files directory, and the value read back is kept in a static
 * cache for all later calls.
 */
package com.dalriren.cosmos_sync.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class InstallationId {

	/**
	 * Unique identifier for this app installation.
	 */
	private static String sID = null;

	/**
	 * Synchronized so that two concurrent first calls cannot both find the file missing and write
	 * different ids. Any I/O failure is rethrown as an unchecked exception.
	 */
	public synchronized static String getInstallationId(Context context) {
		// constraint: the file INSTALLATION is placed into
		// "/data/data/<package_name>/files"

		if (sID == null) {
			File installation = new File(context.getFilesDir(), "INSTALLATION");
			try {
				if (!installation.exists())
					writeNewId(installation);
				sID = readIdFile(installation);
			} catch (Exception e) {

				throw new RuntimeException(e);

			}
		}
		return sID;
	}

	/**
	 * Returns the contents of the INSTALLATION file stored on the device's
	 * filesystem.
	 */
	private static String readIdFile(File installation) throws IOException {
		RandomAccessFile f = new RandomAccessFile(installation, "r");

		// The whole file is read, so the id is exactly the text writeNewId stored, decoded with
		// the platform default charset.
		byte[] bytes = new byte[(int) f.length()];
		f.readFully(bytes);
		f.close();
		return new String(bytes);
	}

	/**
	 * Writes a new random UUID into the INSTALLATION file.
	 */
	private static void writeNewId(File installation) throws IOException {
		FileOutputStream out = new FileOutputStream(installation);
		String id = UUID.randomUUID().toString();
		out.write(id.getBytes());
		out.close();

	}

}
