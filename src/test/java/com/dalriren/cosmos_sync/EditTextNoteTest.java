/*
 * Drives the editText activity through Robolectric with native graphics: each test opens it with a
 * "Path" extra, types into the NoteBook view, presses save and reads the written file back. The
 * "0" path creates a new timestamped note in the user folder. An absolute path to a .txt reopens
 * that file and saves over it in place. A photo path reads and writes a .txt of the same base name
 * beside the photo.
 */
package com.dalriren.cosmos_sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.widget.TextView;

import com.dalriren.cosmos_sync.draw.NoteBook;
import com.dalriren.cosmos_sync.util.StoragePaths;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(CosmosTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditTextNoteTest {

    /**
     * setup() runs the activity through create, start and resume, so its views are laid out and
     * findViewById works on the returned instance.
     */
    static editText open(String path) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), editText.class).putExtra("Path", path);
        return Robolectric.buildActivity(editText.class, i).setup().get();
    }

    /**
     * Decodes the whole file as UTF-8, so the en dash and "é" in the note compare exactly with
     * what was typed.
     */
    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void newNoteIsWrittenToTheUserFolderAndReadBackOnRuledPaper() throws Exception {
        editText note = open("0");   // as the grids start it
        assertEquals("default/default/default", ((TextView) note.findViewById(R.id.folder_textNote)).getText().toString());
        NoteBook paper = (NoteBook) note.findViewById(R.id.noteText);
        paper.setText("Pump checked\nValve 3 leaks – été");
        note.findViewById(R.id.btnSaveNote).performClick();
        assertTrue(note.isFinishing());
        // The name is the folder label with its slashes turned into spaces, then "text_" and a
        // year-month-day_hour.minute.second stamp with ".txt"; exactly one match proves a single
        // file was written.
        File[] saved = new File(StoragePaths.getUserFolderPath(note)).listFiles((d, n) -> n.matches(
                "default default default text_\\d{4}-\\d\\d-\\d\\d_\\d\\d\\.\\d\\d\\.\\d\\d\\.txt"));
        assertEquals(1, saved.length);
        assertEquals(note.getString(R.string.file_saved) + saved[0].getName(), ShadowToast.getTextOfLatestToast());
        assertEquals("Pump checked\nValve 3 leaks – été", read(saved[0]));

        editText again = open(saved[0].getAbsolutePath());   // the pager's tap on a .txt page
        paper = (NoteBook) again.findViewById(R.id.noteText);
        assertEquals("Pump checked\nValve 3 leaks – été", paper.getText().toString());
        // The header reverses the naming: the file's spaces come back as slashes after the "file"
        // string.
        assertEquals(again.getString(R.string.file) + saved[0].getName().replace(" ", "/"),
                ((TextView) again.findViewById(R.id.folder_textNote)).getText().toString());
        // a rule under each of the two lines, in the ruling colour, under the text
        Bitmap page = Bitmap.createBitmap(paper.getWidth(), paper.getHeight(), Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        paper.draw(new Canvas(page));
        Rect line = new Rect();
        for (int i = 0; i < 2; i++) {
            // getLineBounds returns line i's baseline, so one pixel below it is where the rule is
            // drawn; the sample sits 10 px in from the right edge. White fails the test through
            // its red of 255, and dark text fails through its low blue.
            int rule = paper.getLineBounds(i, line) + 1;
            int c = page.getPixel(paper.getWidth() - 10, rule);
            assertTrue(Color.blue(c) > 200 && Color.red(c) < 200);
        }
        // The save writes over saved[0] instead of making a new timestamped file, which is why the
        // old array is read again.
        paper.setText(paper.getText() + "\nfixed");
        again.findViewById(R.id.btnSaveNote).performClick();
        assertEquals("Pump checked\nValve 3 leaks – été\nfixed", read(saved[0]));
    }

    @Test
    public void aPhotoGetsItsCompanionNote() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File photo = new File(dir, "site f sub photo_1.jpg");
        // An empty file is enough here, because only the photo's path is used, never its content.
        new FileOutputStream(photo).close();
        editText note = open(photo.getAbsolutePath());   // Camphoto's and the pager's text button
        ((TextView) note.findViewById(R.id.noteText)).setText("crack on the left");
        note.findViewById(R.id.btnSaveNote).performClick();
        // The companion keeps the photo's directory and base name with the extension swapped,
        // spaces included.
        File companion = new File(dir, "site f sub photo_1.txt");
        assertEquals("crack on the left", read(companion));
        assertEquals("crack on the left",
                ((TextView) open(photo.getAbsolutePath()).findViewById(R.id.noteText)).getText().toString());
    }
}
