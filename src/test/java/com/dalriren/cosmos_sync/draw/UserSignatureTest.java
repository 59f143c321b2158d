/*
 * Robolectric tests that drive UserSignature from start to finish. They cover choosing an entry
 * from the stored signatureText preference, drawing on the pad, saving a JPEG with a text footer
 * to the user folder, sharing the info text, resetting, the back-key prompt and launching an audio
 * recorder. The static helpers start, back and dark are shared by every test. Native graphics mode
 * gives real pixels, both on the pad and in the decoded JPEG, so strokes and footer text can be
 * checked by colour.
 */
package com.dalriren.cosmos_sync.draw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.dalriren.cosmos_sync.AudioRec;
import com.dalriren.cosmos_sync.CosmosTestRunner;
import com.dalriren.cosmos_sync.R;
import com.dalriren.cosmos_sync.util.StoragePaths;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(CosmosTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserSignatureTest {

    /**
     * Writes the preference only when a text is given, so null keeps whatever list the activity
     * falls back to. commit() rather than apply() makes sure the value is stored before setup()
     * runs create, start and resume.
     */
    static UserSignature start(String signatureText) {
        if (signatureText != null)
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("signatureText", signatureText).commit();
        return Robolectric.buildActivity(UserSignature.class).setup().get();
    }

    /**
     * Only the ACTION_DOWN event goes through onKeyDown, since that is the path the activity's
     * back handling is tested on; no key-up is sent.
     */
    static void back(UserSignature u) {
        u.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /**
     * A pixel counts as ink when all three channels are below 100, which tolerates the colour
     * drift of JPEG compression. For example, (90,90,90) is dark but (120,40,40) is not.
     */
    static boolean dark(int c) {
        return Color.red(c) < 100 && Color.green(c) < 100 && Color.blue(c) < 100;
    }

    @Test
    public void signatureIsSavedWithItsFooterInTheUserFolder() throws Exception {
        UserSignature u = start(null);   // the two default entries: pick one
        AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
        // The chooser must not be cancelable, so back or an outside touch cannot leave the
        // activity without an entry.
        assertFalse(shadowOf(pick).isCancelable());
        shadowOf(pick).clickOnItem(0);
        TextView info = (TextView) u.findViewById(R.id.userSignInfo);
        assertEquals("Received in good condition", info.getText().toString());
        assertEquals(u.getString(R.string.gps_error), ShadowToast.getTextOfLatestToast());  // no network provider yet

        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(48.5);
        fix.setLongitude(2.25);
        fix.setAccuracy(12f);
        // The fix is queued as a listener callback, so the main looper must idle before the save
        // that stamps the position into the footer.
        shadowOf((LocationManager) u.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        View pad = u.findViewById(R.id.ChoosenImageView);
        // A horizontal stroke along y=100 and a vertical one along x=160; the pixel checks at
        // (100,100) and (160,180) fall on each stroke.
        DrawImageTest.drag(pad, 20, 100, 300, 100);
        DrawImageTest.drag(pad, 160, 20, 160, 200);
        u.findViewById(R.id.SavePictureButton).performClick();

        File folder = new File(StoragePaths.getUserFolderPath(u));
        // The name is the folder path with spaces, then "signature_" and a timestamp to the
        // second. The regex filter keeps other files in the user folder out of the count.
        File[] saved = folder.listFiles((d, n) -> n.matches(
                "default default default signature_\\d{4}-\\d\\d-\\d\\d_\\d\\d\\.\\d\\d\\.\\d\\d\\.jpg"));
        assertEquals(1, saved.length);
        assertTrue(u.isFinishing());
        assertEquals(u.getString(R.string.signature_saved), ShadowToast.getTextOfLatestToast());
        Bitmap jpg = BitmapFactory.decodeFile(saved[0].getAbsolutePath());
        assertEquals(320, jpg.getWidth());
        assertTrue(dark(jpg.getPixel(100, 100)) && dark(jpg.getPixel(160, 180)));   // both strokes where touched
        assertFalse(dark(jpg.getPixel(60, 60)));
        String footer = "Folder: default/default/default\n" + new SimpleDateFormat("yyyy-MM-dd_HH.mm").format(new Date())
                + "\nLat: 48.5 Long: 2.25 P: 12.0m        \n\nReceived in good condition";
        // Height is 235 signature rows plus the footer rendered by renderText at width 320. The
        // footer's time goes only to the minute, and its "P: 12.0m" comes from accuracy 12f,
        // trailing spaces included.
        assertEquals(235 + UserSignature.renderText(footer, 320, 6).getHeight(), jpg.getHeight());
        // Counts pixels with red below 160 under the signature area; more than 100 shows the
        // footer text was really drawn, not just reserved as space.
        int ink = 0;
        for (int y = 236; y < jpg.getHeight(); y++)
            for (int x = 0; x < 320; x++)
                if (Color.red(jpg.getPixel(x, y)) < 160) ink++;
        assertTrue(ink > 100);
    }

    @Test
    public void entriesAreChosenAtStartAndTheInfoTextIsShared() {
        // Entries are split on ";;" and fields on "!!". The chooser lists the first field and the
        // info view gets the last one, so "Roof!!checked!!Tiles replaced" gives "Roof" and "Tiles
        // replaced".
        UserSignature u = start("Gate!!Left open;;Roof!!checked!!Tiles replaced");
        AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Roof", pick.getListView().getAdapter().getItem(1));
        shadowOf(pick).clickOnItem(1);
        TextView info = (TextView) u.findViewById(R.id.userSignInfo);
        assertEquals("Tiles replaced", info.getText().toString());
        // A long click wraps an ACTION_SEND carrying the info text in a chooser intent.
        info.performLongClick();
        Intent chooser = shadowOf(u).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Tiles replaced", send.getStringExtra(Intent.EXTRA_TEXT));

        UserSignature cancelled = start(null);
        // AlertDialog button listeners are dispatched through a Handler message, so the looper
        // must idle before the finish shows.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cancelled.isFinishing());

        // Clearing the recorded dialogs lets the null check prove a single entry skips the
        // chooser, instead of finding the earlier one.
        ShadowAlertDialog.reset();
        UserSignature single = start("Only!!Seen by the client");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Seen by the client", ((TextView) single.findViewById(R.id.userSignInfo)).getText().toString());
    }

    @Test
    public void resetClearsThePadAndBackAsksToSaveOnlyAfterAStroke() {
        // A single entry means no chooser sits in front of the pad.
        UserSignature u = start("One!!info");
        View pad = u.findViewById(R.id.ChoosenImageView);
        DrawImageTest.drag(pad, 20, 100, 300, 100);
        back(u);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(u.getString(R.string.signature_save_msg), shadowOf(ask).getMessage().toString());
        ask.dismiss();

        // ChoosePictureButton acts as reset and asks for confirmation; the positive click, again
        // dispatched through a Handler message, needs the looper to idle.
        u.findViewById(R.id.ChoosePictureButton).performClick();
        AlertDialog reset = ShadowAlertDialog.getLatestAlertDialog();
        reset.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap pad2 = ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) pad).getDrawable()).getBitmap();
        // The point the stroke crossed is white again, so reset repaints the pad bitmap itself.
        assertEquals(Color.WHITE, pad2.getPixel(100, 100));
        // After the reset, back finishes at once: the latest dialog is still the reset one and no
        // JPEG was written.
        back(u);
        assertTrue(u.isFinishing());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == reset);
        assertEquals(0, new File(StoragePaths.getUserFolderPath(u)).list((d, n) -> n.endsWith(".jpg")).length);
    }

    @Test
    public void audioCommentGoesToTheRecorderAppOrElseToAudioRecAndNeedsAMicrophone() {
        UserSignature u = start("One!!info");
        View audio = u.findViewById(R.id.SignAudioRec);
        // Without the microphone feature, the click only shows a toast and starts nothing.
        audio.performClick();
        assertEquals(u.getString(R.string.main_no_mic), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(u).getNextStartedActivity());

        shadowOf(u.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        audio.performClick();
        Intent vrec = shadowOf(u).getNextStartedActivity();
        assertEquals("com.dalriren.vrec", vrec.getAction());
        String mp3 = vrec.getStringExtra("Path");
        // The recording is named like the signature image with .mp3 and sits in the user folder.
        // nameShown is the file name with spaces turned into slashes.
        assertTrue(mp3.startsWith(StoragePaths.getUserFolderPath(u) + "default default default signature_"));
        assertTrue(mp3.endsWith(".mp3"));
        assertTrue(vrec.getBooleanExtra("AutoRec", false) && vrec.getBooleanExtra("QuitAtStop", false));
        assertEquals(44100, vrec.getIntExtra("sampleRate", 0));
        assertEquals(new File(mp3).getName().replace(" ", "/"), vrec.getStringExtra("nameShown"));

        // With activity checks on, Robolectric throws for intents no activity resolves, which
        // sends the code to its fallback: AudioRec with an .m4a path and the same flags.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);   // no recorder app installed
        audio.performClick();
        Intent rec = shadowOf(u).getNextStartedActivity();
        assertEquals(AudioRec.class.getName(), rec.getComponent().getClassName());
        assertEquals(mp3.replace(".mp3", ".m4a"), rec.getStringExtra("Path"));
        assertTrue(rec.getBooleanExtra("AutoRec", false) && rec.getBooleanExtra("QuitAtStop", false));
    }
}
