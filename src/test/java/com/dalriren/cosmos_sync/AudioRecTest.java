/*
 * Robolectric tests of AudioRec, the voice-note recorder: each test opens the screen with a "Path"
 * extra through open, clicks its buttons, and checks file names, recorder settings, icons, toasts
 * and the intents it starts. DeviceRecorder, used by one test, makes MediaRecorder fail as a
 * device does, so recovery from a failed start and from an empty recording can be checked.
 */
package com.dalriren.cosmos_sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaRecorder;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dalriren.cosmos_sync.util.StoragePaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.ArrayList;

@RunWith(CosmosTestRunner.class)
public class AudioRecTest {

    /** The device's part: prepare opens the output file, stop fails on a recorder not started or with no sound yet. */
    @Implements(MediaRecorder.class)
    public static class DeviceRecorder extends ShadowMediaRecorder {
        @Implementation
        protected void prepare() {
            // An output path in a missing folder fails at this open, and the failure propagates
            // from prepare.
            try {
                new RandomAccessFile(getOutputPath(), "rw").close(); // as the framework's prepare
            } catch (IOException e) {
                throw DeviceRecorder.<RuntimeException>unchecked(e);
            }
            super.prepare();
        }

        /**
         * Throws any Throwable without declaring it: T is inferred as RuntimeException at the
         * call, and the erased cast is never checked, so the IOException leaves prepare unchanged.
         */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> T unchecked(Throwable e) throws T {
            throw (T) e;
        }

        @Implementation
        protected void stop() {
            // Empty output counts as nothing recorded, so stopping right after start throws, as it
            // would on a device.
            if (getState() != STATE_RECORDING || new File(getOutputPath()).length() == 0) throw new RuntimeException("stop failed.");
            super.stop();
        }
    }

