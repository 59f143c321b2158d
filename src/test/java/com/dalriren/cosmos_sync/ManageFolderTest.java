package com.dalriren.cosmos_sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Spinner;

import com.dalriren.cosmos_sync.util.StoragePaths;

import de.aflx.sardine.Sardine;
import de.aflx.sardine.SardineFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import kankan.wheel.widget.WheelView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(CosmosTestRunner.class)
public class ManageFolderTest {
    static final String CLOUD = "https://localhost/remote.php/webdav/";
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    final ArrayList<ActivityController<?>> started = new ArrayList<>();

    @After
    public void stopActivities() {
        for (ActivityController<?> c : started) c.pause().stop().destroy();
    }

    static void seedList(Context c, String key, String... values) {
        SharedPreferences.Editor e = c.getSharedPreferences("preferencename", 0).edit().putInt(key + "_size", values.length);
        for (int i = 0; i < values.length; i++) e.putString(key + "_" + i, values[i]);
        e.commit();
    }

    ManageFolder open(Intent intent) {
        ActivityController<ManageFolder> c = Robolectric.buildActivity(ManageFolder.class, intent).setup();
        started.add(c);
        return c.get();
    }

    static View button(android.app.Activity a, int text) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, a.getString(text), View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    static AutoCompleteTextView field(ManageFolder s, int id) {
        return (AutoCompleteTextView) s.findViewById(id);
    }

