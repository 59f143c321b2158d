/*
 * Uploads every file in the user folder from StoragePaths to a Dropbox path and deletes each local
 * file after its upload succeeds. doInBackground runs uploadFiles, which starts one thread per
 * file through uploadFile and polls every 200 ms. A new upload starts only while pendingUploads is
 * below three. Status strings go to the handler as FILE_UPLOAD messages under "file", and errors
 * are posted through the same handler as toasts. uploadFiles returns only once all files are
 * started and the pending count is back to zero.
 */
package com.dalriren.cosmos_sync.dropboximpl;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.dalriren.cosmos_sync.util.StoragePaths;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class UploadTask extends AsyncTask<Void, Void, Boolean> {

	private Context context;
	/**
	 * Shared by the polling loop and the upload threads; the loop increments it after starting
	 * each upload, and each thread decrements it when it ends, whether or not the upload
	 * succeeded.
	 */
	private final AtomicInteger pendingUploads = new AtomicInteger(); 
	public static final int FILE_UPLOAD = 41;
	private DropboxAPI<?> dropboxApi;
	private String remotePath;
	private Handler handler;
	public UploadTask(Context context, DropboxAPI<?> dropboxApi, String remotePath, Handler handler) {
		// The application context is used for the storage path and for toasts, so the task holds
		// no reference to the activity.
		this.context = context.getApplicationContext();
		this.dropboxApi = dropboxApi;
		this.remotePath = remotePath;
		this.handler = handler;
	}
		
	File localFolder = null;
	protected Boolean uploadFiles(Void... params) {
		PreferenceManager.getDefaultSharedPreferences(context);

		localFolder = new File(StoragePaths.getUserFolderPath(context));
		File[] files = localFolder.listFiles();
		// For an empty folder numFiles is 0, so the loop ends at once and "Nothing to upload" is
		// followed by "Done".
		int i = 0, numFiles = files.length;
		sendStatus("Starting");
		if (numFiles == 0)
			sendStatus("Nothing to upload");

		// At most three uploads run at the same time
		while (numFiles != i || pendingUploads.get() != 0) {
			// Example: with 5 files, files 0 to 2 start on the first three polls, then the loop
			// just sleeps until a thread finishes and frees a slot for file 3.
			if (pendingUploads.get() < 3 && numFiles != i) {
				uploadFile(files[i].toString());
				i++;
				pendingUploads.incrementAndGet();
			}
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		sendStatus("Done");
		return true;
	}

	protected void handleResult(Boolean result) {
    	
    }
	
    /**
     * Called from the task thread and from each upload thread; sendMessage queues the message for
     * the handler's own thread.
     */
    public void sendStatus(String result){
        Message msg = handler.obtainMessage(FILE_UPLOAD);
        Bundle bundle = new Bundle();
        bundle.putString("file", result);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    // Toasts must be shown on the UI thread, so post them through the handler
    private void showUploadError() {
        handler.post(new Runnable() {
                @Override
                public void run() {
                        Toast.makeText(context, "An error occured while processing the upload request.", Toast.LENGTH_LONG).show();
                }
        });
    }
    
    public void uploadFile(final String path) {

        new Thread(new Runnable() {
                @Override
                public void run() {
                        FileInputStream inputStream = null;
                        try {
                        		File file = new File(path);
                                inputStream = new FileInputStream(file);
                                // Spaces in the local name become path separators remotely, so "a
                                // b.txt" uploaded under "/" lands at "/a/b.txt"; the reported
                                // status uses the same changed name.
                                dropboxApi.putFile(remotePath + file.getName().replace(" ", "/"), inputStream,
                                                file.length(), null, null);
                                sendStatus(file.getName().replace(" ", "/"));
                                // Reached only when putFile returned without throwing, so a failed
                                // file stays in the local folder.
                                file.delete();
                        } catch (IOException e) {
                                e.printStackTrace();
                                showUploadError();
                        } catch (DropboxException e) {
                                e.printStackTrace();
                                showUploadError();
                        } finally {
                                try {
                                        if (inputStream != null) inputStream.close();
                                } catch (IOException e) {
                                        e.printStackTrace();
                                }
                        }
                        // Runs after a success or a caught error alike, which lets the polling
                        // loop see the slot free up and eventually end.
                        pendingUploads.decrementAndGet();
                }
        }).start();
    }
    
    @Override
	protected Boolean doInBackground(Void... params) {
		return uploadFiles(params);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		handleResult(result);
	}
}
