/*
 * Inflates the preference screen from dev_preference and holds no logic of its own; the framework
 * stores the values in the default shared preferences.
 */
package com.dalriren.cosmos_sync.pref;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.dalriren.cosmos_sync.R;

/**
 * Developer settings, opened from moreOptions after its developer password (request code 2):
 * the resetAll request that moreOptions applies on return, and the switches read by the app
 * that no other screen sets.
 */
public class DevPreference extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.dev_preference);
	}

}
