/*
 * Acts as the launcher and the activity manager for one launch. It resolves the launcher entry,
 * then keeps replacing the current activity with the one it queued for as long as the current one
 * is finishing. Once a screen stays, the orientation it requested is applied and pending
 * main-looper work is drained. Only then is the decor view drawn into a bitmap, so the image and
 * the class assertions describe the fully laid-out final screen. Native graphics mode is what
 * makes the drawn pixels real rather than blank.
 */
package com.dalriren.cosmos_sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.dalriren.cosmos_sync.wizard.wizard1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The README's start command: what a fresh install shows when the launcher icon is tapped. The host's part is
 * played here: the MAIN/LAUNCHER activity of the manifest is resolved through the PackageManager and started,
 * every activity the app then starts is started in turn while the one before it finishes, the screen asked for
 * landscape gets a landscape display, and the screen that stays is drawn into target/start.png.
 */
@RunWith(CosmosTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void freshInstallShowsTheWizard() throws Exception {
        // setPackage restricts the query to this app's own activities, so only its manifest's
        // launcher filter can match.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0);
        // Exactly one launcher entry is expected; zero would mean no launcher filter, and two
        // would leave the launch ambiguous.
        assertEquals(1, found.size());
        // The resolved component is written back into the same intent together with the flags a
        // launcher adds, so the first activity receives a launcher-shaped intent with an explicit
        // component.
        launch.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        ActivityController<? extends Activity> screen = start(launch);
        Intent next;
        // The && short-circuits, so getNextStartedActivity, which consumes the queued intent, is
        // only read from a finishing screen; a screen that finishes without starting anything ends
        // the loop and is the one checked.
        while (screen.get().isFinishing()
                && (next = shadowOf(screen.get()).getNextStartedActivity()) != null) {
            // The finishing screen is taken through its remaining lifecycle before its successor
            // is built, in the order the host would use.
            screen.pause().stop().destroy();
            screen = start(next);
        }
        if (screen.get().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            // "+land" adds landscape to the current qualifiers, and configurationChange() is what
            // makes the live activity see it; visible() re-attaches its window for drawing.
            RuntimeEnvironment.setQualifiers("+land");
            screen.configurationChange().visible();
        }
        // Drains messages posted during setup or the rotation, so layout and any posted view
        // updates are done before drawing.
        shadowOf(Looper.getMainLooper()).idle();

        View decor = screen.get().getWindow().getDecorView();
        // The size comes from the last layout pass; a decor view that was never laid out would
        // give a zero width or height, and createBitmap throws on those.
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        // The path is relative to the working directory, so the target folder must already exist
        // there or FileOutputStream throws.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String shown = screen.get().getClass().getName();
        System.out.println("Start screen: " + shown + " (" + shot.getWidth() + "x" + shot.getHeight() + ", "
                + png.getAbsolutePath() + ")");

        assertEquals(wizard1.class.getName(), shown);
        assertTrue(screen.get().findViewById(R.id.next1).isShown());
    }

    /**
     * Loads the component's class by name, so every intent handled here must carry an explicit
     * component; asSubclass fails with ClassCastException if the class is not an Activity, and
     * setup() runs create through resume and makes the window visible.
     */
    private static ActivityController<? extends Activity> start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup();
    }
}
