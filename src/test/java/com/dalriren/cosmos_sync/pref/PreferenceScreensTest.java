/*
 * Builds the settings activities and checks the lists they fill in from stored data. The
 * photo-size list is built from what MainActivity's first run saved, and the advanced screen
 * builds its folder choices from the main folder list in "preferencename". Seeded values are
 * committed before each screen is set up, because the screens read them at creation.
 */
package com.dalriren.cosmos_sync.pref;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.PreferenceManager;

import com.dalriren.cosmos_sync.CosmosTestRunner;
import com.dalriren.cosmos_sync.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

/** The three settings screens on their XML, with the lists the code fills in. */
@RunWith(CosmosTestRunner.class)
@SuppressWarnings("deprecation")
public class PreferenceScreensTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Test
    public void settingsListThePhotoSizesTheFirstRunSaved() {
        Robolectric.setupActivity(MainActivity.class); // first run: the camera's 3 photo sizes, no video sizes
        // Setting overrideNeverAskFolder is what disables the neverAskFolder option checked at the
        // end.
        prefs.edit().putBoolean("overrideNeverAskFolder", true).commit();
        Preference settings = Robolectric.setupActivity(Preference.class);
        ListPreference pict = (ListPreference) settings.findPreference("pict_res");
        // Labels show size, megapixels and aspect ratio, while the stored values are the list
        // indices as strings.
        assertArrayEquals(new CharSequence[] {"320X240 (0.1 MP) - 4/3 -", "640X480 (0.3 MP) - 4/3 -",
                "800X600 (0.5 MP) - 4/3 -"}, pict.getEntries());
        assertArrayEquals(new CharSequence[] {"0", "1", "2"}, pict.getEntryValues());
        assertEquals("800X600 (0.5 MP) - 4/3 -", pict.getEntry()); // the first run's choice, pict_res "2"
        // No video sizes were saved, so the video list is left empty.
        assertEquals(0, ((ListPreference) settings.findPreference("video_res")).getEntries().length);
        assertFalse(settings.findPreference("neverAskFolder").isEnabled());
    }

    @Test
    public void advancedSettingsOfferTheMainFoldersAndTakeOverTheOldDefault() {
        // The folder list is stored as a size plus one indexed key per folder.
        app.getSharedPreferences("preferencename", Context.MODE_PRIVATE).edit().putInt("mainfolders_size", 2)
                .putString("mainfolders_0", "main").putString("mainfolders_1", "North").commit();
        // A single-folder defaultFolder value is taken over into the defaultFolderList set, after
        // which defaultFolder reads "0".
        prefs.edit().putString("defaultFolder", "North").commit();
        ActivityController<AdvPreference> screen = Robolectric.buildActivity(AdvPreference.class).setup();
        AdvPreference adv = screen.get();
        MultiSelectListPreference folders = (MultiSelectListPreference) adv.findPreference("defaultFolderList");
        assertArrayEquals(new CharSequence[] {"main", "North"}, folders.getEntries());
        assertEquals(Collections.singleton("North"), prefs.getStringSet("defaultFolderList", null));
        assertEquals("0", prefs.getString("defaultFolder", null));
        screen.pause();
        assertTrue(adv.isFinishing()); // rebuilt with a fresh folder list next time

        // The developer screen only needs to load with its resetAll entry.
        DevPreference dev = Robolectric.setupActivity(DevPreference.class);
        assertNotNull(dev.findPreference("resetAll"));
    }
}
