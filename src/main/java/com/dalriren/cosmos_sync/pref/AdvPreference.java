/*
 * Preference screen whose multi-select list offers the folder names from
 * ManageFolder.loadFolderList for "mainfolders". A folder saved as the single "defaultFolder" is
 * moved into that list's selection, and the key is reset to "0" so the move happens once. The
 * activity finishes itself on pause and on stop.
 */
package com.dalriren.cosmos_sync.pref;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.MultiSelectListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.dalriren.cosmos_sync.ManageFolder;
import com.dalriren.cosmos_sync.R;

import java.util.HashSet;
import java.util.Set;

public class AdvPreference extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 addPreferencesFromResource(R.xml.adv_preference);
		 
		 String[] folderList = ManageFolder.loadFolderList("mainfolders", this);
		 MultiSelectListPreference multiSelectListPref= (MultiSelectListPreference)findPreference("defaultFolderList");
		 // Values and labels are the same folder names, so the selected set stores names.
		 multiSelectListPref.setEntryValues(folderList);
		 multiSelectListPref.setEntries(folderList);
		 SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		 String currentDefaultFolder = prefs.getString("defaultFolder", "0");
		 if (!currentDefaultFolder.equals("0")) {
				// Move the single default folder into the multi-select list, then clear it
			Set<String> defaultSelection = new HashSet<String>();
			defaultSelection.add(currentDefaultFolder);
			multiSelectListPref.setValues(defaultSelection);
			// "0" marks that no single default folder is waiting to be moved, matching the check
			// above.
			prefs.edit().putString("defaultFolder", "0").commit();
		 }
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onPause() {
		super.onPause();	
		finish();
	}

	@Override
	public void onStop() {
		super.onStop();
		System.gc();
		finish();
	}

}