    static void click(Dialog d, int which) {
        ((AlertDialog) d).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 30_000; !done.call(); Thread.sleep(100)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    void useCloud(String server) {
        prefs.edit().putString("server", server).putString("login", "cosmos").putString("password", "cosmos").commit();
    }

    static Sardine dav() {
        Sardine s = SardineFactory.begin();
        s.setCredentials("cosmos", "cosmos");
        return s;
    }

    @Test
    public void savesTheChosenSiteFolderAndSubfolderWithTheUser() {
        seedList(app, "mainfolders", "main", "yard");
        seedList(app, "folderList_yard", "Roof", "Gate");
        prefs.edit().putString("pref_site", "yard").putString("current_folder", "Gate").putString("sub_folder2", "Before")
                .putString("userList", "Ann;Bob").putInt("lastUser", 1).commit();
        ManageFolder screen = open(new Intent());

        assertEquals("yard", ((Spinner) screen.findViewById(R.id.spinnerMainfolders)).getSelectedItem());
        AutoCompleteTextView folder = field(screen, R.id.autoCompleteFolder);
        assertEquals("Gate", folder.getText().toString());
        assertEquals("Roof", folder.getAdapter().getItem(0));
        assertEquals("Before", field(screen, R.id.AutoCompleteSubFolder).getText().toString());
        assertEquals(1, ((WheelView) screen.findViewById(R.id.userWheel)).getCurrentItem());

        folder.setText("Roof Job");
        field(screen, R.id.AutoCompleteSubFolder).setText("Day 1");
        button(screen, R.string.folders_save).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(confirm).getMessage().toString().endsWith("Day 1 (Bob)?"));
        click(confirm, DialogInterface.BUTTON_POSITIVE);

        assertEquals("yard", prefs.getString("pref_site", null));
        assertEquals("Roof_Job", prefs.getString("current_folder", null));
        assertEquals("Day_1_(Bob)", prefs.getString("sub_folder", null));
        assertEquals("Day_1", prefs.getString("sub_folder2", null));
        assertEquals(1, prefs.getInt("lastUser", -1));
        assertEquals(screen.getString(R.string.fold_updated), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void blankNamesSaveAsDefaultAndYesAlwaysStopsTheQuestion() {
        prefs.edit().putString("userList", "").commit();
        ManageFolder screen = open(new Intent());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.userWheel).getVisibility());
        field(screen, R.id.autoCompleteFolder).setText("  ");
        field(screen, R.id.AutoCompleteSubFolder).setText("");
        button(screen, R.string.folders_save).performClick();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(prefs.getBoolean("neverAskFolder", false));
        assertEquals("default", prefs.getString("current_folder", null));
        assertEquals("default", prefs.getString("sub_folder", null));
        assertEquals("default", prefs.getString("sub_folder2", null));

        ManageFolder again = open(new Intent());
        int shown = ShadowDialog.getShownDialogs().size();
        button(again, R.string.folders_save).performClick();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        assertTrue(again.isFinishing());

        prefs.edit().putBoolean("overrideNeverAskFolder", true).commit();
        ManageFolder asked = open(new Intent());
        button(asked, R.string.folders_save).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.GONE, confirm.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        click(confirm, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(asked.isFinishing());
    }

    @Test
    public void pickersStampsAndHistoryFillTheFields() {
        seedList(app, "mainfolders", "main", "yard");
        seedList(app, "folderList_yard", "Roof", "Gate");
        ManageFolder screen = open(new Intent());
        AutoCompleteTextView folder = field(screen, R.id.autoCompleteFolder);
        AutoCompleteTextView sub = field(screen, R.id.AutoCompleteSubFolder);

        screen.findViewById(R.id.shortcutFolder).performClick();
        assertEquals(screen.getString(R.string.nothing_to_show), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.shortcutMainFolder).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("yard", ((Spinner) screen.findViewById(R.id.spinnerMainfolders)).getSelectedItem());
        screen.findViewById(R.id.shortcutFolder).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("Gate", folder.getText().toString());
        screen.findViewById(R.id.shortcutSubFolder).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("Damage", sub.getText().toString());

        String stamp = "[0-9]{4}-[0-9]{2}-[0-9]{2}_[0-9]{2}\\.[0-9]{2}_";
        screen.findViewById(R.id.btnFolderPunchIn).performClick();
        assertTrue(sub.getText().toString().matches(stamp + "IN"));
        sub.setText("Roof  2020-01-02_03.04_IN");
        screen.findViewById(R.id.btnFolderPunchOut).performLongClick();
        assertTrue(sub.getText().toString().matches("Roof " + stamp + "OUT"));
        screen.findViewById(R.id.btnFolderPunchOut).performClick();
        assertTrue(sub.getText().toString().matches(stamp + "OUT"));
        screen.open_punchDate(null);
        assertTrue(folder.getText().toString().matches(stamp.substring(0, stamp.length() - 1)));

        screen.open_resetHistory(null);
        assertEquals(screen.getString(R.string.fold_historyresetted), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("default"), Arrays.asList(ManageFolder.loadFolderList("subfolderarray", screen)));
    }

    @Test
    public void scannerAndRecognizerResultsFillTheFieldsAndTheirAbsenceIsTold() {
        ManageFolder screen = open(new Intent());
        screen.open_barcodeFolder(null);
        Intent scan = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        shadowOf(screen).receiveResult(scan, ManageFolder.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "LOT-42"));
        assertEquals("LOT-42", field(screen, R.id.autoCompleteFolder).getText().toString());

        screen.open_VoiceSubFolder(null);
        Intent speech = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
        shadowOf(screen).receiveResult(speech, ManageFolder.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("north gate", "north kate"))));
        assertEquals("north gate", field(screen, R.id.AutoCompleteSubFolder).getText().toString());

        shadowOf(app).checkActivities(true);
        screen.open_VoiceFolder(null);
        assertEquals(screen.getString(R.string.notAvailableDevice), ShadowToast.getTextOfLatestToast());
        screen.open_barcodeSubFolder(null);
        AlertDialog install = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.fold_noBarcodeTitle), shadowOf(install).getTitle().toString());
    }

    @Test
    public void longClickListsTheCloudSubfoldersNewestFirst() throws Exception {
        String site = "t" + System.nanoTime();
        Sardine dav = dav();
        dav.createDirectory(CLOUD + site);
        dav.createDirectory(CLOUD + site + "/Roof");
        dav.createDirectory(CLOUD + site + "/Roof/Zeta");
        Thread.sleep(1100);
        dav.createDirectory(CLOUD + site + "/Roof/Alpha");
        useCloud(CLOUD);
        seedList(app, "mainfolders", site);
        prefs.edit().putString("pref_site", site).putString("current_folder", "Roof").commit();
        ManageFolder screen = open(new Intent());

        screen.findViewById(R.id.shortcutSubFolder).performLongClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Alpha", picker.getListView().getAdapter().getItem(0));
        assertEquals("Zeta", picker.getListView().getAdapter().getItem(1));
        shadowOf(picker).clickOnItem(1);
        assertEquals("Zeta", field(screen, R.id.AutoCompleteSubFolder).getText().toString());

        field(screen, R.id.autoCompleteFolder).setText("Missing");
        screen.findViewById(R.id.shortcutSubFolder).performLongClick();
        waitFor(() -> screen.getString(R.string.gridview_foldernotpresent).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void masterWritesTheFolderAndTheSlaveAppliesItOnItsAlarm() throws Exception {
        String base = CLOUD + "t" + System.nanoTime() + "/";
        dav().createDirectory(base);
        useCloud(base);
        seedList(app, "mainfolders", "main", "yard");
        prefs.edit().putBoolean("masterSlave", true).putString("userList", "Ann").putBoolean("wizard", true).commit();
        ManageFolder master = open(new Intent());
        ((Spinner) master.findViewById(R.id.spinnerMainfolders)).setSelection(1);
        field(master, R.id.autoCompleteFolder).setText("Roof");
        field(master, R.id.AutoCompleteSubFolder).setText("Day 2");
        button(master, R.string.folders_save).performClick();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> dav().exists(base + "currentfolder.txt"));
        assertEquals("yard/Roof/Day_2_(Ann)", new String(dav().get(base + "currentfolder.txt").readAllBytes(), StandardCharsets.UTF_8));

        // the slave: its own folder until the alarm that MainActivity arms fires AliveReceiver
        prefs.edit().putString("pref_site", "main").putString("current_folder", "Old").putString("sub_folder", "x").commit();
        started.add(Robolectric.buildActivity(MainActivity.class).create());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(5000, alarm.interval);
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(BackgroundService.class, service).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(nm).getNotification(123415) != null);
        assertEquals("yard/Roof/Day_2_(Ann)", StoragePaths.getFolderPath(app));
        assertEquals("Day_2_(Ann)", prefs.getString("sub_folder2", null));
        assertTrue(shadowOf(shadowOf(nm).getNotification(123415)).getContentText().toString().endsWith("yard/Roof/Day_2_(Ann)"));
    }

    /** The device's geocoder: one place for every fix. */
    @Implements(Geocoder.class)
    public static class PlaceGeocoder {
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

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
        useCloud(CLOUD);
        prefs.edit().putBoolean("vendorMode", true).putBoolean("neverAskFolder", true).putString("current_folder", "Van 7")
                .putString("manageFolderQuestionsToAnswer", "Tank full?fuel level;Clean?clean").commit();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        shadowOf(app).checkActivities(true);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(48.5);
        here.setLongitude(-2.25);

        ManageFolder in = open(new Intent());
        shadowOf(lm).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
        in.findViewById(R.id.btnFolderPunchIn).performClick();
        button(in, R.string.folders_save).performClick();
        String login = read(report("logIN"));
        assertTrue(login.contains("1 Quay Street, Harbour Town") && login.contains("48.5"));

        ManageFolder out = open(new Intent());
        shadowOf(lm).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
        out.findViewById(R.id.btnFolderPunchOut).performClick();
        button(out, R.string.folders_save).performClick();
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Tank full?", shadowOf(first).getMessage().toString());
        click(first, DialogInterface.BUTTON_POSITIVE);
        Intent recorder = shadowOf(out).getNextStartedActivity();
        assertEquals(AudioRec.class.getName(), recorder.getComponent().getClassName());
        assertFalse(out.isFinishing());
        Dialog second = ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2);
        assertEquals("Clean?", shadowOf((AlertDialog) second).getMessage().toString());
        click(second, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(out.isFinishing());

        ActivityController<AudioRec> rec = Robolectric.buildActivity(AudioRec.class, recorder).setup();
        started.add(rec);
        rec.get().findViewById(R.id.btnStart).performClick();
        String recorded = new File(rec.get().outputPath).getName();
        rec.get().findViewById(R.id.btnStop).performClick();
        assertTrue(recorded.endsWith(".mp4") && recorded.contains(" fuel_level_"));
        String logout = read(report("logOUT"));
        assertTrue(logout.contains("'box duration'") && logout.contains("Duration:</span> 0:00"));
        assertTrue(logout.contains("Tank full?</br>Yes") && logout.contains("Clean?</br>No"));
        assertTrue(logout.contains("src=\"" + CLOUD + StoragePaths.getFolderPath(app) + "/" + StoragePaths.getLastWord(recorded) + "\""));
    }

    @Test
    public void vendorSavesWithoutAStampOrQuestionsOrMicrophone() throws Exception {
        prefs.edit().putBoolean("vendorMode", true).putBoolean("neverAskFolder", true).putString("current_folder", "Van 8")
                .putString("sub_folder2", "Stop").putString("manageFolderQuestionsToAnswer", "Keys back?").commit();
        open(new Intent()).open_saveData(null);
        assertTrue(read(report("location")).contains("N/A"));

        ManageFolder out = open(new Intent());
        out.findViewById(R.id.btnFolderPunchOut).performClick();
        out.open_saveData(null);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(ShadowToast.showedToast(out.getString(R.string.main_no_mic)));
        String logout = read(report("logOUT"));
        assertTrue(logout.contains("Keys back?</br>Yes</span>") && !logout.contains("<audio"));

        prefs.edit().putBoolean("vendorModeAskQuestion", false).commit();
        ManageFolder quiet = open(new Intent());
        int shown = ShadowDialog.getShownDialogs().size();
        quiet.open_saveData(null);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        assertTrue(quiet.isFinishing());
    }

    @Test
    public void theShareButtonShowsWhetherTheFolderIsShared() throws Exception {
        String site = "t" + System.nanoTime();
        Sardine dav = dav();
        dav.createDirectory(CLOUD + site);
        dav.createDirectory(CLOUD + site + "/Roof");
        dav.createDirectory(CLOUD + site + "/Roof/Day");
        useCloud(CLOUD);
        com.dalriren.cosmos_sync.util.HttpUtils.postHttps("https://localhost/ocs/v1.php/apps/files_sharing/api/v1/shares",
                android.util.Base64.encodeToString("cosmos:cosmos".getBytes(), android.util.Base64.NO_WRAP),
                Arrays.asList(new org.apache.http.message.BasicNameValuePair("path", site + "/Roof/Day"),
                        new org.apache.http.message.BasicNameValuePair("shareType", "3")));
        seedList(app, "mainfolders", site);
        prefs.edit().putString("pref_site", site).putString("current_folder", "Roof").putString("sub_folder2", "Day").commit();
        ManageFolder screen = open(new Intent());
        android.widget.ImageButton share = (android.widget.ImageButton) screen.findViewById(R.id.sharesmsbtnfold);
        waitFor(() -> shadowOf(share.getDrawable()).getCreatedFromResId() == R.drawable.new_shareround_i);
        field(screen, R.id.AutoCompleteSubFolder).setText("Night");
        waitFor(() -> shadowOf(share.getDrawable()).getCreatedFromResId() == R.drawable.new_shareround);
    }

    static File report(String kind) {
        File[] files = new File(Environment.getExternalStorageDirectory(), "").listFiles();
        for (File dir : files)
            if (dir.isDirectory())
                for (File f : dir.listFiles())
                    if (f.getName().contains(" " + kind + "_") && f.getName().endsWith(".html")) return f;
        throw new AssertionError("no " + kind + " report");
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
