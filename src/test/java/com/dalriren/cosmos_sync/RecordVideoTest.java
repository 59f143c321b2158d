/*
 * Exercises the video recording screen under Robolectric with faked cameras. camera() registers a
 * device camera and its parameters before the activity is set up; the tests then press buttons,
 * send watch messages or touch events, and read the shadowed MediaRecorder, camera parameters,
 * toasts, dialogs and files. The screen's timing follows real time, so idle sleeps the thread
 * before running the main looper, and the polling loops wait until the timer has moved.
 * recordedPath creates the clip file at the recorder's output path, which the saving, replay and
 * delete steps then act on.
 */
package com.dalriren.cosmos_sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dalriren.cosmos_sync.util.StoragePaths;
import com.google.android.gms.wearable.MessageEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(CosmosTestRunner.class)
public class RecordVideoTest {

    /** The device's part: a camera with the given facing and parameters (key=value;...). */
    public static void camera(int id, int facing, String params) {
        // Registers the info under id, then opens that camera to rewrite its parameters. Each pair
        // is split at its first '=', and an empty value removes the key, so "video-size-values="
        // leaves the camera with no video sizes. Every pair needs an '=': without one, indexOf
        // gives -1 and substring throws, and an empty params string fails the same way.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
        Camera c = Camera.open(id);
        Camera.Parameters p = c.getParameters();
        for (String kv : params.split(";")) {
            String key = kv.substring(0, kv.indexOf('=')), value = kv.substring(kv.indexOf('=') + 1);
            if (value.isEmpty()) p.remove(key); else p.set(key, value);
        }
        c.setParameters(p);
        c.release();
    }

