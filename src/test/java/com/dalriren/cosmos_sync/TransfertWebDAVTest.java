/*
 * Drives TransfertWebDAV against the local WebDAV server from TransferFixture, always through its
 * real network code. The tests cover automatic and button-started uploads, the mobile-data prompt
 * with its folder bypass and SMS notice, and the background run started by the "auto" extra. They
 * also cover file-prefix naming, the connection test that copies the folder tree and server config
 * into preferences, and login failures. Each test writes files into the user folder whose
 * space-separated name fields give the remote folder path, starts the activity, and then polls
 * status text, notifications or preferences with until. It checks the results on the server's disk
 * through served.
 */
package com.dalriren.cosmos_sync;

import static com.dalriren.cosmos_sync.TransferFixture.ROOT;
import static com.dalriren.cosmos_sync.TransferFixture.cloudPrefs;
import static com.dalriren.cosmos_sync.TransferFixture.networks;
import static com.dalriren.cosmos_sync.TransferFixture.serve;
import static com.dalriren.cosmos_sync.TransferFixture.served;
import static com.dalriren.cosmos_sync.TransferFixture.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.dalriren.cosmos_sync.util.StoragePaths;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(CosmosTestRunner.class)
public class TransfertWebDAVTest {
    /**
     * JUnit builds a new instance for every test method, so top is a different server folder for
     * each test.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final String top = TransferFixture.unique();

    @Before
    public void noTransferRanYet() {
        // These static flags outlive both the activity and the test instance; clearing them
        // returns each test to a process where no transfer has run yet.
        TransfertWebDAV.autoUploadStarted = false;
        TransfertWebDAV.serverConfigFetched = false;
    }

    /**
     * Fills the file with size copies of one byte value, so the served length alone shows whether
     * the whole file arrived.
     */
    private File capture(String name, int size) throws IOException {
        File file = new File(StoragePaths.getUserFolderPath(app), name);
        byte[] data = new byte[size];
        Arrays.fill(data, (byte) 7);
        Files.write(file.toPath(), data);
        return file;
    }

    private static String status(TransfertWebDAV screen) {
        return ((TextView) screen.findViewById(R.id.textViewftp)).getText().toString();
    }

    private static String message(Dialog dialog) {
        return shadowOf((AlertDialog) dialog).getMessage().toString();
    }

