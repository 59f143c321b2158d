/*
 * Fetches the linked account's email, free quota in whole gigabytes and display name off the UI
 * thread, then reports them to a Handler. doInBackground runs fetchAccountInfo on a worker thread.
 * Its string goes to onPostExecute, which passes it to sendResult on the UI thread. The string is
 * null when there is no access token or the request fails. The text is stored in the message
 * Bundle under the key "data".
 */
package com.dalriren.cosmos_sync.dropboximpl;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;

public class AccountInfoTask extends AsyncTask<Void, Void, String> {
        /**
         * ACCOUNT_INFO and UNLINK are the message what codes that the receiving handler switches
         * on to tell a linked account from a missing one.
         */
        public static final int ACCOUNT_INFO = 45;
        public static final int UNLINK = 46;
        private DropboxAPI<AndroidAuthSession> dropboxApi;
        private Handler handler;
        public AccountInfoTask(DropboxAPI<AndroidAuthSession> dropboxApi, Handler handler){
                this.dropboxApi = dropboxApi;
                this.handler = handler;
        }
        
        protected String fetchAccountInfo(Void... args){
                try{
                        String retVal = null;
                        // Without a stored OAuth2 token no request is made and null is returned,
                        // which sendResult turns into an UNLINK message.
                        if(dropboxApi.getSession().getOAuth2AccessToken() != null){
                                // Quota left after normal and shared usage, integer-divided by
                                // 2^30 so partial gigabytes are dropped; for example 3.5 GiB free
                                // gives 3.
                                long gigaBytes = (dropboxApi.accountInfo().quota - dropboxApi.accountInfo().quotaNormal - dropboxApi.accountInfo().quotaShared) / (1024L * 1024 * 1024);
                                retVal = dropboxApi.accountInfo().email + "," + gigaBytes + "gb " + dropboxApi.accountInfo().displayName;
                        }
                        return retVal;
                } catch(DropboxException e){
                        e.printStackTrace();
                        return null;
                }
        }
        protected void sendResult(String result){
                int messageType = ACCOUNT_INFO;
                // A null result means not linked, so the text becomes "Not Linked" and the message
                // type switches to UNLINK.
                if(result == null){
                        result  = "Not Linked";
                        messageType = UNLINK;
                }
                Message msg = handler.obtainMessage(messageType);
                Bundle data = new Bundle();
                data.putString("data", result);
                msg.setData(data);
                handler.sendMessage(msg);
        }
        @Override
        protected String doInBackground(Void... params) {
                return fetchAccountInfo(params);
        }
        @Override
        protected void onPostExecute(String result) {
                sendResult(result);
        }
        
	}