    /** A camera held by another app. */
    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera {
        /**
         * Replaces Camera.open in tests configured with this shadow, so every open throws as it
         * does when another app holds the camera.
         */
        @Implementation
        protected static Camera open(int id) {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Sleeps for real so wall-clock timing inside the screen moves on, then drains the main
     * looper; the sleep alone would leave posted UI work unrun.
     */
    static void idle(long ms) throws InterruptedException {
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A watch message with a fixed request id and source node; the data is encoded with the
     * platform default charset.
     */
    public static MessageEvent message(final String path, final String data) {
        return new MessageEvent() {
            public int getRequestId() { return 1; }
            public String getPath() { return path; }
            public byte[] getData() { return data.getBytes(); }
            public String getSourceNodeId() { return "watch"; }
        };
    }

    static String recordedPath(RecordVideo rv) throws Exception {
        // The shadowed recorder writes no file, so an empty one is created at its output path for
        // the later steps that save, open or delete it.
        String path = shadowOf(rv.mediaRecorder).getOutputPath();
        new FileOutputStream(path).close(); // the device writes the clip
        return path;
    }

    @Test
    public void recordsAClipWithTwoSnapshotsSavedAfterStop() throws Exception {
        camera(0, Camera.CameraInfo.CAMERA_FACING_BACK, "video-size-values=1920x1080,1280x720,640x480");
        // Resolution choice 1 reads its saved size from the preferencename file under keys ending
        // in _1. 1280x720 is in the camera's list, so it is used as is.
        prefs().edit().putString("video_res", "1").commit();
        RuntimeEnvironment.getApplication().getSharedPreferences("preferencename", 0).edit()
                .putLong("VideoResolution_w_1", 1280).putLong("VideoResolution_h_1", 720).commit();
        ActivityController<RecordVideo> screen = Robolectric.buildActivity(RecordVideo.class).setup();
        RecordVideo rv = screen.get();

        // a and b bracket the start press, so the recording's start time lies between them.
        long a = System.currentTimeMillis();
        rv.findViewById(R.id.RecButtonVideo).performClick();
        long b = System.currentTimeMillis();
        ShadowMediaRecorder rec = shadowOf(rv.mediaRecorder);
        assertEquals(1280, rec.getVideoWidth());
        assertEquals(720, rec.getVideoHeight());
        assertEquals(MediaRecorder.AudioSource.MIC, rec.getAudioSource());
        assertEquals(3000000, rec.getVideoEncodingBitRate());
        String path = recordedPath(rv);
        assertTrue(path, path.matches(StoragePaths.getUserFolderPath(rv)
                + "default default default video_\\d{4}-\\d\\d-\\d\\d_\\d\\d\\.\\d\\d\\.\\d\\d\\.mp4"));

        Bitmap frame = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 2; i++) {
            idle(300);
            long c = System.currentTimeMillis();
            rv.findViewById(R.id.videoSnapshot).performClick();
            long d = System.currentTimeMillis();
            // the clip has a frame at whatever offset the press was stored with
            for (long t = c - b; t <= d - a; t++) {
                // The offset the screen stores lies between c - b and d - a milliseconds, so a
                // frame is added at each of them, converted to microseconds with t * 1000. For
                // example, a=0, b=5, c=305 and d=307 cover offsets 300 to 307.
                ShadowMediaMetadataRetriever.addFrame(path, t * 1000, frame);
            }
        }
        // Each snapshot press is counted in a toast; the second one gives Snapshot:2.
        assertEquals("Snapshot:2", ShadowToast.getTextOfLatestToast());
        TextView time = rv.findViewById(R.id.StatusTimeViewVideo);
        // Polls for up to five seconds of real time until the timer shows one elapsed second of
        // the ten-minute cap.
        for (int i = 0; i < 50 && !time.getText().toString().equals("00:01/10:00"); i++) {
            idle(100);
        }
        assertEquals("00:01/10:00", time.getText().toString());
        idle(1600); // the input lock that follows a start

        // Stopping releases the recorder. The toast names only the fourth space-separated token of
        // the file name, the video_ date and time .mp4 part, since the three default words come
        // first.
        rv.findViewById(R.id.RecButtonVideo).performClick();
        assertNull(rv.mediaRecorder);
        assertEquals(rv.getString(R.string.file_saved) + new File(path).getName().split(" ")[3],
                ShadowToast.getTextOfLatestToast());
        // Snapshots are written beside the clip, named after it without .mp4 and numbered from
        // _00, so two presses give exactly _00 and _01.
        String base = path.substring(0, path.length() - 4);
        assertTrue(new File(base + "_00.jpg").length() > 0);
        assertTrue(new File(base + "_01.jpg").length() > 0);
        assertFalse(new File(base + "_02.jpg").exists());
        screen.pause(); // the screen no longer keeps the display lit
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void videoSizeIsTheOneWithTheClosestHeightWithoutAnExactMatch() {
        camera(0, Camera.CameraInfo.CAMERA_FACING_BACK, "video-size-values=1920x1080,1280x720,640x480");
        RuntimeEnvironment.getApplication().getSharedPreferences("preferencename", 0).edit()
                .putLong("VideoResolution_w_2", 1024).putLong("VideoResolution_h_2", 768).commit();
        prefs().edit().putString("video_res", "2").commit();
        RecordVideo closest = Robolectric.setupActivity(RecordVideo.class);
        // 768 has no exact match among 1080, 720 and 480. 720 is the nearest (a gap of 48 against
        // 288 and 312), and its width 1280 comes along with it.
        assertEquals(1280, closest.videoWidth);
        assertEquals(720, closest.videoHeight);

        prefs().edit().putString("video_res", "5").commit(); // nothing saved: the lowest height
        RecordVideo none = Robolectric.setupActivity(RecordVideo.class);
        assertEquals(640, none.videoWidth);

        // An empty size list leaves nothing to choose from, so the screen closes with the camera
        // error toast.
        camera(0, Camera.CameraInfo.CAMERA_FACING_BACK, "video-size-values=");
        RecordVideo noSizes = Robolectric.setupActivity(RecordVideo.class);
        assertTrue(noSizes.isFinishing());
        assertTrue(ShadowToast.showedToast(noSizes.getString(R.string.photo_cam_error)));
    }

    @Test
    public void tenMinuteCapStopsOnTheUiThreadAndSavesTheClip() throws Exception {
        camera(0, Camera.CameraInfo.CAMERA_FACING_BACK, "video-size-values=640x480");
        prefs().edit().putBoolean("disableAudioInVideo", true).commit();
        RecordVideo rv = Robolectric.setupActivity(RecordVideo.class);
        rv.findViewById(R.id.RecButtonVideo).performClick();
        // With audio disabled no audio source or encoder is set, so both read 0.
        assertEquals(0, shadowOf(rv.mediaRecorder).getAudioSource());
        assertEquals(0, shadowOf(rv.mediaRecorder).getAudioEncoder());
        recordedPath(rv);
        // Setting the elapsed time to the cap lets the screen's timer stop the recording by
        // itself. The loop waits up to three seconds for that, and the extra idle gives the save
        // on the UI thread time to finish.
        rv.elapsedMs = rv.maxDurationMs;
        for (int i = 0; i < 30 && rv.mediaRecorder != null; i++) {
            idle(100);
        }
        idle(600);
        assertNull(rv.mediaRecorder);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(rv.getString(R.string.file_saved)));
        // After the stop, the counter reads zero against the ten-minute cap again.
        assertEquals("00:00/10:00", ((TextView) rv.findViewById(R.id.StatusTimeViewVideo)).getText().toString());
    }

    @Test
    @Config(shadows = BusyCamera.class)
    public void cameraHeldByAnotherAppClosesTheScreen() {
        // The open fails, so the screen finishes at once with the camera error toast.
        RecordVideo rv = Robolectric.setupActivity(RecordVideo.class);
        assertTrue(rv.isFinishing());
        assertTrue(ShadowToast.showedToast(rv.getString(R.string.photo_cam_error)));
    }

    @Test
    public void watchCommandsDriveTorchRecordingCameraAndUpload() throws Exception {
        // The back camera supports torch mode, and a front camera with a smaller size is added for
        // the switch.
        camera(0, Camera.CameraInfo.CAMERA_FACING_BACK, "video-size-values=640x480;flash-mode-values=off,torch");
        camera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, "video-size-values=320x240");
        RecordVideo rv = Robolectric.setupActivity(RecordVideo.class);
        ImageButton led = rv.findViewById(R.id.ledButtonVideo);

        // CHANGE_LED turns the torch on and swaps the LED icon; a click on the button turns the
        // torch back off.
        rv.onMessageReceived(message("/message", "CHANGE_LED"));
        assertEquals("torch", rv.cameraParams.getFlashMode());
        assertEquals(R.drawable.light_on, shadowOf(led.getDrawable()).getCreatedFromResId());
        led.performClick();
        assertEquals("off", rv.cameraParams.getFlashMode());

        rv.onMessageReceived(message("/message", "RECORD_VIDEO"));
        assertTrue(rv.mediaRecorder != null);
        // CHANGE_CAM during a recording stops it, opens camera 1 and picks the size again from
        // that camera's list, giving width 320.
        rv.onMessageReceived(message("/message", "CHANGE_CAM"));
        assertNull(rv.mediaRecorder);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(320, rv.videoWidth);

        // UPLOAD_ALL arrives on a different path and starts the WebDAV transfer screen with the
        // auto extra.
        rv.onMessageReceived(message("/start_CosmosSync", "UPLOAD_ALL"));
        Intent upload = shadowOf(rv).getNextStartedActivity();
        assertEquals(TransfertWebDAV.class.getName(), upload.getComponent().getClassName());
        assertEquals("auto", upload.getStringExtra("auto"));
    }

    @Test
    public void replayOpensTheClipAndDeleteAsksFirst() throws Exception {
        camera(0, Camera.CameraInfo.CAMERA_FACING_BACK, "video-size-values=640x480");
        RecordVideo rv = Robolectric.setupActivity(RecordVideo.class);
        View play = rv.findViewById(R.id.PlayButtonVideo);
        rv.findViewById(R.id.RecButtonVideo).performClick();
        String path = recordedPath(rv);
        play.performClick(); // while recording: stop
        assertNull(rv.mediaRecorder);
        assertNull(shadowOf(rv).getNextStartedActivity());

        // Once recording has stopped, play opens the built-in player with the clip's path. With
        // extVideoPlayer set, it sends an ACTION_VIEW for video/mp4 through a content URI ending
        // in the file name.
        play.performClick();
        Intent player = shadowOf(rv).getNextStartedActivity();
        assertEquals(videoPlayer.class.getName(), player.getComponent().getClassName());
        assertEquals(path, player.getStringExtra("Path"));
        prefs().edit().putBoolean("extVideoPlayer", true).commit();
        play.performClick();
        Intent ext = shadowOf(rv).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, ext.getAction());
        assertEquals("video/mp4", ext.getType());
        assertEquals("content", ext.getData().getScheme());
        assertTrue(ext.getData().getPath().endsWith(new File(path).getName()));

        ArrayList<View> found = new ArrayList<>();
        // The delete control is found by its content description.
        rv.getWindow().getDecorView().findViewsWithText(found, rv.getString(R.string.cam_delete),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        View delete = found.get(0);
        // With disableDelete set, delete only shows a toast. Otherwise a confirmation dialog asks
        // first: its negative button keeps the file and its positive button deletes it.
        prefs().edit().putBoolean("disableDelete", true).commit();
        delete.performClick();
        assertEquals(rv.getString(R.string.video_nothingdelete), ShadowToast.getTextOfLatestToast());
        prefs().edit().putBoolean("disableDelete", false).commit();
        delete.performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        click(ask, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(new File(path).exists());
        delete.performClick();
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertFalse(new File(path).exists());
        assertEquals(rv.getString(R.string.video_filedeleted), ShadowToast.getTextOfLatestToast());
        // With the clip gone, play has nothing to open.
        play.performClick();
        assertNull(shadowOf(rv).getNextStartedActivity());
    }

    @Test
    public void recordLongClickPicksAndAddsQuickFolders() {
        camera(0, Camera.CameraInfo.CAMERA_FACING_BACK, "video-size-values=640x480");
        prefs().edit().putString("ModuleDirectFolder", "Roof;Hall").commit();
        RecordVideo rv = Robolectric.setupActivity(RecordVideo.class);
        View rec = rv.findViewById(R.id.RecButtonVideo);
        // Holding the press for one second of looper time fires the long press, and the following
        // up is not taken as a click, so no recording starts.
        long t = SystemClock.uptimeMillis();
        rec.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        rec.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(rv.mediaRecorder); // a long press is no click
        // The long press lists the quick folders from ModuleDirectFolder; item 1 becomes
        // current_folder, and the folder label is refreshed.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("Hall", prefs().getString("current_folder", ""));
        assertEquals(StoragePaths.getFolderPath(rv),
                ((TextView) rv.findViewById(R.id.show_folderVideo)).getText().toString());

        // The list dialog's positive button opens an add dialog with a text field. The new name is
        // stored with its space turned into an underscore and appended after a semicolon, and the
        // list comes back with three entries.
        rv.findViewById(R.id.RecButtonVideo).performLongClick();
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        ((AutoCompleteTextView) ((ViewGroup) add.findViewById(android.R.id.custom)).getChildAt(0)).setText("Stair 2");
        click(add, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Roof;Hall;Stair_2", prefs().getString("ModuleDirectFolder", ""));
        assertEquals(3, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount()); // the list again
    }

    @Test
    public void tapFocusesThenReturnsToContinuousAndPinchZooms() throws Exception {
        camera(0, Camera.CameraInfo.CAMERA_FACING_BACK, "video-size-values=640x480;"
                + "focus-mode-values=auto,continuous-video;zoom-supported=true;max-zoom=30;zoom=0");
        RecordVideo rv = Robolectric.setupActivity(RecordVideo.class);
        View surface = rv.findViewById(R.id.surface_camera);
        long t = SystemClock.uptimeMillis();
        // A tap switches focus to auto. After the camera reports that focusing has ended, three
        // seconds of looper time bring back continuous-video.
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 100, 0));
        assertEquals("auto", rv.cameraParams.getFocusMode());
        rv.autoFocusCallback.onAutoFocus(true, null); // the camera's focus ends
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals("continuous-video", rv.cameraParams.getFocusMode());

        // The pinch is held for real time longer than the long-press delay, and it must not start
        // a recording either.
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0));
        Thread.sleep(1700); // a pinch longer than a long press
        for (int span : new int[] {200, 300, 400}) {
            surface.dispatchTouchEvent(pinch(t, span));
        }
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 300, 200, 0));
        // the first event only begins; 300/200 then 400/300 add 0.5 and 0.33 of 10 steps of 30/10
        assertEquals(25, rv.cameraParams.getZoom());
        assertNull(rv.mediaRecorder);
    }

    /**
     * Clicks the button, then drains the main looper so the dialog's handler, and any dialog it
     * opens, have run before the caller checks.
     */
    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MotionEvent pinch(long t, int span) {
        // Builds a two-finger move centred at (300, 200) with the fingers span apart on x; a span
        // of 200 places them at x 200 and 400. Every event reuses the same time t.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 300 + (i == 0 ? -span : span) / 2f;
            coords[i].y = 200;
        }
        return MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
