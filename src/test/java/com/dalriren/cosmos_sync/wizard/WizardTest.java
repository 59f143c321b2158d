/*
 * Checks that the wizard's first screen moves on to wizard2 and closes when a network is active.
 * When Robolectric's connectivity shadow reports no network, the screen stays put and shows a
 * toast asking for Internet.
 */
package com.dalriren.cosmos_sync.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.dalriren.cosmos_sync.CosmosTestRunner;
import com.dalriren.cosmos_sync.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(CosmosTestRunner.class)
public class WizardTest {

    @Test
    public void firstScreenGoesOnWithANetworkAndAsksForOneWithout() {
        wizard1 screen = Robolectric.setupActivity(wizard1.class);
        screen.findViewById(R.id.next1).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(wizard2.class.getName(), next.getComponent().getClassName());
        // wizard1 finishes itself, so going back does not return to it.
        assertTrue(screen.isFinishing());

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the screen treats the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        wizard1 offline = Robolectric.setupActivity(wizard1.class);
        offline.findViewById(R.id.next1).performClick();
        assertNull(shadowOf(offline).getNextStartedActivity());
        assertEquals(offline.getString(R.string.wiz1_needInternet), ShadowToast.getTextOfLatestToast());
    }
}
