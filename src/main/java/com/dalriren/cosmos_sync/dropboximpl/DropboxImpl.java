/*
 * Activity that links a Dropbox account, then uploads local files to and lists the remote root
 * folder. onCreate builds the session from the token saved under "token" in the "dropbox_prefs"
 * preferences, if there is one, and starts AccountInfoTask. The login button starts the OAuth2
 * flow, and onResume completes it when the user returns and saves the new token. Background tasks
 * report through the handler field, which appends text views to the container layout and switches
 * the login state. The upload and list buttons stay disabled until an ACCOUNT_INFO message or a
 * finished authentication marks the user as logged in.
 */
package com.dalriren.cosmos_sync.dropboximpl;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalriren.cosmos_sync.R;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session.AccessType;

import java.util.ArrayList;

public class DropboxImpl extends Activity implements OnClickListener{

	private static final String APP_KEY = "YOUR_APP_KEY";
	private static final String APP_SECRET = "YOUR_APP_SECRET";
	private static final AccessType ACCESS_TYPE = AccessType.DROPBOX;
	private Button uploadButton;
	private Button loginButton;
	private Button listFilesButton;
	/**
	 * Holds the state last passed to updateLoginState; onClick reads it to choose between
	 * unlinking and starting authentication.
	 */
	private boolean loggedIn;
	private LinearLayout container;
	private DropboxAPI<AndroidAuthSession> dropboxApi;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dropbox);
		loginButton = (Button)findViewById(R.id.loginBtn);
		loginButton.setOnClickListener(this);
		uploadButton = (Button)findViewById(R.id.uploadFileBtn);
		uploadButton.setOnClickListener(this);
		listFilesButton = (Button)findViewById(R.id.listFilesBtn);
		listFilesButton.setOnClickListener(this);
		container = (LinearLayout)findViewById(R.id.container_files);
		// Must follow the button lookups above, since updateLoginState dereferences all three
		// buttons; it leaves them disabled until a link is confirmed.
		updateLoginState(false);
		AppKeyPair appKeys = new AppKeyPair(APP_KEY, APP_SECRET);
		SharedPreferences prefs = getSharedPreferences("dropbox_prefs", MODE_PRIVATE);
		String oauth2AccessToken = prefs.getString("token", null);
		AndroidAuthSession session;
		// A saved token is passed to the session constructor and is also set on the session again
		// once the API object is built.
		if(oauth2AccessToken != null)
			session = new AndroidAuthSession(appKeys, oauth2AccessToken);
		else
			session = new AndroidAuthSession(appKeys);
		dropboxApi = new DropboxAPI<AndroidAuthSession>(session);
		if(oauth2AccessToken != null)
			dropboxApi.getSession().setOAuth2AccessToken(oauth2AccessToken);
		// Runs on every creation; with no token the task reports UNLINK and "Not Linked" is shown.
		new AccountInfoTask(dropboxApi, handler).execute();
	}

	/**
	 * Enables and colours the upload and list buttons blue only when logged in, greys them
	 * otherwise, and flips the login button label.
	 */
	private void updateLoginState(boolean loggedIn) {
		this.loggedIn = loggedIn;
		uploadButton.setEnabled(loggedIn);
		uploadButton.setBackgroundColor(loggedIn ? Color.BLUE : Color.GRAY);
		listFilesButton.setEnabled(loggedIn);
		listFilesButton.setBackgroundColor(loggedIn ? Color.BLUE : Color.GRAY);
		loginButton.setText(loggedIn ? "Logout" : "Log in");
	}
	
    @Override
	public void onClick(View v) {
		switch (v.getId()) {
        case R.id.loginBtn:{
                if(loggedIn) {
                	// Logout unlinks the session and overwrites the saved token with null, so the
                	// next onCreate builds a session without a token.
                	dropboxApi.getSession().unlink();
        			SharedPreferences prefs = getSharedPreferences("dropbox_prefs", MODE_PRIVATE);
        			SharedPreferences.Editor edit = prefs.edit();
        			edit.putString("token", null);
        			edit.commit();
        			updateLoginState(false);
        			
                } else {
        			// Opens the Dropbox authentication screen; its result is picked up in onResume
        			// when this activity comes back to the front.
        			dropboxApi.getSession().startOAuth2Authentication(this);
                }
                break;
        }
        case R.id.uploadFileBtn:{
                // Both tasks work on the remote root "/" and report back through the handler.
                UploadTask uploadTask = new UploadTask(this, dropboxApi, "/", handler);
                uploadTask.execute();
                break;
        }
        case R.id.listFilesBtn:{
                ListFilesTask listFilesTask = new ListFilesTask(dropboxApi, "/", handler);
                listFilesTask.execute();
                break;
        }
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		AndroidAuthSession session = dropboxApi.getSession();
		// finishAuthentication must run before the access token can be read and saved; the saved
		// token is what the next onCreate restores.
		if(session.authenticationSuccessful()){
			try {
				session.finishAuthentication();
				String accessToken = session.getOAuth2AccessToken();
				SharedPreferences prefs = getSharedPreferences("dropbox_prefs", MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putString("token", accessToken);
				edit.commit();
				updateLoginState(true);
				new AccountInfoTask(dropboxApi, handler).execute();
			} catch (IllegalStateException e) {
				// The login state is not changed here, so the buttons keep whatever state they had
				// before.
				Toast.makeText(this, "Error during Dropbox authentication", Toast.LENGTH_SHORT).show();
			}
		}
	}

	
	
    /**
     * Created on the main thread, so messages are handled there; each message only appends views,
     * so repeated listings pile up in the container.
     */
    private final Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg){
                switch(msg.what){
                case ListFilesTask.FILE_LISTING:{
                        // One text view per remote name; ListFilesTask always sends a list, though
                        // it is empty if the request failed.
                        ArrayList<String> fileList = msg.getData().getStringArrayList("data");
                        for(String file : fileList){
                                TextView view = new TextView(DropboxImpl.this);
                                view.setText(file);
                                container.addView(view);
                        }
                        break;
                }
                // Upload progress strings such as "Starting", uploaded names and "Done" arrive
                // under the key "file".
                case UploadTask.FILE_UPLOAD:{
                        TextView view = new TextView(DropboxImpl.this);
                        view.setText(msg.getData().getString("file"));
                        container.addView(view);
                        break;
                }
                case AccountInfoTask.ACCOUNT_INFO:{
                        // An ACCOUNT_INFO message means the saved token worked, so the upload and
                        // list buttons are enabled.
                        updateLoginState(true);
                }
                // falls through: the account info text is shown as well
                case AccountInfoTask.UNLINK:{
                        TextView view = new TextView(DropboxImpl.this);
                        view.setText(msg.getData().getString("data"));
                        container.addView(view);
                        break;
                }
                default:
                        break;
                }
        }
	};
	
}
