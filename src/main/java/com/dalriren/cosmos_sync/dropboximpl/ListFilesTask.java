/*
 * Lists the entry names of one Dropbox folder on a worker thread and posts them to a Handler as a
 * FILE_LISTING message under the key "data". doInBackground calls listFiles, and onPostExecute
 * hands its result to sendFileList on the UI thread.
 */
package com.dalriren.cosmos_sync.dropboximpl;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;

import java.util.ArrayList;

public class ListFilesTask extends AsyncTask<Void, Void, ArrayList<String>> {
        public static final int FILE_LISTING = 40;
        private DropboxAPI<?> dropboxApi;
        private String path;
        private Handler handler;
        public ListFilesTask(DropboxAPI<?> dropboxApi, String path, Handler handler){
                this.dropboxApi = dropboxApi;
                this.path = path;
                this.handler = handler;
        }
        
        protected ArrayList<String> listFiles(Void... params){
                ArrayList<String> fileList = new ArrayList<String>();
                try {
                        // Asks for up to 1000 entries with no hash or revision and with the child
                        // list requested, so contents holds the folder's entries.
                        DropboxAPI.Entry dirEntry = dropboxApi.metadata(path, 1000, null, true, null);
                        for(DropboxAPI.Entry entry : dirEntry.contents){
                                fileList.add(entry.fileName());
                        }
                } catch (DropboxException e) {
                        // On failure the list is still returned, empty or partly filled, so the
                        // handler shows whatever names were gathered.
                        e.printStackTrace();
                }
                return fileList;
        }
        
        protected void sendFileList(ArrayList<String> fileList){
            Message msg = handler.obtainMessage(FILE_LISTING);
            Bundle bundle = new Bundle();
            bundle.putStringArrayList("data", fileList);
            msg.setData(bundle);
            handler.sendMessage(msg);
    }
        
        @Override
        protected ArrayList<String> doInBackground(Void... params) {
                return listFiles(params);
        }
        @Override
        protected void onPostExecute(ArrayList<String> result) {
                sendFileList(result);
        }
}
