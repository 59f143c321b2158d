/*
 * Builds one text of four labelled lines (version, installation id, login and server) and shows it
 * in showinfoText; nothing on the screen reacts to input.
 */
package com.dalriren.cosmos_sync.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.dalriren.cosmos_sync.R;

/**
 * Information screen opened from moreOptions (code 2): app version, installation id, login and
 * server, one per line.
 */
public class showinfo extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.showinfo);

        String version;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Reading this app's own package info declares a checked exception; in that case the
            // version shows as ?.
            version = "?";
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Missing login or server preferences show as empty text after their labels.
        String info = getString(R.string.home_info_version) + " " + version + "\n"
                + getString(R.string.home_info_id) + " " + InstallationId.getInstallationId(this) + "\n"
                + getString(R.string.home_info_login) + " " + prefs.getString("login", "") + "\n"
                + getString(R.string.home_info_server) + " " + prefs.getString("server", "");
        ((TextView) findViewById(R.id.showinfoText)).setText(info);
    }
}
