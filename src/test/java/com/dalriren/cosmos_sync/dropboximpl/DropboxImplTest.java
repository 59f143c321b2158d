/*
 * Tests the DropboxImpl screen, whose status is read back as the text lines appended to
 * container_files. They cover linking and unlinking through the login button, uploading the user
 * folder and listing what was uploaded. Work runs in the background, so each check waits with
 * TransferFixture.until before asserting.
 */
package com.dalriren.cosmos_sync.dropboximpl;

import static com.dalriren.cosmos_sync.TransferFixture.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalriren.cosmos_sync.CosmosTestRunner;
import com.dalriren.cosmos_sync.R;
import com.dalriren.cosmos_sync.TransferFixture;
import com.dalriren.cosmos_sync.util.StoragePaths;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(CosmosTestRunner.class)
public class DropboxImplTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The screen keeps the access token under "token" here, and the tests read and seed it
     * directly.
     */
    private final SharedPreferences dropbox = app.getSharedPreferences("dropbox_prefs", 0);

    /**
     * Every child of the container is cast to TextView, so any other kind of view there would
     * throw.
     */
    private static List<String> shown(DropboxImpl screen) {
        LinearLayout container = screen.findViewById(R.id.container_files);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++)
            lines.add(((TextView) container.getChildAt(i)).getText().toString());
        return lines;
    }

    private static boolean accountShown(DropboxImpl screen) {
        // The linked-account line looks like "x@y,1gb ..." or "x@y,2gb ...", which is taken as
        // proof the account info loaded.
        return shown(screen).stream().anyMatch(line -> line.matches(".+@.+,[12]gb .+"));
    }

    @Test
    public void loginLinksAndSavesTheTokenAnEmptyFolderHasNothingToUploadAndLogoutUnlinks() {
        ActivityController<DropboxImpl> controller = Robolectric.buildActivity(DropboxImpl.class).setup();
        DropboxImpl screen = controller.get();
        Button login = screen.findViewById(R.id.loginBtn);
        until(() -> shown(screen).contains("Not Linked"));
        assertFalse(screen.findViewById(R.id.uploadFileBtn).isEnabled());

        login.performClick();
        // Cycling pause and resume runs the activity's resume step, after which the token must be
        // stored.
        controller.pause().resume();
        assertNotNull(dropbox.getString("token", null));
        until(() -> accountShown(screen));
        assertTrue(screen.findViewById(R.id.uploadFileBtn).isEnabled());
        assertTrue(screen.findViewById(R.id.listFilesBtn).isEnabled());
        assertEquals("Logout", login.getText().toString());
        // Only lines added after this point are compared. An empty user folder yields exactly
        // Starting, Nothing to upload, Done.
        int before = shown(screen).size();
        screen.findViewById(R.id.uploadFileBtn).performClick();
        until(() -> shown(screen).contains("Done"));
        assertEquals(Arrays.asList("Starting", "Nothing to upload", "Done"), shown(screen).subList(before, before + 3));

        // The same button now logs out: the token is removed and upload is disabled again.
        login.performClick();
        assertNull(dropbox.getString("token", null));
        assertFalse(screen.findViewById(R.id.uploadFileBtn).isEnabled());
    }

    @Test
    public void uploadSendsTheUserFolderAsFoldersDeletesItAndListShowsThem() throws Exception {
        // A unique token gives this run its own account directory, so earlier uploads cannot leak
        // in.
        String token = TransferFixture.unique();
        dropbox.edit().putString("token", token).commit();
        // Spaces in a file name become folder levels, so "A B C d.jpg" is sent as A/B/C/d.jpg
        // while "f.jpg" stays at the root.
        File nested = new File(StoragePaths.getUserFolderPath(app), "A B C d.jpg");
        File plain = new File(StoragePaths.getUserFolderPath(app), "f.jpg");
        Files.write(nested.toPath(), new byte[] {1, 2});
        Files.write(plain.toPath(), new byte[] {3});
        DropboxImpl screen = Robolectric.setupActivity(DropboxImpl.class);
        until(() -> accountShown(screen));

        screen.findViewById(R.id.uploadFileBtn).performClick();
        until(() -> shown(screen).contains("Done"));
        assertTrue(shown(screen).containsAll(Arrays.asList("Starting", "A/B/C/d.jpg", "f.jpg")));
        // A successful upload deletes the local copies.
        assertFalse(nested.exists());
        assertFalse(plain.exists());
        // The uploaded content is found in a directory under java.io.tmpdir named after the token;
        // length 2 matches the two bytes written.
        File account = new File(System.getProperty("java.io.tmpdir"), "dropbox/" + token);
        assertEquals(2, new File(account, "A/B/C/d.jpg").length());

        int before = shown(screen).size();
        screen.findViewById(R.id.listFilesBtn).performClick();
        // Listing adds exactly two top-level entries, folder A and f.jpg; containsAll is used
        // because their order is not asserted.
        until(() -> shown(screen).size() == before + 2);
        assertTrue(shown(screen).subList(before, before + 2).containsAll(Arrays.asList("A", "f.jpg")));
    }
}
