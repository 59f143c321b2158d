/*
 * Drives DrawImage with synthetic touches and clicks on a white 400×300 JPEG under native
 * graphics. It then reads pixels from the ImageView's bitmap or from the saved file to check
 * strokes, shapes, colours and text. The helpers write the image, start the activity with the
 * image extra and an optional "Path", map view coordinates to bitmap pixels, and count red pixels
 * in a band of rows. The tests cover save naming and folders, undo and reload, the back-key
 * prompt, surviving a pause, a failed write, each drawing mode and the colour cycle, text
 * placement with shortcut words, and the out-of-memory retry started under a BitmapFactory shadow.
 */
package com.dalriren.cosmos_sync.draw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.dalriren.cosmos_sync.CosmosTestRunner;
import com.dalriren.cosmos_sync.R;
import com.dalriren.cosmos_sync.util.StoragePaths;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(CosmosTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawImageTest {

    /** The device's part: a white 400x300 JPEG, as a camera or a download leaves it. */
    static File jpeg(File dir, String name) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        FileOutputStream out = new FileOutputStream(f);
        // JPEG is lossy, which is why whiteness is later tested with a threshold rather than exact
        // equality.
        b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
        return f;
    }

    static File dir() {
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), "pics");
    }

    static DrawImage start(File image, String path) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), DrawImage.class);
        i.putExtra("com.nostra13.example.universalimageloader.IMAGES", image.getAbsolutePath());
        if (path != null) i.putExtra("Path", path);
        return Robolectric.buildActivity(DrawImage.class, i).setup().get();
    }

    static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // The event carries metaState 0; recycle returns it to the pool once the view has handled
        // it.
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * A single move means a freehand stroke is one straight segment from the down point to the up
     * point.
     */
    static void drag(View v, float x1, float y1, float x2, float y2) {
        touch(v, MotionEvent.ACTION_DOWN, x1, y1);
        touch(v, MotionEvent.ACTION_MOVE, x2, y2);
        touch(v, MotionEvent.ACTION_UP, x2, y2);
    }

    /** Colour of the drawing at a point given in view coordinates (the picture is fitted top-left). */
    static int px(DrawImage a, float x, float y) {
        ImageView iv = (ImageView) a.findViewById(R.id.ChoosenImageView);
        Bitmap b = ((BitmapDrawable) iv.getDrawable()).getBitmap();
        // The larger ratio is the one a picture fitted inside the view uses; e.g. a 400×300 bitmap
        // in a 200×300 view gives max(2, 1) = 2, so view point (80, 50) reads pixel (160, 100).
        float s = Math.max(b.getWidth() / (float) iv.getWidth(), b.getHeight() / (float) iv.getHeight());
        return b.getPixel((int) (x * s), (int) (y * s));
    }

    static boolean isWhite(int c) {
        // The 200 threshold tolerates JPEG artefacts around pure white.
        return Color.red(c) > 200 && Color.green(c) > 200 && Color.blue(c) > 200;
    }

    /** A finger held on the view past the long-press time, then lifted. */
    static void hold(View v) {
        touch(v, MotionEvent.ACTION_DOWN, 1, 1);
        // Advancing the paused clock by a second runs the long-press callback before the finger is
        // lifted.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        touch(v, MotionEvent.ACTION_UP, 1, 1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static void click(AlertDialog d, int which) {
        // Idles so that work posted by the button handler has run before the test checks the
        // result.
        d.getButton(which).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void strokeDrawnInGreenWithAThickBarIsSavedBesideThePhoto() throws Exception {
        File photo = jpeg(dir(), "photo.jpg");
        DrawImage a = start(photo, null);
        a.findViewById(R.id.chooseMode).performClick();   // double arrow -> freehand
        a.findViewById(R.id.ColorCircle).performClick();  // red -> green
        View bar = a.findViewById(R.id.thickness);
        View preview = a.findViewById(R.id.PreviewImageView);
        // Touching the bar shows the size preview; moving to the bar's top is expected to set
        // thickness 14, and release hides the preview again.
        touch(bar, MotionEvent.ACTION_DOWN, 5, bar.getHeight() / 2f);
        assertEquals(View.VISIBLE, preview.getVisibility());
        touch(bar, MotionEvent.ACTION_MOVE, 5, 0);
        touch(bar, MotionEvent.ACTION_UP, 5, 0);
        assertEquals(View.INVISIBLE, preview.getVisibility());

        drag(a.findViewById(R.id.ChoosenImageView), 20, 50, 150, 50);
        a.findViewById(R.id.SavePictureButton).performClick();

        // The copy is saved beside the original as "<base>_annotated.jpg".
        File out = new File(dir(), "photo_annotated.jpg");
        assertTrue(out.exists());
        assertTrue(a.isFinishing());
        assertEquals(a.getString(R.string.draw_saved), ShadowToast.getTextOfLatestToast());
        Bitmap saved = BitmapFactory.decodeFile(out.getAbsolutePath());
        assertEquals(400, saved.getWidth());
        // The saved file keeps the full 400-pixel width, so view coordinates scale by 400 over the
        // view's width.
        float s = 400f / a.findViewById(R.id.ChoosenImageView).getWidth();
        int onLine = saved.getPixel((int) (80 * s), (int) (50 * s));
        // 9 view pixels off the line: inside a 22 px stroke (thickness 14), outside the default 15 px one
        int edge = saved.getPixel((int) (80 * s), (int) (59 * s));
        for (int c : new int[] {onLine, edge})
            assertTrue(Color.green(c) > 200 && Color.red(c) < 80 && Color.blue(c) < 80);
        // A point 70 view pixels below the line must have stayed white.
        assertTrue(isWhite(saved.getPixel((int) (80 * s), (int) (120 * s))));
        SharedPreferences p = a.getSharedPreferences("drawModule", 0);
        // The choices are kept in the "drawModule" preferences: colour index 1 (green), mode 1
        // (freehand) and thickness 14.
        assertEquals(1, p.getInt("color", 0));
        assertEquals(1, p.getInt("mode", 0));
        assertEquals(14, p.getInt("thick", 0));
    }

    @Test
    public void copiesAreNumberedAnAnnotatedFileIsOverwrittenAndOnlineOnesGoToTheUserFolder() throws Exception {
        // A .png name with JPEG content; the saved copies are still named .jpg.
        File photo = jpeg(new File(dir(), "n"), "pic.png");
        start(photo, null).findViewById(R.id.SavePictureButton).performClick();
        start(photo, null).findViewById(R.id.SavePictureButton).performClick();
        start(photo, null).findViewById(R.id.SavePictureButton).performClick();
        String[] names = photo.getParentFile().list();
        Arrays.sort(names);
        // The first save takes _annotated.jpg, and later saves of the same original are numbered
        // from _00.
        assertEquals(Arrays.asList("pic.png", "pic_annotated.jpg", "pic_annotated_00.jpg", "pic_annotated_01.jpg"),
                Arrays.asList(names));
        // Saving an already annotated file overwrites it instead of adding a new copy, so the
        // count stays at 4.
        start(new File(photo.getParentFile(), "pic_annotated_00.jpg"), null)
                .findViewById(R.id.SavePictureButton).performClick();
        assertEquals(4, photo.getParentFile().list().length);

        // the pager's annotate of a downloaded file: the copy is named for the upload
        File download = jpeg(new File(dir(), "dl"), "report.jpg");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("16bitDraw", true).commit();   // as left by a retry after running out of memory
        DrawImage a = start(download, "Yard North 2024");
        ImageView iv = (ImageView) a.findViewById(R.id.ChoosenImageView);
        // 16bitDraw makes the picture load as RGB_565.
        assertEquals(Bitmap.Config.RGB_565, ((BitmapDrawable) iv.getDrawable()).getBitmap().getConfig());
        a.findViewById(R.id.SavePictureButton).performClick();
        String user = StoragePaths.getUserFolderPath(RuntimeEnvironment.getApplication());
        // With a "Path" extra the copy goes to the user folder as "<Path> <base>_annotated.jpg",
        // and nothing is added beside the download.
        assertTrue(new File(user + "Yard North 2024 report_annotated.jpg").exists());
        assertEquals(1, download.getParentFile().list().length);
    }

    @Test
    public void undoRestoresTheLastStrokeThenOffersToReloadAndBackAsksBeforeDiscarding() throws Exception {
        File photo = jpeg(dir(), "undo.jpg");
        DrawImage a = start(photo, null);
        View image = a.findViewById(R.id.ChoosenImageView);
        // The ChoosePictureButton is used as undo here.
        View undo = a.findViewById(R.id.ChoosePictureButton);
        a.findViewById(R.id.chooseMode).performClick();
        drag(image, 20, 50, 150, 50);
        drag(image, 20, 150, 150, 150);
        // Freehand draws in red until the colour is changed.
        assertEquals(Color.RED, px(a, 80, 150));
        // Undo removes only the latest stroke.
        undo.performClick();
        assertTrue(isWhite(px(a, 80, 150)));
        assertFalse(isWhite(px(a, 80, 50)));
        // The first undo asks nothing.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        undo.performClick();   // one level only: now the original can be reloaded
        AlertDialog reload = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.draw_reset_msg), shadowOf(reload).getMessage().toString());
        // Confirming the reload brings back the original, so the first stroke is gone as well.
        click(reload, DialogInterface.BUTTON_POSITIVE);
        assertTrue(isWhite(px(a, 80, 50)));

        drag(image, 20, 50, 150, 50);
        // Back with unsaved strokes asks before leaving; the negative answer finishes without
        // writing any file.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.draw_save_msg), shadowOf(ask).getMessage().toString());
        click(ask, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(a.isFinishing());
        assertFalse(new File(dir(), "undo_annotated.jpg").exists());
    }

    @Test
    public void aPauseKeepsTheStrokesAndASaveThatCannotWriteKeepsThemOpen() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("ext_storage", true).putString("ext_storage_path", "/no/card").commit();   // card removed
        Intent i = new Intent(RuntimeEnvironment.getApplication(), DrawImage.class);
        i.putExtra("com.nostra13.example.universalimageloader.IMAGES", jpeg(dir(), "kept.jpg").getAbsolutePath());
        i.putExtra("Path", "Yard North 2024");
        ActivityController<DrawImage> c = Robolectric.buildActivity(DrawImage.class, i).setup();
        DrawImage a = c.get();
        a.findViewById(R.id.chooseMode).performClick();
        drag(a.findViewById(R.id.ChoosenImageView), 20, 50, 150, 50);
        c.pause().resume();   // a system dialog came and went
        // The strokes survive the pause.
        assertEquals(Color.RED, px(a, 80, 50));
        a.findViewById(R.id.SavePictureButton).performClick();
        // A failed write keeps the activity open, shows the exception text in a toast and leaves
        // the drawing untouched.
        assertFalse(a.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("java.io.FileNotFoundException"));
        assertEquals(Color.RED, px(a, 80, 50));
    }

    @Test
    public void eachModeDrawsItsShapeAndTheArrowsWithTextAskForIt() throws Exception {
        DrawImage a = start(jpeg(dir(), "modes.jpg"), null);
        View image = a.findViewById(R.id.ChoosenImageView);
        View mode = a.findViewById(R.id.chooseMode);
        // Clicks on the mode button go freehand, circle, arrow, arrow with text, double arrow with
        // text, then back to freehand.
        mode.performClick();
        mode.performClick();                       // circle
        // The circle is centred on the down point with the drag length as radius: from (60, 40) to
        // (85, 40) gives radius 25, so its rim passes through (60, 15).
        drag(image, 60, 40, 85, 40);
        assertEquals(Color.RED, px(a, 60, 15));     // on the rim
        assertTrue(isWhite(px(a, 60, 40)));         // hollow
        mode.performClick();                       // arrow
        drag(image, 20, 80, 200, 80);
        assertEquals(Color.RED, px(a, 100, 80));    // shaft
        // The head's wings sit at the end of the shaft, 15 pixels back and 12 below; the start has
        // none.
        assertEquals(Color.RED, px(a, 185, 92));    // one wing of the head at the end
        assertTrue(isWhite(px(a, 35, 92)));         // no head at the start
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        mode.performClick();                       // arrow with text: asks for the words
        drag(image, 20, 130, 200, 130);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ask.findViewById(R.id.arrowtextarea)).setText("Dent");
        // Red pixels are counted over the whole picture before the words are confirmed.
        int before = red(a, 0, 300);
        click(ask, DialogInterface.BUTTON_POSITIVE);
        assertTrue(red(a, 0, 300) > before + 100);  // "Dent" written along the shaft
        mode.performClick();                       // double arrow with text
        drag(image, 20, 175, 200, 175);
        assertEquals(Color.RED, px(a, 35, 187));    // a head at the start too
        // The double arrow opens its own words dialog, which is dismissed without text.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != ask);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        mode.performClick();                       // freehand again, one stroke a colour
        View colour = a.findViewById(R.id.ColorCircle);
        // After the red default, each click advances the colour one step; five clicks come back to
        // red, and each stroke gets its own row so they never overlap.
        int[] cycle = {Color.GREEN, Color.BLUE, Color.YELLOW, Color.MAGENTA, Color.RED};
        for (int i = 0; i < cycle.length; i++) {
            colour.performClick();
            drag(image, 235, 20 + 20 * i, 260, 20 + 20 * i);
            assertEquals(cycle[i], px(a, 250, 20 + 20 * i));
        }
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land")
    public void textGoesAtTheBottomOrTopAndShortcutWordsFillIt() throws Exception {
        DrawImage a = start(jpeg(dir(), "text.jpg"), null);
        a.findViewById(R.id.ButtonText).performClick();
        AlertDialog text = ShadowAlertDialog.getLatestAlertDialog();
        text.findViewById(R.id.shortcutarrowtext).performClick();
        AlertDialog words = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 of the list comes from the default shortcut words, and choosing it also stores
        // those defaults in drawShortcutWords.
        assertEquals("Scratch", words.getListView().getAdapter().getItem(1));
        shadowOf(words).clickOnItem(1);
        assertEquals("Scratch", ((EditText) text.findViewById(R.id.arrowtextarea)).getText().toString());
        assertEquals(a.getString(R.string.drawShortcutWords),
                PreferenceManager.getDefaultSharedPreferences(a).getString("drawShortcutWords", ""));
        click(text, DialogInterface.BUTTON_POSITIVE);
        // The positive button is expected to place the text low in the picture: red pixels in rows
        // 200 to 300 and none in 0 to 120.
        assertTrue(red(a, 200, 300) > 0 && red(a, 0, 120) == 0);

        // Shortcut words are separated by ";".
        PreferenceManager.getDefaultSharedPreferences(a).edit().putString("drawShortcutWords", "Crack;Leak").commit();
        a = start(jpeg(dir(), "text2.jpg"), null);
        hold(a.findViewById(R.id.ButtonText));   // released after the words show: no text dialog over them
        // The long press opens the words list directly, and choosing a word then opens the text
        // dialog already filled in.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        text = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Leak", ((EditText) text.findViewById(R.id.arrowtextarea)).getText().toString());
        // The neutral button is expected to place the text at the top: red in rows 0 to 100 and
        // none in 170 to 300.
        click(text, DialogInterface.BUTTON_NEUTRAL);
        assertTrue(red(a, 0, 100) > 0 && red(a, 170, 300) == 0);
    }

    /** Red pixels of the drawing between two picture rows. */
    static int red(DrawImage a, int fromRow, int toRow) {
        ImageView iv = (ImageView) a.findViewById(R.id.ChoosenImageView);
        Bitmap b = ((BitmapDrawable) iv.getDrawable()).getBitmap();
        int n = 0;
        for (int y = fromRow; y < Math.min(toRow, b.getHeight()); y++)
            for (int x = 0; x < b.getWidth(); x++)
                if (b.getPixel(x, y) == Color.RED) n++;
        return n;
    }

    /** Stands in for a picture too big for the memory left: every decode runs out of memory. */
    @Implements(BitmapFactory.class)
    public static class NoMemoryBitmapFactory {
        /**
         * Every decodeFile call throws, whatever the file, so each load attempt fails.
         */
        @Implementation
        protected static Bitmap decodeFile(String pathName, BitmapFactory.Options opts) {
            throw new OutOfMemoryError("no memory for " + pathName);
        }
    }

    @Test
    @Config(shadows = NoMemoryBitmapFactory.class)
    public void outOfMemoryRetriesSmallerIn16BitAndGivesUpUnder400() throws Exception {
        // No file is written, because decoding fails before the file could be read.
        File photo = new File(dir(), "huge.jpg");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), DrawImage.class);
        i.putExtra("com.nostra13.example.universalimageloader.IMAGES", photo.getAbsolutePath());
        i.putExtra("Path", "s f sub");
        // The failure is handled during onCreate, so create() alone is enough.
        DrawImage a = Robolectric.buildActivity(DrawImage.class, i).create().get();
        assertTrue(a.isFinishing());
        // The first failure is expected to switch to 16-bit, finish, and restart DrawImage with
        // height 1364 and the same image and Path extras.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("16bitDraw", false));
        Intent retry = shadowOf(a).getNextStartedActivity();
        assertEquals(DrawImage.class.getName(), retry.getComponent().getClassName());
        assertEquals(1364, retry.getIntExtra("height", 0));
        assertEquals(photo.getAbsolutePath(), retry.getStringExtra("com.nostra13.example.universalimageloader.IMAGES"));
        assertEquals("s f sub", retry.getStringExtra("Path"));

        // Starting from height 500, a further failure is expected to end without another retry and
        // show the error text in a toast.
        i.putExtra("height", 500);
        a = Robolectric.buildActivity(DrawImage.class, i).create().get();
        assertTrue(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("java.lang.OutOfMemoryError: no memory for " + photo.getAbsolutePath(),
                ShadowToast.getTextOfLatestToast());
    }
}