    /**
     * Idles after the click so that work posted by the button's handler, such as the next dialog,
     * exists before the test looks for it.
     */
    private static void click(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void autoUploadSendsEachFileToItsFolderAndTheCopyFolderWithProgressAndKeepsTheOddOne() throws Exception {
        String copy = TransferFixture.unique();
        // filePrefix "4" is expected to name remote files by their two subfolder fields joined
        // with "-" before the last field, e.g. "<top> F1 F2 a.jpg" goes to
        // <top>/F1/F2/F1-F2_a.jpg; defaultFolderList picks the copy destination.
        cloudPrefs("").edit().putBoolean("autoUpload", true).putBoolean("autoCopy", true)
                .putStringSet("defaultFolderList", new HashSet<>(Arrays.asList(copy))).putString("filePrefix", "4").commit();
        // The copy folder is also listed as a main folder in the app's folder-list preferences.
        app.getSharedPreferences("preferencename", 0).edit().putInt("mainfolders_size", 1).putString("mainfolders_0", copy).commit();
        // Only Wi-Fi is connected, so no mobile-data prompt interrupts the automatic run.
        networks(false);
        // 200 KiB makes the transfer last long enough for a rate reading in kb/s to appear between
        // looper tasks.
        File big = capture(top + " Bob Roof a.jpg", 200 * 1024);
        File small = capture(top + " Bob Roof b.txt", 10);
        // A name with no space-separated fields gives no destination folder, so this file is
        // expected to stay and turn the final status into the complete-with-error text.
        File odd = capture("no_fields.jpg", 10);

        TransfertWebDAV screen = Robolectric.setupActivity(TransfertWebDAV.class);
        TextView rate = screen.findViewById(R.id.TextViewDataRate);
        boolean[] progress = {false};
        String done = screen.getString(R.string.transfert_completeError);
        // The rate text is sampled after every task, and |= keeps the flag true once a kb/s
        // reading has been seen.
        until(() -> status(screen).equals(done), () -> progress[0] |= rate.getText().toString().endsWith("kb/s"));

        assertTrue(progress[0]);
        // The top folder and the copy folder must each receive both files at full length.
        for (String folder : new String[] {top, copy}) {
            assertEquals(200 * 1024, served(folder + "/Bob/Roof/Bob-Roof_a.jpg").length());
            assertEquals(10, served(folder + "/Bob/Roof/Bob-Roof_b.txt").length());
        }
        assertFalse(big.exists());
        assertFalse(small.exists());
        assertTrue(odd.exists());
        assertTrue(message(ShadowAlertDialog.getLatestAlertDialog()).startsWith(screen.getString(R.string.transfert_m10)));

        // the next send on the same screen owes nothing to the odd file once it is gone
        assertTrue(odd.delete());
        // The second run starts from the button on the same activity; ending on the plain complete
        // text shows the error state of the first run did not carry over.
        capture(top + " Bob Roof c.txt", 10);
        screen.findViewById(R.id.button2ftp).performClick();
        until(() -> status(screen).equals(screen.getString(R.string.transfert_complete)));
        assertEquals(10, served(top + "/Bob/Roof/Bob-Roof_c.txt").length());
    }

    @Test
    public void onMobileDataItAsksThenTheBypassFolderTakesTheSecondPlaceAndTheSmsGoesOut() throws Exception {
        SharedPreferences prefs = cloudPrefs("");
        // autoCopy on with no copy folder chosen yet: no copy
        prefs.edit().putBoolean("folderBypass", true).putBoolean("autoCopy", true).putBoolean("configFromServer", false)
                .putString("smsNotification", "x:15550000001," + top.toUpperCase() + ":15557654321").commit();
        // Mobile data connected makes the send button ask first.
        networks(true);
        File photo = capture(top + " Bob Roof c.jpg", 10);
        TransfertWebDAV screen = Robolectric.setupActivity(TransfertWebDAV.class);

        screen.findViewById(R.id.button2ftp).performClick();
        // The prompt must come before anything is sent.
        assertEquals(screen.getString(R.string.transfert_mobiledataMessage), message(ShadowAlertDialog.getLatestAlertDialog()));
        // The neutral answer records warningMobile; the bypass dialog that follows takes a folder
        // name.
        click(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(prefs.getBoolean("warningMobile", false));
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.userInputPass)).setText("By Pass");
        // The typed name, with its space turned into "_", replaces the first subfolder field; with
        // no filePrefix set, the remote name is the last field alone.
        click(AlertDialog.BUTTON_POSITIVE);
        until(() -> status(screen).equals(screen.getString(R.string.transfert_complete)));

        assertTrue(served(top + "/By_Pass/Roof/c.jpg").isFile());
        assertFalse(photo.exists());
        // The server side logs outgoing SMS as JSON lines in its data folder.
        File sms = new File(System.getProperty("cosmos.cloud", "/tmp/cosmos-cloud"), "data/sms.jsonl");
        // Of the "key:number" entries in smsNotification, the one whose key is the upper-cased top
        // folder is expected to get the text naming the final remote folder.
        String sent = "\"to\": \"15557654321\", \"text\": \"Notification: http://setfolder.filehub.example/" + top + "/By_Pass/Roof \"";
        // The SMS is logged after the upload completes, so it is polled; an IOException while the
        // file is being written fails the test.
        until(() -> {
            try {
                return sms.isFile() && new String(Files.readAllBytes(sms.toPath()), StandardCharsets.UTF_8).contains(sent);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void autoExtraUploadsBehindTheScreenKeepsTheFileLocallyAndNotifies() throws Exception {
        cloudPrefs("").edit().putBoolean("keepFile", true).commit();
        // The top folder exists on the server beforehand, so this run only has to create the
        // subfolders.
        serve(top + "/");
        File photo = capture(top + " Bob Roof d.jpg", 10);

        // With the "auto" extra the activity is expected to finish during setup and upload without
        // a screen, reporting through a notification.
        TransfertWebDAV screen = Robolectric.buildActivity(TransfertWebDAV.class,
                new Intent(app, TransfertWebDAV.class).putExtra("auto", "auto")).setup().get();
        assertTrue(screen.isFinishing());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        String done = app.getString(R.string.transfert_complete);
        // The notification may be posted before the final text is set, so the test waits for the
        // completed text rather than for any notification.
        until(() -> {
            Notification n = shadowOf(notifications).getNotification(123412);
            return n != null && done.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        });

        assertTrue(served(top + "/Bob/Roof/d.jpg").isFile());
        assertFalse(photo.exists());
        // keepFile moves the original out of the user folder into a local folder named by the
        // subfolder fields joined with "-".
        assertTrue(new File(StoragePaths.getLocalFolderPath(app) + "Bob-Roof/d.jpg").isFile());
    }

    @Test
    public void filePrefixNamesTheRemoteFileAndSharedTopFoldersGoUnderShared() throws Exception {
        cloudPrefs("");
        // Creating a collection that already exists is refused by WebDAV servers, so Shared is
        // created only when absent.
        if (!served("Shared").isDirectory())
            serve("Shared/");
        TransfertWebDAV screen = Robolectric.setupActivity(TransfertWebDAV.class);
        File[] files = new File[7];
        for (int p = 0; p < 6; p++)
            files[p] = capture(top + " Bob Roof " + p + ".jpg", 10);
        files[6] = capture("Shared_" + top + " Bob Roof s.jpg", 10);
        Set<String> noCopy = new HashSet<>();

        // The remote folder tree is built for all files before any upload, sharing one noCopy set.
        screen.createRemoteFolders(files, "cosmos", "cosmos", ROOT, "", noCopy);
        for (int p = 0; p < 7; p++)
            screen.uploadFile(files[p].getPath(), "cosmos", "cosmos", ROOT, "", false, p % 6, noCopy);
        // Uploads finish asynchronously, and a local file disappears only once it has been sent.
        until(() -> Arrays.stream(files).noneMatch(File::exists));

        // Expected names per mode: 0 last field only, 1 first subfolder, 2 second subfolder, 3 top
        // folder, 4 both subfolders joined by "-", 5 top and both subfolders joined by "-", each
        // joined to the last field with "_".
        String[] names = {"0.jpg", "Bob_1.jpg", "Roof_2.jpg", top + "_3.jpg", "Bob-Roof_4.jpg", top + "-Bob-Roof_5.jpg"};
        for (String name : names)
            assertTrue(name, served(top + "/Bob/Roof/" + name).isFile());
        // A top field starting with "Shared_" is placed under the Shared folder without that
        // prefix.
        assertTrue(served("Shared/" + top + "/Bob/Roof/s.jpg").isFile());
    }

    @Test
    public void connectionTestSucceedsAndSyncsTheFolderTreeAndTheServerConfig() throws Exception {
        // The Shared subfolders are expected to become main folders with "/" turned into "_", e.g.
        // "Shared/X<top>" becomes "Shared_X<top>".
        String site = "S" + top, shared = "Shared/X" + top, under = "Shared/Y_" + top;
        if (!served("Shared").isDirectory())
            serve("Shared/");
        if (!served("empty forms").isDirectory())
            serve("empty forms/");
        // Folders whose names contain a space ("Sub 2", "Bad <top>") are expected to be left out
        // of the lists; config.txt holds key=value lines plus one line without "=".
        serve(site + "/", site + "/Sub1/", site + "/Sub 2/", "Bad " + top + "/", shared + "/", under + "/", under + "/Sub3/", "signature.txt", "Signed: Bob",
                "config.txt", "predefsubfolder=Roof;Wall\nwatermarkOpacity=40\nwatermarkWidth=150\njpegQuality=80\n"
                        + "smsText=Folder ready\nignoreExtension=txt\nnot a key\n",
                "watermark.png", "PNG");
        SharedPreferences prefs = cloudPrefs("");
        SharedPreferences lists = app.getSharedPreferences("preferencename", 0);
        TransfertWebDAV screen = Robolectric.setupActivity(TransfertWebDAV.class);

        screen.findViewById(R.id.button1ftp).performClick();
        // The status text is set first; the folder lists and config arrive later from background
        // work, hence the second wait.
        until(() -> status(screen).equals(screen.getString(R.string.transfert_connect_success)));
        assertEquals(screen.getString(R.string.transfert_connect_success), message(ShadowAlertDialog.getLatestAlertDialog()));
        // watermark_change appears once the watermark file has been fetched, which makes it a
        // signal that config syncing has reached that step.
        until(() -> lists.contains("folderList_" + site + "_size") && lists.contains("folderList_Shared_X" + top + "_size")
                && lists.contains("folderList_Shared_Y_" + top + "_size") && prefs.contains("watermark_change"));

        Set<String> main = new HashSet<>();
        for (int i = 0; i < lists.getInt("mainfolders_size", 0); i++)
            main.add(lists.getString("mainfolders_" + i, ""));
        assertTrue(main.containsAll(Arrays.asList(site, "Shared_X" + top)));
        assertFalse(main.contains("Bad " + top));
        assertEquals(1, lists.getInt("folderList_" + site + "_size", 0));
        assertEquals("Sub1", lists.getString("folderList_" + site + "_0", ""));
        assertEquals(1, lists.getInt("folderList_Shared_Y_" + top + "_size", 0));
        assertEquals("Sub3", lists.getString("folderList_Shared_Y_" + top + "_0", ""));
        // The server's "empty forms" folder is recorded as a flag rather than as a main folder.
        assertTrue(prefs.getBoolean("empty_forms_exist", false));
        // watermarkWidth is not stored under its own key, even though watermarkOpacity is.
        assertFalse(prefs.contains("watermarkWidth"));
        // Keys are renamed on the way in: predefsubfolder becomes shortcut_word and jpegQuality
        // becomes pict_qjpg as a string, while watermarkOpacity is stored as an int.
        assertEquals(Arrays.asList("Signed: Bob", "Roof;Wall", 40, "80", "Folder ready", "txt"),
                Arrays.asList(prefs.getString("signatureText", "").trim(), prefs.getString("shortcut_word", ""),
                        prefs.getInt("watermarkOpacity", 0), prefs.getString("pict_qjpg", ""),
                        prefs.getString("smsText", ""), prefs.getString("ignoreExtension", "")));
        // The watermark is copied byte for byte into the hidden folder.
        assertEquals("PNG", new String(Files.readAllBytes(new File(StoragePaths.getHiddenFolderPath(app) + "watermark.png").toPath())));

        // only what changed since its stamp is fetched again
        prefs.edit().putString("signatureText", "kept").putString("shortcut_word", "").remove("config_change").commit();
        // The static entry point runs without any activity and writes into the same preferences.
        TransfertWebDAV.retrieveFolders("cosmos", "cosmos", ROOT, app);
        until(() -> prefs.contains("config_change"));
        assertEquals("Roof;Wall", prefs.getString("shortcut_word", ""));
        assertEquals("kept", prefs.getString("signatureText", ""));
    }

    @Test
    public void connectionTestWithAWrongPasswordShowsThe401AndTheLoginDialogRewritesTheLogin() {
        SharedPreferences prefs = cloudPrefs("");
        // A wrong password makes the server answer 401.
        prefs.edit().putString("password", "wrong").commit();
        TransfertWebDAV screen = Robolectric.setupActivity(TransfertWebDAV.class);

        screen.findViewById(R.id.button1ftp).performClick();
        until(() -> status(screen).equals(screen.getString(R.string.transfert_connect_fail)));

        assertEquals(screen.getString(R.string.transfert_401), message(ShadowAlertDialog.getLatestAlertDialog()));
        // The login dialog is picked out by its login_name field, because the 401 alert shown with
        // it has none.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            EditText name = dialog.findViewById(R.id.login_name);
            if (name != null) {
                name.setText("cosmos2");
                ((EditText) dialog.findViewById(R.id.login_password)).setText("secret");
                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            }
        }
        // The positive click's handler saves the login; idling lets anything it posted finish
        // before the preferences are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("cosmos2", prefs.getString("login", ""));
        assertEquals("secret", prefs.getString("password", ""));

        // a certificate that does not name the host ends the connection test as a failure too
        prefs.edit().putString("server", ROOT.replace("localhost", "127.0.0.1")).commit();
        screen.findViewById(R.id.button1ftp).performClick();
        // The status text already reads failure from the first attempt, so the re-enabled button
        // is the sign that this second test has ended.
        until(() -> screen.findViewById(R.id.button1ftp).isEnabled());
        assertEquals(screen.getString(R.string.transfert_connect_fail), message(ShadowAlertDialog.getLatestAlertDialog()));
    }
}
