/*
 * Robolectric tests for MainActivity, covering routing at launch, the first-run camera probe, the
 * master-mode alarm, folder links, grid cells and the return from settings. Most tests set
 * "wizard" to true first; without it the screen forwards to wizard1 and finishes. The static
 * helper opened() clicks a grid cell and turns the started intent into a class or null.
 * MainActivitySimpleTest uses it too, so changes to how cells start screens show up in both test
 * classes. assertStarted checks the target, the exact flags, and that the source is finishing.
 */
package com.dalriren.cosmos_sync;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.GridView;
import android.widget.TextView;

import com.dalriren.cosmos_sync.draw.UserSignature;
import com.dalriren.cosmos_sync.dropboximpl.DropboxImpl;
import com.dalriren.cosmos_sync.wizard.wizard1;
import com.nostra13.example.universalimageloader.ImageGridActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** MainActivity: first run and routing, master-mode alarm, folder links, the grid and the settings return. */
@RunWith(CosmosTestRunner.class)
public class MainActivityTest {

    /**
     * The single test application; the preferences and system services below all come from it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Test
    public void firstRunProbesTheCameraAndRoutesToTheWizardThenToTheChosenHome() {
        // With empty preferences, the launch forwards to wizard1 with NO_HISTORY and finishes
        // itself.
        MainActivity first = Robolectric.setupActivity(MainActivity.class);
        assertStarted(first, wizard1.class, Intent.FLAG_ACTIVITY_NO_HISTORY);
        SharedPreferences sizes = app.getSharedPreferences("preferencename", Context.MODE_PRIVATE);
        // The camera probe stores three photo sizes in the list file and no video list.
        assertEquals(3, sizes.getInt("PhotoResolution_size", 0));
        assertFalse(sizes.contains("VideoResolution_size"));
        assertTrue(prefs.getBoolean("CamSupport", false));
        assertEquals("2", prefs.getString("pict_res", null)); // "03": no 3 MP size, so the largest of the nearest
        // The probe also marks camera support and sets firstRun to 4.
        assertEquals(4, prefs.getInt("firstRun", 0));

        // With the wizard done and simpleMain on, the launch hands over to the simple screen with
        // SINGLE_TOP.
        prefs.edit().putBoolean("wizard", true).putBoolean("simpleMain", true).commit();
        assertStarted(Robolectric.setupActivity(MainActivity.class), MainActivitySimple.class,
                Intent.FLAG_ACTIVITY_SINGLE_TOP);

        prefs.edit().putBoolean("simpleMain", false).commit();
        // With simpleMain off, MainActivity stays open as the home screen: nothing is started,
        // there are ten grid cells, and cell 0 is labelled home_menu_folder.
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        assertNull(shadowOf(home).getNextStartedActivity());
        assertFalse(home.isFinishing());
        GridView grid = home.findViewById(R.id.gridViewMain);
        assertEquals(10, grid.getAdapter().getCount());
        assertEquals(home.getString(R.string.home_menu_folder),
                ((TextView) grid.getChildAt(0).findViewById(R.id.menuLabel)).getText().toString());
    }

    /**
     * Flags are compared exactly, so any extra flag on the intent fails; the source screen must
     * also be finishing.
     */
    private static void assertStarted(Activity from, Class<?> to, int flags) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(to.getName(), next.getComponent().getClassName());
        assertEquals(flags, next.getFlags());
        assertTrue(from.isFinishing());
    }

    @Test
    public void masterModeArmsTheAliveAlarmAndTheCacheIsCleared() throws Exception {
        // masterSlave on makes the launch arm the repeating alarm.
        prefs.edit().putBoolean("wizard", true).putBoolean("masterSlave", true).commit();
        File cached = new File(app.getCacheDir(), "old.tmp");
        // A file left in the cache directory must be gone once the screen has started.
        assertTrue(cached.createNewFile());
        Robolectric.setupActivity(MainActivity.class);
        assertFalse(cached.exists());

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // The alarm repeats every 5000 ms on elapsed time and wakes the device.
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        assertEquals(5000, alarm.getIntervalMs());
        alarm.operation.send(); // AliveReceiver
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver's work runs on the looper, which is why idle() comes before the started
        // service is checked.
        assertEquals(BackgroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void folderLinkSetsSiteFolderAndSubfolder() {
        prefs.edit().putBoolean("wizard", true).commit();
        // Link path segments become site, folder and subfolder after percent-decoding and
        // cleaning: the space becomes an underscore, the accented letter becomes plain c in
        // "Facade", and "Lot:2" becomes "Lot_2"; the subfolder fills both subfolder keys.
        MainActivity home = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://setfolder.filehub.example/Chantier%20Nord/Fa%C3%A7ade/Lot:2"))).setup().get();
        assertEquals("Chantier_Nord", prefs.getString("pref_site", null));
        assertEquals("Facade", prefs.getString("current_folder", null));
        assertEquals("Lot_2", prefs.getString("sub_folder", null));
        assertEquals("Lot_2", prefs.getString("sub_folder2", null));
        assertEquals(home.getString(R.string.fold_updated), ShadowToast.getTextOfLatestToast());

        // A link with one segment only changes the folder and leaves the earlier subfolder as it
        // was.
        Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://setfolder.filehub.example/Dock"))).setup();
        assertEquals("Dock", prefs.getString("current_folder", null));
        assertEquals("Lot_2", prefs.getString("sub_folder", null));

        // A link with no path changes nothing.
        Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://setfolder.filehub.example"))).setup();
        assertEquals("Dock", prefs.getString("current_folder", null));
    }

    @Test
    public void gridCellsOpenTheirScreens() {
        prefs.edit().putBoolean("wizard", true).commit();
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        // Cells 1, 2, 4, 6, 7, 8 and 9 each start their screen directly; peek leaves the intent
        // queued so its extras can be read.
        assertEquals(Camphoto.class, opened(home, 1));
        assertEquals(RecordVideo.class, opened(home, 2));
        assertEquals(UserSignature.class, opened(home, 4));
        assertEquals(ImageGridActivity.class, opened(home, 6));
        assertEquals(editText.class, opened(home, 7));
        // The text editor gets Path "0".
        assertEquals("0", shadowOf(home).peekNextStartedActivity().getStringExtra("Path"));
        assertEquals(Camphoto.class, opened(home, 8));
        // Cell 8 opens the camera screen again, this time with mode360 set to "true".
        assertEquals("true", shadowOf(home).peekNextStartedActivity().getStringExtra("mode360"));
        assertEquals(moreOptions.class, opened(home, 9));

        // Turning off camera support and turning on Dropbox and forms changes three cells.
        prefs.edit().putBoolean("CamSupport", false).putBoolean("useDropbox", true)
                .putBoolean("empty_forms_exist", true).commit();
        // Without a camera, cell 1 starts nothing and shows the video_nocam toast.
        assertNull(opened(home, 1));
        assertEquals(home.getString(R.string.video_nocam), ShadowToast.getTextOfLatestToast());
        assertEquals(DropboxImpl.class, opened(home, 5));
        assertNull(opened(home, 4)); // the signature / forms choice
        // With empty forms present, cell 4 asks first; the positive button is Forms, and the
        // negative button starts the signature screen.
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.forms), choice.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        choice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(UserSignature.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void foldersAndTransferWaitForTheLicenceWhichRefusesHere() {
        prefs.edit().putBoolean("wizard", true).commit();
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        // Cells 0 and 5 (folders and transfer) start nothing here; each shows the licence error
        // dialog, which is dismissed before the next cell is clicked.
        for (int position : new int[] {0, 5}) {
            assertNull(opened(home, position));
            AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(home.getString(R.string.validate_errorTitle), shadowOf(refusal).getTitle().toString());
            assertEquals(home.getString(R.string.validate_errorServer), shadowOf(refusal).getMessage().toString());
            refusal.dismiss();
        }
    }

    @Test
    public void voiceMemoGoesToTheRecorderAppElseToAudioRec() {
        prefs.edit().putBoolean("wizard", true).commit();
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        // The device has no microphone by default, so cell 3 only shows a toast.
        assertNull(opened(home, 3));
        assertEquals(home.getString(R.string.main_no_mic), ShadowToast.getTextOfLatestToast());

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        // With a microphone, cell 3 sends an implicit intent to the recorder app with a 44100
        // sample rate and an .mp3 path, so opened() returns null because the intent has no
        // component.
        assertNull(opened(home, 3));
        Intent memo = shadowOf(home).getNextStartedActivity();
        assertEquals("com.dalriren.vrec", memo.getAction());
        assertEquals(44100, memo.getIntExtra("sampleRate", 0));
        assertTrue(memo.getStringExtra("Path").endsWith(".mp3"));

        // With that recorder intent now unresolvable, cell 3 falls back to AudioRec with Path "0".
        shadowOf(app).checkActivities(true); // no recorder app
        assertEquals(AudioRec.class, opened(home, 3));
        assertEquals("0", shadowOf(home).peekNextStartedActivity().getStringExtra("Path"));
    }

    @Test
    public void settingsReturnChecksTheExternalStoragePath() {
        prefs.edit().putBoolean("wizard", true).commit();
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        // The settings screen is started for a result, and the test replays that result with
        // RESULT_OK and no data.
        home.open_param(null);
        Intent settings = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(com.dalriren.cosmos_sync.pref.Preference.class.getName(), settings.getComponent().getClassName());
        shadowOf(home).receiveResult(settings, Activity.RESULT_OK, null);
        // With no external storage set, the return only shows the param_done toast.
        assertEquals(home.getString(R.string.param_done), ShadowToast.getTextOfLatestToast());

        // With external storage on and a path that does not exist, the same return shows the
        // path_mistake dialog; its positive button starts settings again with request code 1.
        prefs.edit().putBoolean("ext_storage", true).putString("ext_storage_path", "/no/such/card").commit();
        shadowOf(home).receiveResult(settings, Activity.RESULT_OK, null);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.path_mistake), shadowOf(error).getMessage().toString());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(home).getNextStartedActivityForResult().requestCode);
    }

    /** Clicks the grid cell at position; returns the class of the activity it started (null: none, or implicit). */
    static Class<?> opened(Activity screen, int position) {
        // Clearing the queue first means a null result can only come from this click, not from an
        // earlier one.
        shadowOf(screen).clearNextStartedActivities();
        ((GridView) screen.findViewById(R.id.gridViewMain)).performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
        // The intent is peeked, not taken, so callers can still read its extras afterwards.
        Intent started = shadowOf(screen).peekNextStartedActivity();
        try {
            // An intent without a component (an implicit action) counts as no screen and gives
            // null.
            return started == null || started.getComponent() == null ? null
                    : Class.forName(started.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
