/*
 * Final wizard step that gathers login, password, server and license and saves them to the default
 * shared preferences. next3 cleans and saves the fields, then asks validate.checkLicense; if that
 * passes, startLoginCheck tests the server on a background thread. The thread reports back through
 * handler: 1110 means success and 1111 means failure, with errorCode already set by
 * parseErrorCode. The handler updates the status and hides the progress bar. It then shows either
 * a welcome dialog, which leads to MainActivity, or an error dialog.
 */
package com.dalriren.cosmos_sync.wizard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalriren.cosmos_sync.MainActivity;
import com.dalriren.cosmos_sync.R;
import com.dalriren.cosmos_sync.TransfertWebDAV;
import com.dalriren.cosmos_sync.validate;

import de.aflx.sardine.Sardine;
import de.aflx.sardine.SardineFactory;

import java.io.IOException;

public class wizard3 extends Activity {
	SharedPreferences prefs;
	EditText userField;
	EditText passwordField;
	EditText serverField;
	EditText licenseField;
	TextView statusText;
	ProgressBar progressBar;
	ImageButton validButton;
	String placeholder = null;
	/**
	 * Failure code written on the worker thread by parseErrorCode, then read and reset to 0 on the
	 * UI thread by showErrorDialog. A value of 0 means no known cause.
	 */
	int errorCode = 0;
	String logTag="Wizard check";

		public void startLoginCheck(){
			//Teste la connexion
			String url = serverField.getText().toString();
			// Input without a scheme is taken as an account name and expanded into a full server
			// URL. Anything starting with http is used exactly as typed.
			if(!url.startsWith("http")){
				//l'adresse ne commence pas par http : on construit l'URL complète du serveur
	        	url = "https://"+url+".cloudstore.example/remote.php/webdav/";
	        }
			
		//teste la connexion avec un nouveau Thread
			final String finalURL = url;
			// Network work runs off the UI thread. Each outcome is posted to handler rather than
			// touching views here.
			new Thread(new Runnable(){
				@SuppressWarnings("deprecation")
				public void run() {
				try {
					Log.i("Resources", "Try login");
					Sardine sardine = SardineFactory.begin();
					// Reads the fields on the worker thread. next3 has already stripped their
					// spaces, so they match the saved values.
					sardine.setCredentials(userField.getText().toString(), passwordField.getText().toString());

					// Listing the URL is the login test: it throws on a bad address, bad
					// credentials or an error status. Reaching the next line therefore means the
					// login worked.
					sardine.list(finalURL);
					Log.i("Resources", "Logued");
					//Sauve l'arborescence de dossier
					TransfertWebDAV.retrieveFolders(userField.getText().toString(), passwordField.getText().toString(), finalURL, getBaseContext());
					//envoie un message Handler asynchrone pour afficher des données sur l'interface
					Message msgAction = handler.obtainMessage(1110);
					handler.sendMessage(msgAction);
				} catch (ExceptionInInitializerError e) {
					//Problème de connexion
					e.printStackTrace();
					Log.d(logTag, "Connection failed");
					// The exception text is scanned before message 1111 is sent, so errorCode is
					// already set when showErrorDialog reads it.
					parseErrorCode(e.toString());
					//envoie un message Handler asynchrone pour afficher des données sur l'interface
					Message msgAction = handler.obtainMessage(1111);
					handler.sendMessage(msgAction);
				} catch (IOException e) {
					//Problème de connexion
					e.printStackTrace();
					Log.d(logTag, "Connection failed");
					parseErrorCode(e.toString());
					//envoie un message Handler asynchrone pour afficher des données sur l'interface
					Message msgAction = handler.obtainMessage(1111);
					handler.sendMessage(msgAction);
				} catch (NullPointerException e) {
					//Problème de connexion
					e.printStackTrace();
					Log.d(logTag, "Connection failed");
					parseErrorCode(e.toString());
					//envoie un message Handler asynchrone pour afficher des données sur l'interface
					Message msgAction = handler.obtainMessage(1111);
					handler.sendMessage(msgAction);
				} catch (IllegalStateException e) {
					//URL non conforme
					e.printStackTrace();
					Log.d(logTag, "Connection failed");
					parseErrorCode(e.toString());
					//envoie un message Handler asynchrone pour afficher des données sur l'interface
					Message msgAction = handler.obtainMessage(1111);
					handler.sendMessage(msgAction);
				}  catch (IllegalArgumentException e) {
					//URL non conforme
					e.printStackTrace();
					Log.d(logTag, "Connection failed");
					parseErrorCode(e.toString());
					//envoie un message Handler asynchrone pour afficher des données sur l'interface
					Message msgAction = handler.obtainMessage(1111);
					handler.sendMessage(msgAction);
				}   		
			}}).start();
			//fin du Thread
		}
		//fin startLoginCheck
		
