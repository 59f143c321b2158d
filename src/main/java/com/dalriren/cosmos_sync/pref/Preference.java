/*
 * Preference screen that fills the photo and video resolution lists from sizes saved in the
 * "preferencename" preferences. Each entry is labelled with its dimensions, an approximate aspect
 * ratio, and either megapixels or a standard format name. It also disables "neverAskFolder" when
 * "overrideNeverAskFolder" is set in the default preferences.
 */
package com.dalriren.cosmos_sync.pref;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.dalriren.cosmos_sync.R;

public class Preference extends PreferenceActivity {

	/**
	 * Only exact width and height pairs match, so swapped dimensions such as 144 by 176 give "NA".
	 */
	public static String getResolutionName(int width, int height){
		if(width == 176 && height == 144) return "QCIF";
		if(width == 352 && height == 288) return "CIF";
		if(width == 320 && height == 240) return "QVGA";
		if(width == 480 && height == 320) return "HVGA";
		if(width == 640 && height == 480) return "VGA";
		if(width == 720 && height == 480) return "DVD";
		if(width == 800 && height == 480) return "WGA";
		if(width == 1280 && height == 720) return "HD";
		if(width == 1920 && height == 1080) return "Full HD";
		if(width == 768 && height == 512) return "PAL";
		return "NA";
	}
	/**
	 * Over 100 steps it keeps the closest fraction seen; ties keep the earlier one. Example for
	 * 1.5: 2/1 is best at first, then 2/2 is not better, then 3/2 has zero difference and stays
	 * best, giving "3/2".
	 */
	public String getAspectRatio(double aspect){
		// Approximates the ratio as a fraction by stepping numerator or denominator toward it
		double aspectDiff = Double.MAX_VALUE; 
		int x = 1, y=1;
		int xBest = 0, yBest = 0;
		for(int i = 0; i < 100; i++){
			double aspectNew = (double)x/y;
			double diff = aspectNew - aspect;
			if(diff < 0.0)
				x++;
			else
				y++;
			aspectNew = (double)x/y;
			diff = Math.abs(aspectNew - aspect);
			if(diff < aspectDiff){
				aspectDiff = diff;
				xBest = x; yBest = y; 
			}
		}
			// Example for 1.0: the steps reach 1/2, then 2/2 with zero difference, which is
			// rewritten here to "1/1".
			if(xBest == yBest){
				xBest = 1;
				yBest = 1;
			}
		return xBest + "/" + yBest; }
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 addPreferencesFromResource(R.xml.preference);
		 ListPreference listpref_pict = (ListPreference)findPreference("pict_res");
		 
		 SharedPreferences preferences = getSharedPreferences("preferencename", MODE_PRIVATE);
		 // 0 when nothing was saved, which leaves both arrays and the list empty.
		 int size = preferences.getInt("PhotoResolution_size", 0);
		 // Labels go in entries and the indices "0" to "size-1" in entryValues, so the stored
		 // preference is an index into the saved resolutions.
		 String entries[] = new String[size];
		 CharSequence[] entryValues = new CharSequence[size];
			for (int i=0; i<size; i++) {
				// Sizes stored as longs are narrowed to int; for example 1280 by 720 is labelled
				// "1280X720 (0.9 MP)", since 921600 / 1E6 rounds to 0.9.
				int width = (int)preferences.getLong("PhotoResolution_w_"+i, 0);
				int height = (int)preferences.getLong("PhotoResolution_h_"+i, 0);
				entries[i] = width+"X"+height+" ("+String.format("%3.1f", (float)(width*height)/1E6F)+" MP) - "+getAspectRatio((double)width/(double)height)+" -";
				entryValues[i] = String.valueOf(i);
			}
			listpref_pict.setEntryValues(entryValues);
			listpref_pict.setEntries(entries);
			listpref_pict.setDefaultValue("0");
		 
		 ListPreference listpref_vid = (ListPreference)findPreference("video_res");
		 size = preferences.getInt("VideoResolution_size", 0);
		 entries = new String[size];
		 entryValues = new CharSequence[size];
			for (int i=0; i<size; i++) {
				int width = (int)preferences.getLong("VideoResolution_w_"+i, 0);
				int height = (int)preferences.getLong("VideoResolution_h_"+i, 0);
				String res = getResolutionName(width, height);
				// A name is shown only when getResolutionName knows the size, as in "1280X720
				// (HD)"; unknown sizes get only dimensions and ratio.
				if(res.contentEquals("NA"))
					entries[i] = width+"X"+height+" - "+getAspectRatio((double)width/(double)height)+" -";
				else
					entries[i] = width+"X"+height+" ("+res+") - "+getAspectRatio((double)width/(double)height)+" -";
				entryValues[i] = String.valueOf(i);
			}
			listpref_vid.setEntryValues(entryValues);
			listpref_vid.setEntries(entries);
			listpref_vid.setDefaultValue("0");
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			boolean overrideNeverAsk = pref.getBoolean("overrideNeverAskFolder",false);
			// With the override on, the never-ask option cannot be changed on this screen.
			if (overrideNeverAsk)
			findPreference("neverAskFolder").setEnabled(false);	
	}

}