    /**
     * One flag sets both AutoRec and QuitAtStop, so the screen either records at once and quits at
     * stop, or does neither.
     */
    private static AudioRec open(String path, boolean autoRecQuit) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), AudioRec.class).putExtra("Path", path)
                .putExtra("AutoRec", autoRecQuit).putExtra("QuitAtStop", autoRecQuit);
        return Robolectric.buildActivity(AudioRec.class, i).setup().get();
    }

    /**
     * Reads AudioRec's private recorder field by name, so renaming that field breaks this helper.
     */
    private static ShadowMediaRecorder recorder(AudioRec ar) throws Exception {
        Field f = AudioRec.class.getDeclaredField("recorder");
        f.setAccessible(true);
        return shadowOf((android.media.MediaRecorder) f.get(ar));
    }

    /**
     * getCreatedFromResId names the drawable the button shows, such as R.drawable.play after a
     * stop.
     */
    private static int icon(AudioRec ar, int id) {
        return shadowOf(((ImageButton) ar.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void voiceNoteIsNamedRecordedPlayedAndDeleted() throws Exception {
        AudioRec ar = open("0", false);
        assertEquals(StoragePaths.getFolderPath(ar), ((TextView) ar.findViewById(R.id.folder_textAudio)).getText().toString());
        ar.findViewById(R.id.btnStart).performClick();
        String path = ar.outputPath;
        // The expected name is the user folder, the fixed prefix "default default default audio_",
        // a yyyy-MM-dd_HH.mm.ss stamp and .mp4.
        assertTrue(path, path.matches(StoragePaths.getUserFolderPath(ar)
                + "default default default audio_\\d{4}-\\d\\d-\\d\\d_\\d\\d\\.\\d\\d\\.\\d\\d\\.mp4"));
        assertEquals(path, recorder(ar).getOutputPath());
        // Default quality is 44100 Hz at 64000 bit/s; the next test turns audioCDQuality off and
        // expects 22050 and 40000.
        assertEquals(44100, recorder(ar).getAudioSamplingRate());
        assertEquals(64000, recorder(ar).getAudioEncodingBitRate());
        new FileOutputStream(path).close(); // the device writes the note

        ar.findViewById(R.id.btnStop).performClick();
        assertEquals(R.drawable.play, icon(ar, R.id.btnStop));
        // ShadowMediaPlayer accepts only data sources it has media info for; this registers the
        // note with a length of 3000 ms so play can start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Playing turns the icon to stop, and the following click stops playback.
        ar.findViewById(R.id.btnStop).performClick();
        assertEquals(R.drawable.stop, icon(ar, R.id.btnStop));
        ar.findViewById(R.id.btnStop).performClick();

        ar.findViewById(R.id.btnDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The file and icon checks below hold only after this idle.
        RecordVideoTest.idle(600);
        assertFalse(new File(path).exists());
        assertEquals(R.drawable.play, icon(ar, R.id.btnStop));
        assertEquals(ar.getString(R.string.filedeleted), ShadowToast.getTextOfLatestToast());
        // With the file gone, a second delete only shows a toast saying there is nothing to
        // delete.
        ar.findViewById(R.id.btnDelete).performClick();
        assertEquals(ar.getString(R.string.nothingdelete), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noteOfAFileTakesTheFirstFreeCompanionNameRecordsAtOnceAndQuits() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("audioCDQuality", false).commit();
        String base = StoragePaths.getUserFolderPath(RuntimeEnvironment.getApplication()) + "s f x pict_1";
        // base.mp4 already exists, so the companion of base.jpg becomes base_00.mp4, the first
        // free suffix.
        new FileOutputStream(base + ".mp4").close();
        AudioRec ar = open(base + ".jpg", true);
        assertEquals(ar.getString(R.string.file) + "s/f/x/pict_1.jpg",
                ((TextView) ar.findViewById(R.id.folder_textAudio)).getText().toString());
        assertEquals(base + "_00.mp4", recorder(ar).getOutputPath());
        assertEquals(22050, recorder(ar).getAudioSamplingRate());
        assertEquals(40000, recorder(ar).getAudioEncodingBitRate());
        // Recording started on open, so this click is a stop, and QuitAtStop closes the screen.
        ar.findViewById(R.id.btnStop).performClick();
        assertTrue(ar.isFinishing());
    }

    @Test
    @Config(shadows = DeviceRecorder.class)
    public void failedStartLeavesNoRecorderAndAnEmptyNoteIsDropped() throws Exception {
        File folder = new File(StoragePaths.getUserFolderPath(RuntimeEnvironment.getApplication()) + "gone");
        AudioRec ar = open(folder + "/x.jpg", false);
        ar.findViewById(R.id.btnStart).performClick(); // no such folder: prepare fails
        // The screen must survive the failed start: once the folder exists, a second start
        // records.
        assertTrue(folder.mkdir());
        ar.findViewById(R.id.btnStart).performClick();
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder(ar).getState());
        ar.findViewById(R.id.btnStop).performClick(); // at once: nothing recorded
        assertEquals(R.drawable.play, icon(ar, R.id.btnStop));
        // Stop failed on the empty file, so the companion x.mp4 of x.jpg is dropped.
        assertFalse(new File(folder, "x.mp4").exists());
    }

    @Test
    public void addOnLinkOpensTheStoreElseItsWebPage() {
        AudioRec ar = open("0", false);
        ArrayList<View> found = new ArrayList<>();
        // The link has no id, so it is found by its text.
        ar.getWindow().getDecorView().findViewsWithText(found, ar.getString(R.string.aud_addon), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        assertEquals(Uri.parse("market://details?id=com.example.voiceaddon"), shadowOf(ar).getNextStartedActivity().getData());

        Uri web = Uri.parse("http://play.google.com/store/apps/details?id=com.example.voiceaddon");
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Only the web URL resolves now; with checkActivities on, starting the market: intent
        // throws ActivityNotFoundException, and AudioRec retries with the web page.
        shadowOf(ar.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no store app here
        found.get(0).performClick();
        assertEquals(web, shadowOf(ar).getNextStartedActivity().getData());
        // Exactly one activity was started by that click.
        assertNull(shadowOf(ar).getNextStartedActivity());
    }
}
