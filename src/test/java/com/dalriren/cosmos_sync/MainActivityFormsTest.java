/*
 * Tests MainActivity's forms picker against a cloud folder that TransferFixture serves under a
 * base path unique to each test, so runs share no remote files. Before the activity starts, the
 * cloud preferences mark the wizard done and say empty forms exist. pickForms confirms the first
 * dialog and waits for either a list dialog or a toast. open then taps an entry and returns the
 * view Intent the activity started. A downloaded form lands in the local forms folder with its
 * spaces turned into underscores, and the list is newest first.
 */
package com.dalriren.cosmos_sync;

import static com.dalriren.cosmos_sync.TransferFixture.cloudPrefs;
import static com.dalriren.cosmos_sync.TransferFixture.serve;
import static com.dalriren.cosmos_sync.TransferFixture.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListAdapter;

import com.dalriren.cosmos_sync.util.StoragePaths;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(CosmosTestRunner.class)
public class MainActivityFormsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Ends in a slash so folder and file names can be appended directly.
     */
    private final String base = TransferFixture.unique() + "/";
    private MainActivity home;

    @Before
    public void homeWithForms() {
        // commit() stores the flags synchronously, before setupActivity creates the activity that
        // reads them.
        cloudPrefs(base).edit().putBoolean("wizard", true).putBoolean("empty_forms_exist", true).commit();
        home = Robolectric.setupActivity(MainActivity.class);
    }

    /** Opens the forms picker; returns its list (null when no picker came). */
    private ListAdapter pickForms() {
        // Counting toasts, rather than reading the latest text, lets a repeated identical toast
        // still end the wait.
        int toasts = ShadowToast.shownToastCount();
        home.open_signForm(null);
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != choice || ShadowToast.shownToastCount() > toasts);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // An unchanged latest dialog means no picker came, so the caller gets null, as in the
        // empty cloud case.
        return picker == choice ? null : picker.getListView().getAdapter();
    }

    private Intent open(int position) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(position);
        // After the start is seen, the main looper is idled so pending main-thread work finishes
        // before the intent is taken.
        until(() -> shadowOf(home).peekNextStartedActivity() != null);
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity removes the intent, so a later open in the same test waits for
        // its own start.
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void formsAreListedNewestFirstDownloadedOnlyWhenChangedAndOpened() throws Exception {
        // Only the two files are expected in the list, so the "sub/" folder is left out.
        serve(base, base + "empty forms/", base + "empty forms/sub/", base + "empty forms/old form.pdf", "old");
        // Sleeping over a second gives new.txt a later stamp than old form.pdf even at one-second
        // resolution, which fixes the newest-first order checked below.
        Thread.sleep(1100);
        serve(base + "empty forms/new.txt", "new");

        ListAdapter forms = pickForms();
        assertEquals(2, forms.getCount());
        assertEquals("new.txt", forms.getItem(0));
        assertEquals("old form.pdf", forms.getItem(1));
        Intent view = open(1);

        File local = new File(StoragePaths.getFormsFolderPath(app), "old_form.pdf");
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(local), view.getData());
        assertEquals("application/pdf", view.getType());
        assertEquals("old", new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8));
        // A progress dialog appeared during the download.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof ProgressDialog));

        // the same stamp: the local copy is opened as it is
        Files.write(local.toPath(), "filled in".getBytes(StandardCharsets.UTF_8));
        // The picker is walked through again; the unchanged "filled in" content afterwards shows
        // no download overwrote the edit.
        pickForms();
        assertEquals(Uri.fromFile(local), open(1).getData());
        assertEquals("filled in", new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void offlineTheLocalFormsAreListedAndAnEmptyCloudFolderIsTold() throws Exception {
        // The cloud folder exists but holds nothing, which ends in the connect-fail toast and no
        // picker.
        serve(base, base + "empty forms/");
        assertEquals(null, pickForms());
        assertEquals(home.getString(R.string.transfert_connect_fail), ShadowToast.getTextOfLatestToast());

        File older = new File(StoragePaths.getFormsFolderPath(app), "a.txt");
        File newer = new File(StoragePaths.getFormsFolderPath(app), "b.jpg");
        Files.write(older.toPath(), new byte[1]);
        Files.write(newer.toPath(), new byte[1]);
        // Five seconds apart makes b.jpg clearly the newer file for the ordering.
        older.setLastModified(newer.lastModified() - 5000);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the activity list the local forms folder instead of the
        // cloud one.
        shadowOf(cm).setActiveNetworkInfo(null);

        ListAdapter forms = pickForms();
        assertEquals("b.jpg", forms.getItem(0));
        assertEquals("a.txt", forms.getItem(1));
        Intent view = open(0);
        assertEquals(Uri.fromFile(newer), view.getData());
        // The MIME type follows the extension: .jpg gives image/jpeg, as .pdf gave application/pdf
        // above.
        assertEquals("image/jpeg", view.getType());
    }
}