		Handler handler = new Handler() { 
		    // A Handler made with no arguments binds to the Looper of the thread that created it.
		    // This field is created with the activity, so messages run on the UI thread and may
		    // touch views.
		    @Override 
		    public void handleMessage(Message msg) {
		    	switch (msg.what){
					case (1110) :
						statusText.setText(getString(R.string.wiz3_goodConnect));
						// The wizard flag is stored only after a successful login.
						prefs.edit().putBoolean("wizard", true).commit();
						showDialog(getString(R.string.wiz3_welcome), getString(R.string.wiz3_youCanUse));
						break;
					case (1111) :
						statusText.setText(getString(R.string.validate_errorConnection));
						showErrorDialog();
						break;
				}
				// Runs for every message, so the progress bar is hidden after both success and
				// failure.
				progressBar.setVisibility(View.INVISIBLE);
		    }    
		};
		
		/**
		 * Tests substrings in a fixed order and the first match wins. For example, text holding
		 * "404 Not Found" gives 404, and text with both 507 and 401 gives 507. If nothing matches,
		 * errorCode keeps its old value, normally 0.
		 */
		public void parseErrorCode(String errorFull){
			if(errorFull.contains("507")){
				errorCode = 507;//manque d'espace
			}else if(errorFull.contains("401")){
				errorCode = 401;//mauvais identifiant
			}else if(errorFull.contains("403")){
				errorCode = 403;//pas la permission
			}else if(errorFull.contains("404")){
				errorCode = 404;//Not found, vérifiez l'adresse du serveur
			}else if(errorFull.contains("408")){
				errorCode = 408;//Délai d'attente
			}else if(errorFull.contains("504")){
				errorCode = 504;
			}else if(errorFull.contains("503")){
				errorCode = 503;
			}else if(errorFull.contains("502")){
				errorCode = 502;
			}else if(errorFull.contains("501")){
				errorCode = 501;
			}else if(errorFull.contains("500")){
				errorCode = 500;//erreur inconnue du serveur
				
			}else if(errorFull.contains("Unable to resolve host")){
				// -11 cannot clash with any HTTP status, and showErrorDialog gives it its own
				// message.
				errorCode = -11;//le serveur n'a pas pu être résolu (mauvaise adresse ?)
			}
		}
		
		/**
		 * Welcome dialog with a single OK button. OK saves the site, opens MainActivity in a task
		 * returning to home, and closes the wizard.
		 */
		public void showDialog(String title, String text){
		    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setTitle(title);
		    builder.setMessage(text);
		    builder.setPositiveButton(getText(R.string.ok), new DialogInterface.OnClickListener() {
		    
		        public void onClick(DialogInterface dialog, int worthlessInt) {
		        	Intent intent = new Intent(getBaseContext(), MainActivity.class);
		        	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        	intent.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
		        	// commit() is synchronous, so pref_site is already written when MainActivity
		        	// starts.
		        	saveSite();
		        	startActivity(intent);
		        	finish();
		        }
		    });
		    builder.show();
		}
		
