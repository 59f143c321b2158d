/*
 * Starts BackgroundService for each broadcast it receives, but only while the masterSlave
 * preference is on; otherwise the broadcast is dropped.
 */
package com.dalriren.cosmos_sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

/**
 * Woken by the repeating alarm that MainActivity arms in master/slave mode: each time, while
 * "masterSlave" is on, BackgroundService makes one pass over currentfolder.txt.
 */
public class AliveReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Read on every broadcast, so switching the preference off stops the passes at once; a
		// missing key counts as off.
		if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("masterSlave", false))
			context.startService(new Intent(context, BackgroundService.class));
	}
}
