/*
 * Second wizard step, with the same landscape, no-title setup. next2 opens wizard3 and closes this
 * screen. done2 only closes it, leaving the wizard without going on.
 */
package com.dalriren.cosmos_sync.wizard;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.dalriren.cosmos_sync.R;

public class wizard2 extends Activity {
String placeholder = null;

//Bouton suivant
	public void next2(View v){
		Intent i = new Intent(getBaseContext(), wizard3.class);
	    i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    startActivity(i);
	    finish();
	}
	public void done2(View v){
		finish();
	}
	 
	 @Override
	protected void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      setContentView(R.layout.wiz_2);
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	 }
}
