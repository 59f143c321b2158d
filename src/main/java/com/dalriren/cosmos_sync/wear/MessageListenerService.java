/*
 * Receives messages from a paired wearable. On the START_ACTIVITY path it opens one of the phone
 * app's screens, chosen by the text of the payload: recording, folder management, main screen, or
 * upload. Messages on other paths go to the base WearableListenerService. Because the launches
 * come from a service, each Intent needs FLAG_ACTIVITY_NEW_TASK.
 */
package com.dalriren.cosmos_sync.wear;

import android.content.Intent;

import com.dalriren.cosmos_sync.MainActivity;
import com.dalriren.cosmos_sync.ManageFolder;
import com.dalriren.cosmos_sync.RecordVideo;
import com.dalriren.cosmos_sync.TransfertWebDAV;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

public class MessageListenerService extends WearableListenerService {

    public static final String START_ACTIVITY = "/start_CosmosSync";

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        // Both the path and the payload are compared without regard to case. A payload that
        // matches none of the four commands is silently ignored.
        if( messageEvent.getPath().equalsIgnoreCase( START_ACTIVITY ) ) {
            //codage UTF-8
            String message = new String(messageEvent.getData());
        	if(message.equalsIgnoreCase("VIDEO_RECORDING")){
        		Intent videoRecording = new Intent(this, RecordVideo.class);
				videoRecording.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// NO_HISTORY drops the recording screen from the back stack once the user leaves
				// it, and the extra marks that the launch came from the watch.
				videoRecording.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				videoRecording.putExtra("FromWear", true);
				startActivity(videoRecording);
			}else if(message.equalsIgnoreCase("MANAGE_FOLDER")){
				Intent manageFolder = new Intent(this, ManageFolder.class);
				manageFolder.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(manageFolder);
        	}else if(message.equalsIgnoreCase("MAIN_SCREEN")){
				Intent mainScreen = new Intent(this, MainActivity.class);
				mainScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(mainScreen);
			}else if(message.equalsIgnoreCase("UPLOAD_ALL")){
				Intent uploadAll = new Intent(this, TransfertWebDAV.class);
				// Only the upload command adds the "auto" extra to its Intent.
				uploadAll.putExtra("auto", "auto");
				uploadAll.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(uploadAll);
        	}
        }else{
            super.onMessageReceived( messageEvent );
        }
    }
}
