/*
 * Feeds watch messages to the message listener service and checks which screen each one starts. It
 * then opens the recorder with the intent the watch message produced, to see which camera it
 * picks. send() delivers one message and returns the activity it started, or null when none was
 * started.
 */
package com.dalriren.cosmos_sync.wear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;

import com.dalriren.cosmos_sync.CosmosTestRunner;
import com.dalriren.cosmos_sync.MainActivity;
import com.dalriren.cosmos_sync.ManageFolder;
import com.dalriren.cosmos_sync.RecordVideo;
import com.dalriren.cosmos_sync.RecordVideoTest;
import com.dalriren.cosmos_sync.TransfertWebDAV;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;

@RunWith(CosmosTestRunner.class)
public class MessageListenerServiceTest {

    private static Intent send(MessageListenerService service, String path, String payload) {
        service.onMessageReceived(RecordVideoTest.message(path, payload));
        // Each call takes the started intent off the queue, so a message that starts nothing
        // yields null rather than an earlier intent.
        return shadowOf(service).getNextStartedActivity();
    }

    @Test
    public void eachWatchMessageOpensItsScreen() {
        MessageListenerService service = Robolectric.buildService(MessageListenerService.class).create().get();
        String start = MessageListenerService.START_ACTIVITY;

        Intent video = send(service, start, "VIDEO_RECORDING");
        assertEquals(RecordVideo.class.getName(), video.getComponent().getClassName());
        assertTrue(video.getBooleanExtra("FromWear", false));
        // The flags are compared exactly, so any other flag on the recorder intent fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY, video.getFlags());
        assertEquals(ManageFolder.class.getName(), send(service, start, "MANAGE_FOLDER").getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), send(service, start, "MAIN_SCREEN").getComponent().getClassName());
        Intent upload = send(service, start, "upload_all");
        assertEquals(TransfertWebDAV.class.getName(), upload.getComponent().getClassName());
        assertEquals("auto", upload.getStringExtra("auto"));
        // Unknown payloads, and any path other than START_ACTIVITY, start nothing.
        assertNull(send(service, start, "SOMETHING_ELSE"));
        assertNull(send(service, "/message", "MAIN_SCREEN"));

        // the recorder opened from the watch starts on the front camera
        RecordVideoTest.camera(0, Camera.CameraInfo.CAMERA_FACING_BACK, "video-size-values=640x480");
        RecordVideoTest.camera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, "video-size-values=640x480");
        // Reuses the intent captured from the service, so the FromWear extra reaches the recorder.
        RecordVideo screen = Robolectric.buildActivity(RecordVideo.class, video).setup().get();
        // Camera 1 is the front-facing one set up above; camera 0 is the back one.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(!screen.isFinishing());
    }
}
