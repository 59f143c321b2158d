/*
 * Runs a one-shot sync of the work folder when the service starts. A worker thread reads the
 * server, login and password from the default preferences, downloads currentfolder.txt over
 * WebDAV, and compares it with the local folder path. On a difference, it writes the
 * slash-separated parts into the folder preferences and posts a notification. Success or failure,
 * it then stops the service.
 */
package com.dalriren.cosmos_sync;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dalriren.cosmos_sync.util.StoragePaths;

import de.aflx.sardine.Sardine;
import de.aflx.sardine.SardineFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class BackgroundService extends Service {

	private Thread worker;
	private Context context;
	/**
	 * Guards the single worker thread, since a Thread can be started only once.
	 */
	private boolean running;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (!running) {
			running = true;
			worker.start();
		}
		// START_STICKY asks the system to recreate the service if it is killed.
		return Service.START_STICKY;
	}

	/**
	 * Returns the lines joined with no separator, so a trailing newline does not spoil the equals
	 * check against the folder path; after an IOException, whatever was read so far is returned.
	 */
	private static String readStream(InputStream is) {
		StringBuilder sb = new StringBuilder();
		BufferedReader r = null;
		try {
			r = new BufferedReader(new InputStreamReader(is));
			for (String line = r.readLine(); line != null; line = r.readLine()) {
				sb.append(line);
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			if (r != null)
				try {
					r.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}

		}
		return sb.toString();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		context = this;
		running = false;
		worker = new Thread(syncTask);
	}

	@Override
	public void onDestroy() {
		running = false;
	}

	private Runnable syncTask = new Runnable() {

		@Override
		public void run() {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context);
			String serverURL = prefs.getString("server", "default");
			String login = prefs.getString("login", "default");
			String password = prefs.getString("password", "default");

			// A value without an http prefix is treated as a name and placed into the fixed WebDAV
			// URL template.
			if (!serverURL.startsWith("http"))
				serverURL = "https://" + serverURL
						+ ".files.example/remote.php/webdav/";

			try {
				Sardine sardine = SardineFactory.begin();

				sardine.setCredentials(login, password);

				String temp = readStream(sardine.get(serverURL
						+ "currentfolder.txt"));
				String folderPath = StoragePaths.getFolderPath(context);

				Log.d("Got", temp);

				if (!temp.equals(folderPath)) {
					// "A/B/C" gives A for pref_site, B for current_folder and C for both
					// sub-folder keys; fewer than three parts throws, and the catch below swallows
					// it after the earlier keys are written.
					String[] splits = temp.split("/");

					prefs.edit()
							.putString("pref_site",
									StoragePaths.sanitizeFileName(splits[0]))
							.apply();
					prefs.edit()
							.putString("current_folder",
									StoragePaths.sanitizeFileName(splits[1]))
							.apply();
					prefs.edit()
							.putString("sub_folder",
									StoragePaths.sanitizeFileName(splits[2]))
							.apply();
					// commit writes this last edit synchronously before the notification; the
					// earlier edits use asynchronous apply.
					prefs.edit()
							.putString("sub_folder2",
									StoragePaths.sanitizeFileName(splits[2]))
							.commit();

					Log.d("Applied", temp);

					NotificationManager notifier = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

					Notification.Builder mBuilder = new Notification.Builder(
							context).setContentTitle(
							context.getString(R.string.app_name))
							.setContentText("Work folder applied : " + temp)
							.setSmallIcon(R.mipmap.ic_launcher);

					// The fixed id replaces an earlier notification instead of adding another.
					notifier.notify(123415, mBuilder.build());

				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			stopSelf();
		}
	};

}
