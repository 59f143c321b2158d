/*
 * Robolectric tests for ManageFolder, the screen where the site, folder and subfolder are chosen.
 * Preferences and lists are seeded first, the screen is built with open(), and then save(),
 * dialog() and click() drive the confirmation dialogs before the stored folder path is checked.
 * Every controller goes into `started`, and the @After hook pauses, stops and destroys them all so
 * their background threads end. Cloud tests use the local WebDAV server through dav() and
 * useCloud() with per-run folder names, and they wait on off-thread results with waitFor(), which
 * polls for up to 30 s and runs the looper each time. Vendor-mode tests read the HTML reports
 * written to external storage through read(). The public static helpers are also meant for use
 * from other test classes.
 */
package com.dalriren.cosmos_sync;

import static android.content.DialogInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.location.*;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.*;

import com.dalriren.cosmos_sync.util.HttpUtils;
import com.dalriren.cosmos_sync.util.StoragePaths;

import de.aflx.sardine.Sardine;
import de.aflx.sardine.SardineFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.Callable;

import kankan.wheel.widget.WheelView;

import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

@RunWith(CosmosTestRunner.class)
public class ManageFolderTest {
    /**
     * WebDAV root of the local test server; cloud tests create their folders under it.
     */
    public static final String CLOUD = "https://localhost/remote.php/webdav/";
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Controllers torn down after each test; a test that destroys one itself removes it from this
     * list first.
     */
    final List<ActivityController<?>> started = new ArrayList<>();

    @After
    public void stopActivities() {
        // Destroys in creation order; a controller destroyed twice would fail here.
        for (ActivityController<?> c : started) c.pause().stop().destroy();
    }

    /**
     * Writes a list in the layout the app reads: seedList(app, "mainfolders", "main", "yard")
     * gives mainfolders_size=2, mainfolders_0="main" and mainfolders_1="yard". commit() is
     * synchronous, so the next screen sees the values.
     */
    public static void seedList(Context c, String key, String... values) {
        SharedPreferences.Editor e = c.getSharedPreferences("preferencename", 0).edit().putInt(key + "_size", values.length);
        for (int i = 0; i < values.length; i++) e.putString(key + "_" + i, values[i]);
        e.commit();
    }

    /**
     * Builds and resumes a new ManageFolder and registers it for teardown.
     */
    ManageFolder open() {
        started.add(Robolectric.buildActivity(ManageFolder.class).setup());
        return (ManageFolder) started.get(started.size() - 1).get();
    }

    /**
     * Finds the save control by its label text and clicks the first match; it fails with an index
     * error if no such view is on screen.
     */
    static void save(Activity a) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, a.getString(R.string.folders_save), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /** The text of a view; with a value, sets it first. */
    public static String text(Activity a, int id, String... value) {
        // Only the first of the optional values is used.
        TextView v = a.findViewById(id);
        if (value.length > 0) v.setText(value[0]);
        return v.getText().toString();
    }

