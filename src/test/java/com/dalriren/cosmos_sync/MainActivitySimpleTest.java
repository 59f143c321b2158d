/*
 * Robolectric tests for MainActivitySimple, the simple home screen. Each test sets preferences,
 * builds the screen through start(), which also drains the main looper, and then drives its views
 * and checks the preferences, dialogs and started intents that result. The @After hook tears the
 * screen down so its share-status thread ends before the next test. Results produced off the main
 * thread, such as field suggestions and the share icon, are polled with sleep(), which waits and
 * then runs the looper's queued work. Two tests talk to a WebDAV server on localhost with fixed
 * credentials and use per-run folder names.
 */
package com.dalriren.cosmos_sync;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dalriren.cosmos_sync.util.HttpUtils;
import com.github.amlcurran.showcaseview.ShowcaseView;

import de.aflx.sardine.Sardine;
import de.aflx.sardine.SardineFactory;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;

/** The simple home screen: folder field, flag, subfolder shortcuts, punch, barcode, share status and tutorial. */
@RunWith(CosmosTestRunner.class)
public class MainActivitySimpleTest {

    /**
     * WebDAV root of the local test server. The share test swaps the WebDAV path for the sharing
     * API path on the same host.
     */
    private static final String CLOUD = "https://localhost/remote.php/webdav/";
    /**
     * The default preferences of the test application; the screen reads its folder, site and
     * server settings from here and writes them back.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private ActivityController<MainActivitySimple> controller;

    /**
     * setup() creates, starts and resumes the activity, and idle() then runs anything it posted,
     * so the grid and fields are filled before any assertion.
     */
    private MainActivitySimple start() {
        controller = Robolectric.buildActivity(MainActivitySimple.class).setup();
        idle();
        return controller.get();
    }

    /**
     * Runs after every test, so a screen left resumed cannot keep its background thread alive into
     * the next test.
     */
    @After
    public void stopStatusThread() {
        if (controller != null) {
            controller.pause().stop().destroy(); // ends the share-status thread
        }
    }

