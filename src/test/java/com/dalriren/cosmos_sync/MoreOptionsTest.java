/*
 * Drives the more-options screen under Robolectric. Each test builds the activity, clicks grid
 * cells or types into the password prompt, and reads back the started intents, toasts, dialogs and
 * default shared preferences. Preference values are written before an activity is set up or before
 * a result is delivered, because the screen reads them at creation or in its result handler. The
 * prompt and enter helpers hold the flow every password test shares: open the prompt from grid
 * position 1, type, confirm, run the main looper, then peek at what was started.
 */
package com.dalriren.cosmos_sync;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.GridView;

import com.dalriren.cosmos_sync.pref.AdvPreference;
import com.dalriren.cosmos_sync.pref.DevPreference;
import com.dalriren.cosmos_sync.pref.Preference;
import com.dalriren.cosmos_sync.util.showinfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** moreOptions: its grid per mode, the cells, the password gate to the hidden settings and their returns. */
@RunWith(CosmosTestRunner.class)
public class MoreOptionsTest {

    /**
     * The test application's default preferences, the same store the screen reads. Robolectric
     * gives each test a fresh application, so values written here do not carry over between tests.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void gridFollowsTheModeAndItsCellsOpenTheirScreens() {
        // In the default mode the grid has five cells. Cell 0 starts the settings for a result
        // with request code 3, and an OK result from it is answered with the param_done toast.
        moreOptions more = Robolectric.setupActivity(moreOptions.class);
        assertEquals(5, ((GridView) more.findViewById(R.id.gridViewMain)).getAdapter().getCount());
        assertEquals(Preference.class, MainActivityTest.opened(more, 0));
        ShadowActivity.IntentForResult settings = shadowOf(more).getNextStartedActivityForResult();
        assertEquals(3, settings.requestCode);
        shadowOf(more).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(more.getString(R.string.param_done), ShadowToast.getTextOfLatestToast());
        // Cell 4 starts no activity class of this app but a view intent for a web page, so opened
        // gives null and the data string is checked instead.
        assertEquals(showinfo.class, MainActivityTest.opened(more, 3));
        assertNull(MainActivityTest.opened(more, 4));
        assertEquals("http://www.vendor.example/faq", shadowOf(more).getNextStartedActivity().getDataString());
        assertNull(MainActivityTest.opened(more, 2)); // no scanner app: the dialog offering one
        assertEquals(more.getString(R.string.main_HS_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // Developer mode with the simple main screen enlarges the grid to eleven cells and moves
        // what each position opens. In this test environment cell 3 only shows the no-NFC toast.
        prefs.edit().putBoolean("devMode", true).putBoolean("simpleMain", true).commit();
        moreOptions dev = Robolectric.setupActivity(moreOptions.class);
        assertEquals(11, ((GridView) dev.findViewById(R.id.gridViewMain)).getAdapter().getCount());
        assertNull(MainActivityTest.opened(dev, 3));
        assertEquals(dev.getString(R.string.main_nonfc), ShadowToast.getTextOfLatestToast());
        assertEquals(punchMode.class, MainActivityTest.opened(dev, 4));
        assertEquals(editText.class, MainActivityTest.opened(dev, 10));
    }

    @Test
    public void passwordOpensAdvancedSettingsAndTheirReturnIsChecked() {
        moreOptions more = Robolectric.setupActivity(moreOptions.class);
        // The default password leads to the advanced settings with request code 1.
        ShadowActivity.IntentForResult adv = enter(more, "1234");
        assertEquals(AdvPreference.class.getName(), adv.intent.getComponent().getClassName());
        assertEquals(1, adv.requestCode);
        // As the assertion shows, the result handler shortens a server value written before the OK
        // result to its part before the first dot.
        prefs.edit().putString("server", "acme.vendor.example").commit();
        shadowOf(more).receiveResult(adv.intent, Activity.RESULT_OK, null);
        assertEquals(more.getString(R.string.param_done), ShadowToast.getTextOfLatestToast());
        assertEquals("acme", prefs.getString("server", null));

        // With autoCopy on, the OK result raises the path_duplicateMissing dialog instead of the
        // toast. Its positive button starts the advanced settings again, so the setting can be
        // completed there.
        prefs.edit().putBoolean("autoCopy", true).commit();
        shadowOf(more).receiveResult(adv.intent, Activity.RESULT_OK, null);
        AlertDialog missing = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(more.getString(R.string.path_duplicateMissing), shadowOf(missing).getMessage().toString());
        missing.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AdvPreference.class.getName(),
                shadowOf(more).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void developerWordOpensDevSettingsWhoseResetRestoresDefaults() {
        moreOptions more = Robolectric.setupActivity(moreOptions.class);
        // While the password is still the default, the developer word opens the developer settings
        // with request code 2.
        ShadowActivity.IntentForResult dev = enter(more, "saladedepatateetmacaroni");
        assertEquals(DevPreference.class.getName(), dev.intent.getComponent().getClassName());
        assertEquals(2, dev.requestCode);
        // With resetAll set, the return restores the password, the share expiry days and the
        // shortcut words to their defaults. It also clears the flag itself, so the reset does not
        // run again on the next return.
        prefs.edit().putBoolean("resetAll", true).putString("param_pass", "9999").putString("daysExpiredShare", "3")
                .putString("shortcut_word", "A;B").commit();
        shadowOf(more).receiveResult(dev.intent, Activity.RESULT_OK, null);
        assertEquals("1234", prefs.getString("param_pass", null));
        assertEquals("45", prefs.getString("daysExpiredShare", null));
        assertEquals("", prefs.getString("shortcut_word", null));
        assertFalse(prefs.getBoolean("resetAll", true));

        // Once the password differs from the default, the developer word is refused with the
        // bad-password dialog.
        prefs.edit().putString("param_pass", "9999").commit();
        enter(more, "saladedepatateetmacaroni");
        assertEquals(more.getString(R.string.param_badpass), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void formWordOpensTheFormEditorAndAWrongOneOffersRetry() {
        moreOptions more = Robolectric.setupActivity(moreOptions.class);
        // The form word starts the form editor; enter only peeked, so the intent is still queued
        // for getNextStartedActivity.
        enter(more, "form");
        assertEquals(formEditor.class.getName(), shadowOf(more).getNextStartedActivity().getComponent().getClassName());

        // A wrong word shows the bad-password dialog and starts nothing. That dialog's positive
        // button opens a new prompt with an empty field rather than reusing the old one.
        AlertDialog prompt = prompt(more, "12345");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(more.getString(R.string.param_badpass), shadowOf(error).getMessage().toString());
        assertNull(shadowOf(more).getNextStartedActivity());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(prompt, again);
        assertEquals("", ((EditText) again.findViewById(R.id.userInputPass)).getText().toString());
    }

    /** Opens the password prompt from its grid cell (code 18) and types word into it. */
    private static AlertDialog prompt(moreOptions more, String word) {
        ((GridView) more.findViewById(R.id.gridViewMain)).performItemClick(null, 1, 1);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) prompt.findViewById(R.id.userInputPass)).setText(word);
        return prompt;
    }

    /**
     * Confirms the typed word and runs the main looper, so the click's posted work and any dialog
     * it opens have run. It peeks without removing, so callers can still take the same intent with
     * getNextStartedActivity; the result is null when nothing was started for a result.
     */
    private static ShadowActivity.IntentForResult enter(moreOptions more, String word) {
        prompt(more, word).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(more).peekNextStartedActivityForResult();
    }
}