    /**
     * Returns the most recently shown dialog, which may sit above others that are still showing.
     */
    public static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Runs the looper after the click so work posted by the button handler has finished before the
     * caller checks anything.
     */
    public static void click(Dialog d, int which) {
        ((AlertDialog) d).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitFor(Callable<Boolean> done) throws Exception {
        // Checks the condition, fails once the 30 s deadline has passed, runs the looper, then
        // sleeps 100 ms and checks again.
        for (long end = System.currentTimeMillis() + 30_000; !done.call(); Thread.sleep(100)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The same account the server was set up with; the server URL is the only part that changes.
     */
    public static void useCloud(SharedPreferences prefs, String server) {
        prefs.edit().putString("server", server).putString("login", "cosmos").putString("password", "cosmos").commit();
    }

    /**
     * Returns a new WebDAV client with the test credentials on every call.
     */
    public static Sardine dav() {
        Sardine s = SardineFactory.begin();
        s.setCredentials("cosmos", "cosmos");
        return s;
    }

    @Test
    public void savesTheChosenSiteFolderAndSubfolderWithTheUser() {
        // Seeds site "yard" with two folders, two users, and Bob as the last user (index 1).
        seedList(app, "mainfolders", "main", "yard");
        seedList(app, "folderList_yard", "Roof", "Gate");
        prefs.edit().putString("pref_site", "yard").putString("current_folder", "Gate").putString("sub_folder2", "Before")
                .putString("userList", "Ann;Bob").putInt("lastUser", 1).commit();
        ManageFolder screen = open();
        // The screen opens on the saved site, folder, subfolder and user, and its folder
        // suggestions come from the yard list.
        assertEquals("yard", ((Spinner) screen.findViewById(R.id.spinnerMainfolders)).getSelectedItem());
        assertEquals("Gate", text(screen, R.id.autoCompleteFolder));
        assertEquals("Roof", ((AutoCompleteTextView) screen.findViewById(R.id.autoCompleteFolder)).getAdapter().getItem(0));
        assertEquals("Before", text(screen, R.id.AutoCompleteSubFolder));
        assertEquals(1, ((WheelView) screen.findViewById(R.id.userWheel)).getCurrentItem());

        text(screen, R.id.autoCompleteFolder, "Roof Job");
        text(screen, R.id.AutoCompleteSubFolder, "Day 1");
        save(screen);
        // The confirmation shows the subfolder with the chosen user in parentheses.
        assertTrue(shadowOf(dialog()).getMessage().toString().endsWith("Day 1 (Bob)?"));
        click(dialog(), BUTTON_POSITIVE);
        // The saved path cleans each part (spaces become underscores) and adds the user only to
        // the last segment; sub_folder2 keeps the bare subfolder "Day_1".
        assertEquals("yard/Roof_Job/Day_1_(Bob)", StoragePaths.getFolderPath(app));
        assertEquals("Day_1", prefs.getString("sub_folder2", null));
        assertEquals(1, prefs.getInt("lastUser", -1));
        assertEquals(screen.getString(R.string.fold_updated), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void blankNamesSaveAsDefaultAndYesAlwaysStopsTheQuestion() throws Exception {
        ManageFolder screen = open();
        // With no user list, the user wheel is hidden.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.userWheel).getVisibility());
        screen.findViewById(R.id.shortcutFolder).performClick(); // no main folders saved
        assertEquals(screen.getString(R.string.nothing_to_show), ShadowToast.getTextOfLatestToast());
        // A long click lists cloud subfolders; with no server set it ends in the
        // connection-failure toast, which waitFor polls for.
        screen.findViewById(R.id.shortcutSubFolder).performLongClick();
        waitFor(() -> screen.getString(R.string.transfert_connect_fail).equals(ShadowToast.getTextOfLatestToast()));
        text(screen, R.id.autoCompleteFolder, "  ");
        text(screen, R.id.AutoCompleteSubFolder, "");
        save(screen);
        // The neutral button both saves and sets neverAskFolder; blank names save as "default" at
        // all three levels.
        click(dialog(), BUTTON_NEUTRAL);
        assertTrue(prefs.getBoolean("neverAskFolder", false));
        assertEquals("default/default/default", StoragePaths.getFolderPath(app));
        assertEquals("default", prefs.getString("sub_folder2", null));

        // Once neverAskFolder is set, saving shows no new dialog and closes the screen.
        int shown = ShadowDialog.getShownDialogs().size();
        ManageFolder again = open();
        save(again);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        assertTrue(again.isFinishing());

        // overrideNeverAskFolder brings the question back, but without the neutral choice.
        prefs.edit().putBoolean("overrideNeverAskFolder", true).commit();
        ManageFolder asked = open();
        save(asked);
        assertEquals(View.GONE, dialog().getButton(BUTTON_NEUTRAL).getVisibility());
        AlertDialog confirm = dialog();
        // The negative button leaves the screen open and saves nothing.
        click(confirm, BUTTON_NEGATIVE);
        assertFalse(asked.isFinishing());
        text(asked, R.id.autoCompleteFolder, "Gate");
        // Back after an edit shows a new confirmation, and its positive button saves the edit and
        // closes the screen.
        asked.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNotSame(confirm, dialog());
        click(dialog(), BUTTON_POSITIVE);
        assertEquals("Gate", prefs.getString("current_folder", null));
        assertTrue(asked.isFinishing());
    }

    @Test
    public void theShareRefreshEndsWhenTheScreenIsDestroyed() throws Exception {
        ManageFolder screen = open();
        // Reads the private refreshThread field by reflection.
        java.lang.reflect.Field f = ManageFolder.class.getDeclaredField("refreshThread");
        f.setAccessible(true);
        Thread refresh = (Thread) f.get(screen);
        // Removed from `started` so the @After hook does not destroy it a second time.
        started.remove(0).pause().stop().destroy();
        // Waits up to 10 s for the thread to end after destroy.
        refresh.join(10_000);
        assertFalse(refresh.isAlive());
    }

    @Test
    public void pickersStampsAndHistoryFillTheFields() {
        seedList(app, "mainfolders", "main", "yard");
        seedList(app, "folderList_yard", "Roof", "Gate");
        ManageFolder screen = open();
        // Before "yard" is picked, the folder picker has nothing for the current site.
        screen.findViewById(R.id.shortcutFolder).performClick();
        assertEquals(screen.getString(R.string.nothing_to_show), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.shortcutMainFolder).performClick();
        // Pickers fill the fields: index 1 of the main folders, index 1 of the yard folders, and
        // index 2 of the built-in subfolder words.
        shadowOf(dialog()).clickOnItem(1);
        assertEquals("yard", ((Spinner) screen.findViewById(R.id.spinnerMainfolders)).getSelectedItem());
        screen.findViewById(R.id.shortcutFolder).performClick();
        shadowOf(dialog()).clickOnItem(1);
        assertEquals("Gate", text(screen, R.id.autoCompleteFolder));
        screen.findViewById(R.id.shortcutSubFolder).performClick();
        shadowOf(dialog()).clickOnItem(2);
        assertEquals("Damage", text(screen, R.id.AutoCompleteSubFolder));

        // Stamp form: four-digit year, then month, day, hour and minute, with a dot between hour
        // and minute.
        String stamp = "[0-9]{4}-[0-9]{2}-[0-9]{2}_[0-9]{2}\\.[0-9]{2}";
        screen.findViewById(R.id.btnFolderPunchIn).performClick();
        assertTrue(text(screen, R.id.AutoCompleteSubFolder).matches(stamp + "_IN"));
        // A long click on punch OUT keeps the leading text, collapses the double space and
        // replaces the earlier _IN stamp with a new _OUT stamp.
        text(screen, R.id.AutoCompleteSubFolder, "Roof  2020-01-02_03.04_IN");
        screen.findViewById(R.id.btnFolderPunchOut).performLongClick();
        assertTrue(text(screen, R.id.AutoCompleteSubFolder).matches("Roof " + stamp + "_OUT"));
        // A short click on punch OUT replaces the whole field with a bare stamp.
        screen.findViewById(R.id.btnFolderPunchOut).performClick();
        assertTrue(text(screen, R.id.AutoCompleteSubFolder).matches(stamp + "_OUT"));
        // The date punch puts a stamp without a suffix into the folder field.
        screen.open_punchDate(null);
        assertTrue(text(screen, R.id.autoCompleteFolder).matches(stamp));

        // After a history reset, the subfolder history holds only "default".
        screen.open_resetHistory(null);
        assertEquals(screen.getString(R.string.fold_historyresetted), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("default"), Arrays.asList(ManageFolder.loadFolderList("subfolderarray", screen)));
    }

    @Test
    public void scannerAndRecognizerResultsFillTheFieldsAndTheirAbsenceIsTold() {
        ManageFolder screen = open();
        screen.open_barcodeFolder(null);
        Intent scan = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        // Here the scanned text goes into the field unchanged, hyphen included.
        shadowOf(screen).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "LOT-42"));
        assertEquals("LOT-42", text(screen, R.id.autoCompleteFolder));

        screen.open_VoiceSubFolder(null);
        Intent speech = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
        // Of several speech results, the first one fills the field.
        shadowOf(screen).receiveResult(speech, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("north gate", "north kate"))));
        assertEquals("north gate", text(screen, R.id.AutoCompleteSubFolder));

        // With intent checking on, neither app resolves: voice input shows notAvailableDevice and
        // the scanner shows the fold_noBarcodeTitle dialog.
        shadowOf(app).checkActivities(true);
        screen.open_VoiceFolder(null);
        assertEquals(screen.getString(R.string.notAvailableDevice), ShadowToast.getTextOfLatestToast());
        screen.open_barcodeSubFolder(null);
        assertEquals(screen.getString(R.string.fold_noBarcodeTitle), shadowOf(dialog()).getTitle().toString());
    }

    @Test
    public void longClickListsTheCloudSubfoldersNewestFirst() throws Exception {
        String site = "t" + System.nanoTime();
        for (String dir : new String[]{site, site + "/Roof", site + "/Roof/Zeta"}) dav().createDirectory(CLOUD + dir);
        // The one-second pause gives Alpha a later modification time than Zeta, because WebDAV
        // dates are only kept to the second.
        Thread.sleep(1100);
        dav().createDirectory(CLOUD + site + "/Roof/Alpha");
        useCloud(prefs, CLOUD);
        seedList(app, "mainfolders", site);
        prefs.edit().putString("pref_site", site).putString("current_folder", "Roof").commit();
        ManageFolder screen = open();

        // The subfolders arrive from a background request, so the test waits for the dialog; the
        // list comes newest first, Alpha before Zeta.
        screen.findViewById(R.id.shortcutSubFolder).performLongClick();
        waitFor(() -> dialog() != null);
        assertEquals("Alpha", dialog().getListView().getAdapter().getItem(0));
        assertEquals("Zeta", dialog().getListView().getAdapter().getItem(1));
        shadowOf(dialog()).clickOnItem(1);
        assertEquals("Zeta", text(screen, R.id.AutoCompleteSubFolder));

        // For a folder that does not exist on the server, the same long click ends in the
        // gridview_foldernotpresent toast.
        text(screen, R.id.autoCompleteFolder, "Missing");
        screen.findViewById(R.id.shortcutSubFolder).performLongClick();
        waitFor(() -> screen.getString(R.string.gridview_foldernotpresent).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void masterWritesTheFolderAndTheSlaveAppliesItOnItsAlarm() throws Exception {
        // A per-run directory serves as the server root, so currentfolder.txt from different runs
        // never clash.
        String base = CLOUD + "t" + System.nanoTime() + "/";
        dav().createDirectory(base);
        useCloud(prefs, base);
        seedList(app, "mainfolders", "main", "yard");
        prefs.edit().putBoolean("masterSlave", true).putString("userList", "Ann").putBoolean("wizard", true).commit();
        ManageFolder master = open();
        ((Spinner) master.findViewById(R.id.spinnerMainfolders)).setSelection(1);
        text(master, R.id.autoCompleteFolder, "Roof");
        text(master, R.id.AutoCompleteSubFolder, "Day 2");
        // In master mode, confirming the save uploads the full path, user included, to
        // currentfolder.txt at the server root.
        save(master);
        click(dialog(), BUTTON_POSITIVE);
        waitFor(() -> dav().exists(base + "currentfolder.txt"));
        assertEquals("yard/Roof/Day_2_(Ann)", new String(dav().get(base + "currentfolder.txt").readAllBytes(), StandardCharsets.UTF_8));

        // the slave keeps its own folder until the alarm that MainActivity arms fires AliveReceiver
        prefs.edit().putString("pref_site", "main").putString("current_folder", "Old").putString("sub_folder", "x").commit();
        // Only create() is needed for MainActivity to arm the alarm.
        started.add(Robolectric.buildActivity(MainActivity.class).create());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(5000, alarms.peekNextScheduledAlarm().interval);
        // Firing the alarm starts BackgroundService through AliveReceiver; the service is then
        // built and given a start command by hand.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(BackgroundService.class, service).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The test waits until the service has posted its notification with this id, and then the
        // remote path has been applied.
        waitFor(() -> shadowOf(nm).getNotification(123415) != null);
        // Unlike a local save, sub_folder2 now also carries the user suffix, because it is taken
        // from the remote path.
        assertEquals("yard/Roof/Day_2_(Ann)", StoragePaths.getFolderPath(app));
        assertEquals("Day_2_(Ann)", prefs.getString("sub_folder2", null));
        assertTrue(shadowOf(shadowOf(nm).getNotification(123415)).getContentText().toString().endsWith("yard/Roof/Day_2_(Ann)"));
    }

    /** The device's geocoder: one place for every fix. */
    @Implements(Geocoder.class)
    public static class PlaceGeocoder {
        /**
         * Reports a geocoder as present, so the screen looks up addresses.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        /**
         * Every coordinate resolves to the same single address line.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            Address place = new Address(Locale.US);
            place.setAddressLine(0, "1 Quay Street, Harbour Town");
            return Arrays.asList(place);
        }
    }

    @Test
    @Config(shadows = PlaceGeocoder.class)
    public void vendorPunchOutAsksTheQuestionsAndWritesTheLogoutReportWithTheVoiceAnswer() throws Exception {
        useCloud(prefs, CLOUD);
        // Each question ends at "?" and questions are separated by ";". Text after the "?" names
        // the recording, so "fuel level" appears as "fuel_level" in the file name. neverAskFolder
        // skips the folder confirmation.
        prefs.edit().putBoolean("vendorMode", true).putBoolean("neverAskFolder", true).putString("current_folder", "Van 7")
                .putString("manageFolderQuestionsToAnswer", "Tank full?fuel level;Clean?clean").commit();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        // The microphone is present but the recorder app cannot be resolved, so answering with a
        // recording falls back to AudioRec.
        shadowOf(app).checkActivities(true);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(48.5);
        here.setLongitude(-2.25);

        ManageFolder in = open();
        // The fix is sent after the screen starts listening, and the looper runs so the screen
        // handles it.
        shadowOf(lm).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
        in.findViewById(R.id.btnFolderPunchIn).performClick();
        // Saving after punch IN writes the logIN report with the address and the latitude.
        save(in);
        String login = read("logIN");
        assertTrue(login.contains("1 Quay Street, Harbour Town") && login.contains("48.5"));

        ManageFolder out = open();
        shadowOf(lm).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
        out.findViewById(R.id.btnFolderPunchOut).performClick();
        save(out);
        // The questions are stacked so that the first one is on top: the latest dialog asks "Tank
        // full?" and the one under it asks "Clean?".
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        Dialog second = shown.get(shown.size() - 2);
        assertEquals("Tank full?", shadowOf(dialog()).getMessage().toString());
        // Yes on the first question starts AudioRec, and the screen stays open until the last
        // question is answered.
        click(dialog(), BUTTON_POSITIVE);
        Intent recorder = shadowOf(out).getNextStartedActivity();
        assertEquals(AudioRec.class.getName(), recorder.getComponent().getClassName());
        assertFalse(out.isFinishing());
        assertEquals("Clean?", shadowOf((AlertDialog) second).getMessage().toString());
        click(second, BUTTON_NEGATIVE);
        assertTrue(out.isFinishing());

        ActivityController<AudioRec> rec = Robolectric.buildActivity(AudioRec.class, recorder).setup();
        started.add(rec);
        // Starting and stopping the recording completes the logOUT report.
        rec.get().findViewById(R.id.btnStart).performClick();
        String recorded = new File(rec.get().outputPath).getName();
        rec.get().findViewById(R.id.btnStop).performClick();
        assertTrue(recorded.endsWith(".mp4") && recorded.contains(" fuel_level_"));
        String logout = read("logOUT");
        // The report holds a duration box of 0:00, each question with its answer, and an audio
        // link built from the server URL, the folder path and the last word of the recording name.
        assertTrue(logout.contains("'box duration'") && logout.contains("Duration:</span> 0:00"));
        assertTrue(logout.contains("Tank full?</br>Yes") && logout.contains("Clean?</br>No"));
        assertTrue(logout.contains("src=\"" + CLOUD + StoragePaths.getFolderPath(app) + "/" + StoragePaths.getLastWord(recorded) + "\""));
    }

    @Test
    public void vendorSavesWithoutAStampOrQuestionsOrMicrophone() throws Exception {
        prefs.edit().putBoolean("vendorMode", true).putBoolean("neverAskFolder", true).putString("current_folder", "Van 8")
                .putString("sub_folder2", "Stop").putString("manageFolderQuestionsToAnswer", "Keys back?").commit();
        // A save with no punch and no location writes a location report marked N/A.
        open().open_saveData(null);
        assertTrue(read("location").contains("N/A"));

        ManageFolder out = open();
        out.findViewById(R.id.btnFolderPunchOut).performClick();
        out.open_saveData(null);
        // Yes needs a recording, but without a microphone a toast is shown and the answer is
        // stored with no audio element after it.
        click(dialog(), BUTTON_POSITIVE);
        assertTrue(ShadowToast.showedToast(out.getString(R.string.main_no_mic)));
        assertTrue(read("logOUT").matches(".*Keys back\\?</br>Yes</span>(?!.*<audio).*"));

        // With vendorModeAskQuestion off, saving asks nothing and closes the screen.
        prefs.edit().putBoolean("vendorModeAskQuestion", false).commit();
        ManageFolder quiet = open();
        int shown = ShadowDialog.getShownDialogs().size();
        quiet.open_saveData(null);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        assertTrue(quiet.isFinishing());
    }

    @Test
    public void theShareButtonShowsWhetherTheFolderIsShared() throws Exception {
        String site = "t" + System.nanoTime();
        for (String dir : new String[]{site, site + "/Roof", site + "/Roof/Day"}) dav().createDirectory(CLOUD + dir);
        // Shares site/Roof/Day on the server; the reply is not checked here.
        HttpUtils.postHttps(CLOUD.replace("remote.php/webdav/", "ocs/v1.php/apps/files_sharing/api/v1/shares"),
                Base64.encodeToString("cosmos:cosmos".getBytes(), Base64.NO_WRAP), Arrays.asList(
                        new BasicNameValuePair("path", site + "/Roof/Day"), new BasicNameValuePair("shareType", "3")));
        useCloud(prefs, CLOUD);
        seedList(app, "mainfolders", site);
        prefs.edit().putString("pref_site", site).putString("current_folder", "Roof").putString("sub_folder2", "Day").commit();
        ManageFolder screen = open();
        ImageButton share = screen.findViewById(R.id.sharesmsbtnfold);
        // A shared subfolder shows the shared drawable, and typing an unshared one switches it
        // back; both changes happen off the main thread, so waitFor is used.
        waitFor(() -> shadowOf(share.getDrawable()).getCreatedFromResId() == R.drawable.new_shareround_i);
        text(screen, R.id.AutoCompleteSubFolder, "Night");
        waitFor(() -> shadowOf(share.getDrawable()).getCreatedFromResId() == R.drawable.new_shareround);
    }

    /** The vendor report of that kind in the user folder. */
    static String read(String kind) throws Exception {
        // Looks one directory level below external storage for the first .html file whose name
        // contains " kind_"; with several matches, the listing order decides which is returned.
        for (File dir : Environment.getExternalStorageDirectory().listFiles())
            for (File f : dir.isDirectory() ? dir.listFiles() : new File[0])
                if (f.getName().contains(" " + kind + "_") && f.getName().endsWith(".html"))
                    return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        // Reaching this point means no report of that kind was written.
        throw new AssertionError("no " + kind + " report");
    }
}
