/*
 * Walks the setup wizard's screens. The buttons of wizard2 and the link on wizard1 route onward,
 * and wizard3 saves the typed credentials, checks the licence and then checks the login against a
 * local server. The "wizard" preference turns true only after a successful login, and each test
 * reads it to see whether the wizard counts as done. fill() and status() write and read wizard3's
 * fields, and calling startLoginCheck() directly starts at the login check.
 */
package com.dalriren.cosmos_sync.wizard;

import static com.dalriren.cosmos_sync.TransferFixture.ROOT;
import static com.dalriren.cosmos_sync.TransferFixture.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.dalriren.cosmos_sync.CosmosTestRunner;
import com.dalriren.cosmos_sync.MainActivity;
import com.dalriren.cosmos_sync.R;
import com.dalriren.cosmos_sync.TransferFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(CosmosTestRunner.class)
public class WizardLoginTest {
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    private static void fill(wizard3 screen, String user, String password, String server, String licence) {
        ((EditText) screen.findViewById(R.id.wizuser)).setText(user);
        ((EditText) screen.findViewById(R.id.wizpassword)).setText(password);
        ((EditText) screen.findViewById(R.id.wizserver)).setText(server);
        ((EditText) screen.findViewById(R.id.wizlicense)).setText(licence);
    }

    private static String status(wizard3 screen) {
        return ((TextView) screen.findViewById(R.id.wizstatus)).getText().toString();
    }

    @Test
    public void secondScreenLeadsOnOrCloses() {
        wizard2 second = Robolectric.setupActivity(wizard2.class);
        second.findViewById(R.id.next2).performClick();
        // The next button moves on to wizard3.
        assertEquals(wizard3.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
        wizard2 closed = Robolectric.setupActivity(wizard2.class);
        closed.findViewById(R.id.done2).performClick();
        assertTrue(closed.isFinishing());
        // Closing from wizard2 leaves the wizard marked as not done.
        assertFalse(prefs.getBoolean("wizard", false));

        wizard1 first = Robolectric.setupActivity(wizard1.class);
        first.findViewById(R.id.opensite).performClick();
        Intent site = shadowOf(first).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        // The link button opens the web page through a view intent.
        assertEquals("http://www.cloudstore.example", site.getDataString());
    }

    @Test
    public void theLicenceCheckRefusesHereSoTheWizardStopsAfterSavingTheStrippedFields() {
        wizard3 screen = Robolectric.setupActivity(wizard3.class);
        // Every field holds a space, to show that spaces are removed before saving.
        fill(screen, "cos mos", "pass word", "my cloud.cloudstore.example", "AB 12");
        screen.findViewById(R.id.ValidButton).performClick();

        assertEquals("cosmos", prefs.getString("login", ""));
        assertEquals("password", prefs.getString("password", ""));
        // For the server, the part after the dot is dropped as well, so "my
        // cloud.cloudstore.example" becomes mycloud.
        assertEquals("mycloud", prefs.getString("server", ""));
        assertEquals("AB12", prefs.getString("license", ""));
        // In this environment the licence check does not pass, so the toast announcing the check
        // is followed by the refusal dialog.
        assertEquals(screen.getString(R.string.validate_checkLic), ShadowToast.getTextOfLatestToast());
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.validate_errorTitle), shadowOf(refusal).getTitle().toString());
        assertEquals(screen.getString(R.string.validate_errorServer), shadowOf(refusal).getMessage().toString());
        assertEquals(screen.getString(R.string.wiz3_badLicense), status(screen));
        // The validate button is enabled again so the user can retry.
        assertTrue(screen.findViewById(R.id.ValidButton).isEnabled());
        assertFalse(prefs.getBoolean("wizard", false));
    }

    @Test
    public void theLoginCheckBehindTheLicenceShowsTheHttpErrorOrWelcomesAndOpensHome() throws Exception {
        TransferFixture.serve(TransferFixture.unique() + "/"); // at least one site on the cloud
        wizard3 screen = Robolectric.setupActivity(wizard3.class);
        fill(screen, "cosmos", "wrong", ROOT, "");
        // Calling the login check directly skips the licence step that refused in the previous
        // test.
        screen.startLoginCheck();
        until(() -> status(screen).equals(screen.getString(R.string.validate_errorConnection)));
        // A wrong password puts the HTTP 401 text in the dialog, while the status line shows a
        // connection error.
        assertEquals(screen.getString(R.string.transfert_401),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(prefs.getBoolean("wizard", false));

        fill(screen, "cosmos", "cosmos", ROOT, "");
        screen.startLoginCheck();
        until(() -> status(screen).equals(screen.getString(R.string.wiz3_goodConnect)));
        assertTrue(prefs.getBoolean("wizard", false));
        AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.wiz3_welcome), shadowOf(welcome).getTitle().toString());
        SharedPreferences lists = screen.getSharedPreferences("preferencename", 0);
        // The site list is stored in the preferencename file in the background. Waiting for its
        // first entry before pressing OK keeps the final comparison from racing that write.
        until(() -> lists.contains("mainfolders_0"));
        welcome.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the button click posted, which is where MainActivity gets started.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // The first listed site becomes the selected site.
        assertEquals(lists.getString("mainfolders_0", null), prefs.getString("pref_site", null));
    }
}
