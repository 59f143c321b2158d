/*
 * First step of the setup wizard, shown in landscape without a title bar. Its next button moves on
 * to wizard2 only while a network is connected and shows a short toast otherwise. Another button
 * opens a web page in the browser.
 */
package com.dalriren.cosmos_sync.wizard;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.dalriren.cosmos_sync.R;
import com.dalriren.cosmos_sync.util.HttpUtils;

public class wizard1 extends Activity {
	String placeholder = null;

	//Bouton suivant
		public void next1(View v){
	        if(HttpUtils.isNetworkConnected(this)){
	        	Intent i = new Intent(getBaseContext(), wizard2.class);
			    // SINGLE_TOP reuses wizard2 if it is already on top, and finish() removes this
			    // step, so Back from wizard2 does not return here.
			    i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			    startActivity(i);
			    finish();
	        }else{
	        	Toast.makeText(this, getString(R.string.wiz1_needInternet), Toast.LENGTH_SHORT).show();
	        }
		}
		 
		 @Override
		protected void onCreate(Bundle savedInstanceState) {
		  super.onCreate(savedInstanceState);
          // requestWindowFeature must run before setContentView, otherwise the framework throws.
          requestWindowFeature(Window.FEATURE_NO_TITLE);
          setContentView(R.layout.wiz_1);
          setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		 }
		 public void opensite(View v){
			 Uri webpage = Uri.parse("http://www.cloudstore.example");
		      Intent webIntent = new Intent(Intent.ACTION_VIEW, webpage);
		      startActivity(webIntent);
			 
		 }
}
