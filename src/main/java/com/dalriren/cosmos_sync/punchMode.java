/*
 * Shows the configured user names on a wheel and starts the camera in punch mode for the selected
 * user. onCreate loads the names from preferences, exits when none are set, and restores the last
 * selected position. open_camPunch reads the wheel's current item, so it depends on onCreate
 * having set userNames and userWheel.
 */
package com.dalriren.cosmos_sync;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/**
 * Punch mode
 */
public class punchMode extends Activity {

    private int savedIndex = 0;
    private int savedOffset = 0;
    String[] userNames;
    SharedPreferences prefs;
    WheelView userWheel = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_punch);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        prefs= PreferenceManager.getDefaultSharedPreferences(this);
        //Get list of users
        userNames=(prefs.getString("userList","")+";---").split(";");
        //Text wheel for users
        userWheel=(WheelView)findViewById(R.id.userWheelPunch);
        //error handling
        if((userNames.length==2) && (userNames[0].isEmpty())){
            // userList is split on ';' after ';---' is appended, so the list always ends with a
            // '---' entry: an empty list gives {"", "---"}, which takes this exit, while "A;B"
            // gives {"A","B","---"}.
            Toast.makeText(this,"No user setted...",Toast.LENGTH_SHORT).show();
            // finish does not leave onCreate; the else branch is what keeps the wheel setup from
            // running.
            finish();
        }
        else {
            // Every entry, the trailing '---' included, is visible at once.
            userWheel.setVisibleItems(userNames.length);
            ArrayWheelAdapter<String> userAdapter = new ArrayWheelAdapter<>(this, userNames);
            userAdapter.setTextSize(25);
            userWheel.setViewAdapter(userAdapter);
            int selectedUser=prefs.getInt("lastUser",0);
            // A stored index past the end, such as 4 when the list holds three entries, falls back
            // to the first entry.
            if(selectedUser<=(userNames.length-1))
                userWheel.setCurrentItem(selectedUser);
            else
                userWheel.setCurrentItem(0);

        }

    }

    public void open_camPunch(View view){
        SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getBoolean("CamSupport", true)) {

            Intent intent = new Intent(this, Camphoto.class);
            intent.putExtra("modePunch", "true");
            // Sends the name at the wheel's current position; picking the trailing '---' sends
            // that string.
            intent.putExtra("user", userNames[userWheel.getCurrentItem()]);
            intent.putExtra("typePunch", "punch_");
            startActivity(intent);
        }
        else
            Toast.makeText(this, R.string.video_nocam, Toast.LENGTH_SHORT).show();

    }

}