		public void showErrorDialog(){
			// When errorCode is 0, meaning no known cause, no dialog appears and only the status
			// text shows the failure.
			if(errorCode!=0){
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				switch(errorCode){
				case(401):
					builder.setMessage(getString(R.string.transfert_401));
					break;
				case(403):
					builder.setMessage(getString(R.string.transfert_403));
					break;
				case(507):
					builder.setMessage(getString(R.string.transfert_507));
					break;
				case (-11):
					builder.setMessage(getString(R.string.validate_errorServer));
					break;
				case(500):
				case(501):
				case(502):
				case(503):
				case(504):
					// Server errors 500 to 504 share one message with the code added at the end,
					// for example that text followed by 503.
					builder.setMessage(getString(R.string.transfert_defError) + errorCode);
					break;
				default :
					// 404 and 408, which parseErrorCode can set, land here as the generic error
					// text followed by the code.
					builder.setMessage(getText(R.string.error) + String.valueOf(errorCode));
					break;
					}
			builder.setTitle(getText(R.string.error));
			builder.setPositiveButton(getText(R.string.ok), null);
			builder.show();
			}
			// Reset every time, so a later failure with unknown text does not show an old code.
			errorCode = 0;
		}
		
		/**
		 * Copies the mainfolders_0 value from the "preferencename" file into pref_site in the
		 * default preferences. The value is null if that key is absent.
		 */
		public void saveSite(){
			//importe le site stocké dans le dossier principal
			SharedPreferences prefs1=getSharedPreferences("preferencename", MODE_PRIVATE);
			String site=prefs1.getString("mainfolders_0", null);
			prefs.edit().putString("pref_site", site).commit(); 
		}
		
		public void next3(View v){
			// The button is disabled only while this method runs. It is enabled again at its end,
			// before the background login check has finished.
			validButton.setEnabled(false);
	 		statusText.setText(getString(R.string.wiz3_checking));
	 		progressBar.setVisibility(View.VISIBLE);
			
			String server=serverField.getText().toString();
			// A bare account typed with the domain suffix is cut back to the name, because
			// startLoginCheck adds that suffix itself and would otherwise add it twice.
			if(!server.startsWith("http") && server.contains(".cloudstore.example")){
				server=server.replace(".cloudstore.example", "");
				serverField.setText(server);
			}
			
			// Spaces are removed from all four fields, for example "my user" becomes "myuser".
			userField.setText(userField.getText().toString().replace(" ", ""));
			passwordField.setText(passwordField.getText().toString().replace(" ", ""));
			serverField.setText(serverField.getText().toString().replace(" ", ""));
			licenseField.setText(licenseField.getText().toString().replace(" ", ""));
			// The values are saved before the license check and the login attempt, so they stay
			// saved even if either fails.
			prefs.edit().putString("login", userField.getText().toString()).commit();
			prefs.edit().putString("password", passwordField.getText().toString()).commit();
			prefs.edit().putString("server", serverField.getText().toString()).commit();
			prefs.edit().putString("license", licenseField.getText().toString()).commit();
			
			// If the license check fails, the login is never tried.
			if(validate.checkLicense(this)){
				//licence valide
				startLoginCheck();
			}else{
				statusText.setText(getString(R.string.wiz3_badLicense));
				progressBar.setVisibility(View.INVISIBLE);
			}
			
			//rend le bouton suivant à nouveau disponible
			validButton.setEnabled(true);
		}
		 
		 @Override
		protected void onCreate(Bundle savedInstanceState) {
		  super.onCreate(savedInstanceState);
          requestWindowFeature(Window.FEATURE_NO_TITLE);
          setContentView(R.layout.wiz_3);
          setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		  // prefs must be set here before any button or handler message uses it.
		  prefs = PreferenceManager.getDefaultSharedPreferences(this);
		  userField = (EditText)findViewById(R.id.wizuser);
		  passwordField = (EditText)findViewById(R.id.wizpassword);
		  serverField = (EditText)findViewById(R.id.wizserver);
		  licenseField = (EditText)findViewById(R.id.wizlicense);
		  progressBar = (ProgressBar)findViewById(R.id.wizload);
		  statusText = (TextView)findViewById(R.id.wizstatus);
		  validButton = (ImageButton) findViewById(R.id.ValidButton);
		  
		  //affiche la configuration déjà existante
		  userField.setText(prefs.getString("login", ""));
		  // The fields are filled from earlier saves and are empty on first run.
		  passwordField.setText(prefs.getString("password", ""));
		  serverField.setText(prefs.getString("server", ""));
		  licenseField.setText(prefs.getString("license", ""));
		  
		 }
}