    @Test
    public void folderFieldAndFlagSetTheFolderAndSite() {
        // Lists live in the "preferencename" file as a key_size count plus key_0, key_1… entries,
        // so this seeds one folder suggestion for site "main" and two main folders.
        SharedPreferences lists = RuntimeEnvironment.getApplication().getSharedPreferences("preferencename", Context.MODE_PRIVATE);
        lists.edit().putInt("folderList_main_size", 1).putString("folderList_main_0", "Roof")
                .putInt("mainfolders_size", 2).putString("mainfolders_0", "main").putString("mainfolders_1", "North").commit();
        prefs.edit().putString("pref_site", "main").commit();
        MainActivitySimple simple = start();
        // The simple grid has five cells, and cell 0 opens the camera screen; opened() is the
        // click helper shared with MainActivityTest.
        assertEquals(5, ((GridView) simple.findViewById(R.id.gridViewMain)).getAdapter().getCount());
        assertEquals(Camphoto.class, MainActivityTest.opened(simple, 0));

        AutoCompleteTextView field = simple.findViewById(R.id.autoCompleteFolderSimple);
        // With no current_folder saved, the field starts as "default".
        assertEquals("default", field.getText().toString());
        field.setText("R"); // suggestions from folderList_<site>, filtered off the main thread
        // Polls for at most 50 × 100 ms = 5 s until exactly one suggestion matches "R".
        for (int i = 0; i < 50 && field.getAdapter().getCount() != 1; i++) {
            sleep();
        }
        assertEquals("Roof", field.getAdapter().getItem(0));
        // Done saves the text with spaces and the slash turned into underscores: "Zone B/3"
        // becomes "Zone_B_3".
        field.setText("Zone B/3");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Zone_B_3", prefs.getString("current_folder", null));
        // Text that is only blanks saves as "default".
        field.setText("  ");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("default", prefs.getString("current_folder", null));
        field.setText("Gate");
        field.onEditorAction(EditorInfo.IME_ACTION_NEXT); // comes with no key event
        // NEXT does not save, so the value from the blank entry is still there.
        assertEquals("default", prefs.getString("current_folder", null));

        // A short click swaps the site between "main" and "comm" in both directions.
        ImageButton flag = simple.findViewById(R.id.flagImageBtn);
        flag.performClick();
        assertEquals("comm", prefs.getString("pref_site", null));
        flag.performClick();
        assertEquals("main", prefs.getString("pref_site", null));
        // A long click lists the two seeded main folders; picking index 1 stores "North" as both
        // the default main folder and the current site.
        flag.performLongClick();
        AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, pick.getListView().getAdapter().getCount());
        shadowOf(pick).clickOnItem(1);
        assertEquals("North", prefs.getString("defaultMain", null));
        assertEquals("North", prefs.getString("pref_site", null));
    }

    @Test
    public void shortcutsAndPunchSetTheSubfolder() {
        MainActivitySimple simple = start();
        TextView sub = simple.findViewById(R.id.textViewSubSimple);
        // The words list opens with six entries, and item 2 is "Damage", which goes to both
        // subfolder keys and to the label.
        simple.findViewById(R.id.ImageButton03).performClick();
        AlertDialog words = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(6, words.getListView().getAdapter().getCount()); // seeded from shorcutWord_bodyShop
        shadowOf(words).clickOnItem(2);
        assertEquals("Damage", prefs.getString("sub_folder", null));
        assertEquals("Damage", prefs.getString("sub_folder2", null));
        assertEquals("Damage", sub.getText().toString());

        // Punch IN writes a timestamp ending in "_IN" (four-digit year, then month, day, hour and
        // minute) into sub_folder only.
        simple.findViewById(R.id.punchIN).performClick();
        assertTrue(prefs.getString("sub_folder", "").matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d\\.\\d\\d_IN"));
        // Punch OUT writes its stamp into sub_folder2, while the label keeps showing sub_folder.
        simple.findViewById(R.id.punchOUT).performClick();
        assertTrue(prefs.getString("sub_folder2", "").matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d\\.\\d\\d_OUT"));
        assertEquals(prefs.getString("sub_folder", null), sub.getText().toString());
    }

    @Test
    public void barcodeSetsTheFolderAndMoreAndShareButtonsOpenTheirs() {
        MainActivitySimple simple = start();
        // ImageButton04 opens the more-options screen; the SMS button only shows the sharehow
        // dialog.
        simple.findViewById(R.id.ImageButton04).performClick();
        assertEquals(moreOptions.class.getName(), shadowOf(simple).getNextStartedActivity().getComponent().getClassName());
        simple.findViewById(R.id.imageButtonsms).performClick();
        assertEquals(simple.getString(R.string.sharehow),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        simple.findViewById(R.id.open_barcodeFolder).performClick();
        // The scan is started for a result with request code 20, and the fake result is fed back
        // under that same intent.
        ShadowActivity.IntentForResult scan = shadowOf(simple).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        assertEquals(20, scan.requestCode);
        shadowOf(simple).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "Lot 42/B"));
        // The scanned text is cleaned the same way as typed text ("Lot 42/B" becomes "Lot_42_B"),
        // then saved and shown in the field.
        assertEquals("Lot_42_B", prefs.getString("current_folder", null));
        assertEquals("Lot_42_B", ((TextView) simple.findViewById(R.id.autoCompleteFolderSimple)).getText().toString());

        // From here on, intents that no installed activity can handle are refused, so the same
        // click shows the fold_noBarcodeTitle dialog instead of starting a scan.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no scanner app
        simple.findViewById(R.id.open_barcodeFolder).performClick();
        assertEquals(simple.getString(R.string.fold_noBarcodeTitle),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void shareIconTurnsOnWhenTheFolderIsSharedOnTheCloud() throws Exception {
        // A folder name from nanoTime keeps reruns against the same server from colliding with old
        // folders and shares.
        String site = "s" + System.nanoTime();
        Sardine dav = SardineFactory.begin();
        dav.setCredentials("cosmos", "cosmos");
        // Parents come before children, because WebDAV only creates a collection whose parent
        // already exists.
        for (String dir : new String[] {site + "/", site + "/Yard/", site + "/Yard/Day1/"}) {
            dav.createDirectory(CLOUD + dir);
        }
        // Creates a share of the Day1 folder through the server's sharing API with Basic
        // credentials; the test requires statuscode 100 in the XML reply before it goes on.
        assertTrue(HttpUtils.postHttps(CLOUD.replace("/remote.php/webdav/", "/ocs/v1.php/apps/files_sharing/api/v1/shares"),
                Base64.encodeToString("cosmos:cosmos".getBytes(), Base64.NO_WRAP),
                Arrays.<NameValuePair>asList(new BasicNameValuePair("path", site + "/Yard/Day1"),
                        new BasicNameValuePair("shareType", "3"))).contains("<statuscode>100</statuscode>"));
        // Points the app at the same server and account, with site, folder and subfolder forming
        // the shared path site/Yard/Day1.
        prefs.edit().putString("server", CLOUD).putString("login", "cosmos").putString("password", "cosmos")
                .putString("pref_site", site).putString("current_folder", "Yard").putString("sub_folder", "Day1").commit();

        ImageButton icon = start().findViewById(R.id.imageButtonsms);
        int shown = 0;
        // Polls up to 100 × 100 ms = 10 s, reading which drawable resource the icon was last built
        // from, until it is the shared icon.
        for (int i = 0; i < 100 && shown != R.drawable.new_shareround2_i; i++) {
            sleep();
            shown = shadowOf(icon.getDrawable()).getCreatedFromResId();
        }
        assertEquals(R.drawable.new_shareround2_i, shown);
    }

    @Test
    public void shareStatusThreadEndsWithTheScreen() throws Exception {
        // Its own controller, so the @After hook, which only knows start()'s controller, does not
        // destroy it a second time.
        ActivityController<MainActivitySimple> left = Robolectric.buildActivity(MainActivitySimple.class).setup();
        // The private statusThread field is read by reflection to watch the thread directly.
        Thread status = ReflectionHelpers.getField(left.get(), "statusThread");
        left.pause().stop();
        // Waits up to 5 s for the thread to park after pause and stop, so the test shows that
        // destroy alone is what wakes it and ends it.
        for (int i = 0; i < 50 && status.getState() != Thread.State.WAITING; i++) {
            sleep();
        }
        left.destroy();
        // Gives the thread 5 s to finish after destroy.
        status.join(5000);
        assertFalse(status.isAlive());
    }

    @Test
    public void memoIsToldSavedOnlyWhenMoved() throws Exception {
        // A temp file stands for the recorded memo; the fake cursor reports its path in the DATA
        // column for the content URI that the recorder returns.
        File memo = File.createTempFile("memo", ".3gp");
        Uri uri = Uri.parse("content://recorder/memos/7");
        RoboCursor row = new RoboCursor();
        row.setColumnNames(Arrays.asList(MediaStore.Images.Media.DATA));
        row.setResults(new Object[][] {{memo.getPath()}});
        // The external storage path points at a file that does not exist.
        prefs.edit().putBoolean("ext_storage", true).putString("ext_storage_path", memo.getPath() + "_gone").commit();
        MainActivitySimple simple = start();
        shadowOf(simple.getContentResolver()).setCursor(uri, row);
        // Pass one keeps ext_storage on: the memo stays where it is and no saved toast appears.
        // Pass two turns it off: the memo is moved away from its path and the toast is shown.
        for (boolean moves : new boolean[] {false, true}) {
            prefs.edit().putBoolean("ext_storage", !moves).commit();
            simple.findViewById(R.id.open_audioRecorder).performClick();
            ShadowActivity.IntentForResult record = shadowOf(simple).getNextStartedActivityForResult();
            shadowOf(simple).receiveResult(record.intent, Activity.RESULT_OK, new Intent().setData(uri));
            assertEquals(!moves, memo.exists());
            assertEquals(moves, "Memo vocal sauvegardee".equals(ShadowToast.getTextOfLatestToast()));
        }
    }

    @Test
    public void tutorialStepsOverTheRealViews() {
        MainActivitySimple simple = start();
        // The tutorial view is added as the last child of the content frame, which is where the
        // test takes it from.
        simple.findViewById(R.id.open_tuto).performClick();
        idle();
        ViewGroup content = simple.findViewById(android.R.id.content);
        ShowcaseView tutorial = (ShowcaseView) content.getChildAt(content.getChildCount() - 1);
        assertTrue(tutorial.isShowing());
        Button next = tutorial.findViewById(com.github.amlcurran.showcaseview.R.id.showcase_button);
        assertEquals(simple.getString(R.string.next), next.getText().toString());
        // After eight Next taps the button reads gotit, and one more tap closes the tutorial.
        for (int step = 0; step < 8; step++) { // each tap shows the next target: buttons, grid cells, share button
            next.performClick();
            idle();
        }
        assertEquals(simple.getString(R.string.gotit), next.getText().toString());
        next.performClick();
        idle();
        assertFalse(tutorial.isShowing());
    }

    /**
     * Waits 100 ms for background threads and then runs what they posted to the main looper; an
     * interrupt fails the test.
     */
    private static void sleep() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        idle();
    }

    /**
     * Runs every task queued on the main looper up to now.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
