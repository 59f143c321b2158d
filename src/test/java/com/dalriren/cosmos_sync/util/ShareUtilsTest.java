/*
 * Drives the folder screen's share button against a local cloud and checks what leaves the app:
 * the send intent, the text passed to the SMS gateway, the phone number kept in the folder and the
 * share record. share() fills the preferences, presses share and then one dialog button.
 * smsDialog() then waits until the number kept in the cloud folder fills the SMS field, so
 * storeNumber() must run before share() in the tests that check it. Each test gets its own site
 * name, and the After hook tears down the screen that share() opened.
 */
package com.dalriren.cosmos_sync.util;

import static android.content.DialogInterface.*;
import static com.dalriren.cosmos_sync.ManageFolderTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dalriren.cosmos_sync.CosmosTestRunner;
import com.dalriren.cosmos_sync.ManageFolder;
import com.dalriren.cosmos_sync.R;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(CosmosTestRunner.class)
public class ShareUtilsTest {
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * The nanoTime suffix gives each test its own site, so folders and records one test leaves on
     * the shared local cloud never match another test's paths.
     */
    final String site = "t" + System.nanoTime();
    /**
     * The remote path of the folder that the preferences set in share() select, with a trailing
     * slash so file names can be appended.
     */
    final String folder = CLOUD + site + "/Roof/Day/";
    ActivityController<ManageFolder> screen;

    @After
    public void stopScreen() {
        // Relies on every test having called share(), since only share() assigns screen.
        screen.pause().stop().destroy();
    }

    /** The folder screen on site/Roof/Day of the local cloud, with these message templates; share pressed. */
    ManageFolder share(String smsText, int how) {
        useCloud(prefs, CLOUD);
        seedList(app, "mainfolders", site);
        // The ten-day expiry is what the first test finds in the share record, as today plus ten
        // days.
        prefs.edit().putString("pref_site", site).putString("current_folder", "Roof").putString("sub_folder2", "Day")
                .putString("smsText", smsText).putString("daysExpiredShare", "10").commit();
        screen = Robolectric.buildActivity(ManageFolder.class).setup();
        screen.get().findViewById(R.id.sharesmsbtnfold).performClick();
        // As the tests use them, BUTTON_NEUTRAL leads to the system send intent and
        // BUTTON_POSITIVE to the SMS dialog.
        click(dialog(), how);
        return screen.get();
    }

    /** The SMS dialog (after picking template item, if any) once the number stored in the folder is in. */
    AlertDialog smsDialog(int item, String stored) throws Exception {
        // A template holding ';' is offered as a list to pick from, as in the last test; pass -1
        // when the template is single and no list appears.
        if (item >= 0) shadowOf(dialog()).clickOnItem(item);
        AlertDialog sms = dialog();
        // The number is read from the cloud in the background, so this polls. Only digits are
        // compared, so a field showing "(555) 123-4567" counts as 5551234567.
        waitFor(() -> ((EditText) sms.findViewById(R.id.arrowtextarea)).getText().toString().replaceAll("\\D", "").equals(stored));
        return sms;
    }

    void storeNumber(String number) throws Exception {
        // Creates each level from the top down, since a WebDAV collection needs its parent to
        // exist before the file can be put.
        for (String dir : new String[]{site, site + "/Roof", site + "/Roof/Day"}) dav().createDirectory(CLOUD + dir);
        dav().put(folder + "._smsphone_~", new ByteArrayInputStream(number.getBytes(StandardCharsets.UTF_8)));
    }

    static String cloudData(String name) throws Exception {
        // The local cloud records what it received in files under data, in the directory given by
        // the cosmos.cloud property.
        return new String(Files.readAllBytes(Paths.get(System.getProperty("cosmos.cloud"), "data", name)), StandardCharsets.UTF_8);
    }

    static void waitForToast(String text) throws Exception {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void otherOptionsSendsTheShortLinkOfTheSharedFolderInTheTemplate() throws Exception {
        ManageFolder s = share("$MAINFOLDER/$FOLDER/$SUBFOLDER: $LINK", BUTTON_NEUTRAL);
        waitFor(() -> shadowOf(s).peekNextStartedActivity() != null);
        Intent send = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The three folder placeholders expand to site/Roof/Day, and $LINK expands to a short link
        // whose code is word characters.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).matches(site + "/Roof/Day: https://shortlink\\.example/\\w+"));
        assertTrue(dav().exists(folder));
        assertTrue(cloudData("shares.json").matches("(?s).*\"path\": \"/" + site + "/Roof/Day\", \"token\": \"\\w+\", "
                + "\"expiration\": \"" + LocalDate.now().plusDays(10) + "\".*"));
    }

    @Test
    public void smsDirectSendsTheLinkToTheChosenContactAndKeepsTheNumber() throws Exception {
        storeNumber("15551230000");
        ManageFolder s = share("Photos of $MAINFOLDER: $LINK", BUTTON_POSITIVE);
        AlertDialog sms = smsDialog(-1, "15551230000");
        // Opens the phone book picker. Its neutral button opens a form for a new entry, whose name
        // and number fields are the layout's second and fourth children.
        sms.findViewById(R.id.shortcutarrowtext).performClick();
        click(dialog(), BUTTON_NEUTRAL);
        LinearLayout contact = (LinearLayout) shadowOf(dialog()).getView();
        ((EditText) contact.getChildAt(1)).setText("Ann");
        ((EditText) contact.getChildAt(3)).setText("5559876543");
        click(dialog(), BUTTON_POSITIVE);
        // The new entry is stored as name, dash, number, and picking item 0 below fills the SMS
        // field from it.
        assertEquals("Ann - 5559876543", prefs.getString("SMSPhoneBook", null));
        shadowOf(dialog()).clickOnItem(0);
        click(sms, BUTTON_POSITIVE);

        waitForToast(s.getString(R.string.smssendok));
        // The ten digits typed come back with a leading 1, both in the file kept in the folder and
        // in the gateway log below.
        waitFor(() -> new String(dav().get(folder + "._smsphone_~").readAllBytes(), StandardCharsets.UTF_8).equals("15559876543"));
        assertTrue(cloudData("sms.jsonl").matches("(?s).*\"to\": \"15559876543\", \"text\": \"Photos of " + site
                + ": https://shortlink\\.example/\\w+\".*"));
    }

    @Test
    public void theGatewayStatusesAreToldAndNoNetworkStopsTheShare() throws Exception {
        storeNumber("123");
        // Template item 0 is the short text; item 1 goes past 1600 characters because of the
        // repeated x.
        ManageFolder s = share("Short $LINK;" + "x".repeat(1600) + " $LINK", BUTTON_POSITIVE);
        click(smsDialog(0, "123"), BUTTON_POSITIVE);
        // The gateway refuses the number 123, and its reason is shown after the smserror prefix.
        waitForToast(s.getString(R.string.smserror) + "Cannot send to 123");

        s.findViewById(R.id.sharesmsbtnfold).performClick();
        click(dialog(), BUTTON_POSITIVE);
        AlertDialog sms = smsDialog(1, "123");
        ((EditText) sms.findViewById(R.id.arrowtextarea)).setText("(555) 123-4567");
        click(sms, BUTTON_POSITIVE);
        // The over-long item is refused with smstoolong, whatever number was typed.
        waitForToast(s.getString(R.string.smstoolong));

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        s.findViewById(R.id.sharesmsbtnfold).performClick();
        // Checked without waiting: the missing network is reported synchronously on the press.
        assertEquals(s.getString(R.string.wiz1_needInternet), ShadowToast.getTextOfLatestToast());
    }
}
