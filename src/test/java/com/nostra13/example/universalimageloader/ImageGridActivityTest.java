/*
 * Runs the image grid over files written to the user folder. It checks the row order, the three
 * folder labels parsed from each name, thumbnails loaded through the image loader, opening the
 * pager, selection with move, delete and share, and the exits taken when the folder is empty or
 * another source is chosen. startGrid() answers the source dialog with the local choice and waits
 * for the rows, so every test that needs the grid calls it first. row() reaches a position's
 * ViewHolder through the view tag.
 */
package com.nostra13.example.universalimageloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListAdapter;

import com.dalriren.cosmos_sync.CosmosTestRunner;
import com.dalriren.cosmos_sync.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(CosmosTestRunner.class)
public class ImageGridActivityTest extends GalleryTestBase {

	private ImageGridActivity grid;

	private ImageGridActivity startGrid(int rows) {
		grid = Robolectric.setupActivity(ImageGridActivity.class);
		AlertDialog source = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(grid.getString(R.string.gridview_askSource), shadowOf(source).getTitle());
		// The neutral button keeps the grid on the user folder; the other two buttons close it, as
		// the source test shows.
		click(DialogInterface.BUTTON_NEUTRAL);
		// Rows are filled by background loading, so the count is polled.
		await(() -> view().getChildCount() == rows);
		return grid;
	}

	private GridView view() {
		return (GridView) grid.findViewById(R.id.gridview);
	}

	private ImageGridActivity.ViewHolder row(int position) {
		return (ImageGridActivity.ViewHolder) view().getChildAt(position).getTag();
	}

	private void confirm() {
		click(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void gridShowsNewestFirstWithThumbnailsLabelsAndOpensThePager() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_site", "home")
				.putString("ignoreExtension", "pdf").commit();
		File jpg = file("S1 M1 N1 a.jpg", jpeg(), 1000);
		File video = file("S2 M2 N2 video_1.mp4", new byte[10], 2000);
		File spike = new File(folder, "S3 M3 N3 b.spike");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(spike))) {
			zip.putNextEntry(new ZipEntry("b thumb.jpg"));
			zip.write(jpeg());
		}
		spike.setLastModified(3000 * 1000L);
		File txt = file("M4 N4 c.txt", "note".getBytes(), 4000);
		file("S5 M5 N5 d.pdf", new byte[10], 5000);

		startGrid(4);
		assertFalse(grid.isFinishing());
		// Rows run from newest to oldest: c.txt at 4000 s down to a.jpg at 1000 s. The name of
		// c.txt has no site part, so its first label falls back to the pref_site value home.
		String[][] labels = {{"home", "M4", "N4"}, {"S3", "M3", "N3"}, {"S2", "M2", "N2"}, {"S1", "M1", "N1"}};
		for (int i = 0; i < 4; i++)
			assertArrayEquals(labels[i], new String[] {row(i).mainFolder.getText().toString(),
					row(i).folder.getText().toString(), row(i).subFolder.getText().toString()});
		// the photo and the zip's thumbnail (with its overlay, saved in the cache) come through UIL
		await(() -> inMemoryCache("file://" + jpg.getAbsolutePath()));
		await(() -> grid.thumbnailPaths[1] != null && inMemoryCache(grid.thumbnailPaths[1]));
		// The spike file's thumbnail is the JPEG entry inside the zip, written to the external
		// cache under a csrvthumb name and loaded from there.
		assertTrue(grid.thumbnailPaths[1].startsWith("file://" + grid.getExternalCacheDir() + "/csrvthumb"));

		row(3).thumbnail.performClick();
		ShadowActivity.IntentForResult opened = shadowOf(grid).getNextStartedActivityForResult();
		// 22 is the request code the grid uses for the pager. The extras carry every row's file
		// URI in grid order, plus the tapped row's index.
		assertEquals(22, opened.requestCode);
		assertEquals(ImagePagerActivity.class.getName(), opened.intent.getComponent().getClassName());
		assertArrayEquals(new String[] {"file://" + txt, "file://" + spike, "file://" + video, "file://" + jpg},
				opened.intent.getStringArrayExtra(IMAGES));
		assertEquals(3, opened.intent.getIntExtra(POSITION, 0));
	}

	@Test
	public void namesOfFewerPartsAndAThreePartVideo() throws Exception {
		file("a.txt", new byte[1], 3);
		file("N b.jpg", jpeg(), 2);
		file("M N video_1.mp4", new byte[10], 1);
		// Newest first gives a.txt, then N b.jpg, then the video. Labels fill from the subfolder
		// side, so names with fewer parts leave the leading labels empty.
		startGrid(3);
		assertEquals("", row(0).folder.getText().toString());
		assertEquals("", row(1).mainFolder.getText().toString());
		assertEquals("N", row(2).subFolder.getText().toString());
	}

	/** A zip's thumbnail is made on a thread, which here waits at the zip's read (a named pipe) until the test writes it. */
	@Test
	public void thumbnailsEndOnTheirOwnRowAndFill() throws Exception {
		file("S M N a.txt", new byte[1], 4);
		startGrid(1);
		File jpg = file("S M N c.jpg", jpeg(), 3), pipe = new File(folder, "S M N b.spike");
		// mkfifo must exist on the host. Opening the pipe for reading blocks the thumbnail thread
		// until a writer appears.
		assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
		// 2000 ms places the pipe after c.jpg at 3000 ms and a.txt at 4000 ms, matching the order
		// noted below.
		pipe.setLastModified(2000);
		grid.populateGrid(); // a.txt, c.jpg, b.spike
		String[] thumbs = grid.thumbnailPaths;
		ListAdapter adapter = view().getAdapter();
		// one row view shows c.jpg, then b.spike, then a.txt: the loads of the first two must not end on it
		View reused = adapter.getView(1, null, view());
		adapter.getView(2, reused, view());
		// Opening a named pipe for writing blocks until a reader has it open, so this also waits
		// for the thumbnail thread started for b.spike.
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(pipe));
		// The same row view now shows a.txt. Its drawable is kept so the test can check later that
		// no pending load replaced it.
		Drawable icon = ((ImageGridActivity.ViewHolder) adapter.getView(0, reused, view()).getTag()).thumbnail.getDrawable();
		pipe.setLastModified(5000 * 1000L);
		// The new order gives a new thumbnailPaths array, while thumbs keeps the old one, in which
		// b.spike sat at index 2.
		grid.populateGrid(); // b.spike, a.txt, c.jpg
		zip.putNextEntry(new ZipEntry("thumb.jpg"));
		zip.write(jpeg());
		zip.closeEntry();
		try {
			zip.close();
		} catch (IOException readerDone) { // the thread may close the pipe as soon as it has the entry
		}
		pipe.delete();
		// The zip's thumbnail path may land in either array, so both are accepted while waiting;
		// c.jpg being cached shows that its load has ended too.
		await(() -> (thumbs[2] != null || grid.thumbnailPaths[2] != null) && inMemoryCache("file://" + jpg));
		Thread.sleep(200); // UIL posts its display just after caching
		idle();
		// Neither the c.jpg load nor the b.spike thumbnail changed the reused row, which still
		// shows a.txt's icon.
		assertTrue(icon == ((ImageGridActivity.ViewHolder) reused.getTag()).thumbnail.getDrawable());
		// The thumbnail path went into the array that asked for it, at the old index, and the slot
		// that now holds c.jpg stays empty.
		assertTrue(thumbs[2] != null && grid.thumbnailPaths[2] == null);
	}

	@Test
	public void sourceChoiceAndEmptyFolderGoOnline() throws Exception {
		ImageGridActivity empty = Robolectric.setupActivity(ImageGridActivity.class);
		// With no files, the grid finishes at once and starts the next screen with position -999.
		assertTrue(empty.isFinishing());
		assertEquals(-999, shadowOf(empty).getNextStartedActivity()
				.getIntExtra(POSITION, 0));

		file("S M N a.txt", new byte[1], 1);
		// Both other source buttons close the grid and start another screen; only the positive one
		// is checked for the -999 position.
		for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
			ImageGridActivity chooser = Robolectric.setupActivity(ImageGridActivity.class);
			click(button);
			assertTrue(chooser.isFinishing());
			Intent next = shadowOf(chooser).getNextStartedActivity();
			if (button == DialogInterface.BUTTON_POSITIVE)
				assertEquals(-999, next.getIntExtra(POSITION, 0));
		}
	}

	@Test
	public void selectDeleteAndMove() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_site", "P")
				.putString("current_folder", "F").putString("sub_folder", "G").commit();
		file("S M N a.jpg", jpeg(), 3);
		File b = file("S M N b.jpg", jpeg(), 2);
		File c = file("S M N c.txt", new byte[1], 1);
		startGrid(3);

		button(grid, R.string.gal_delete).performClick();
		// With nothing checked, delete and move only show a toast asking the user to select files.
		assertEquals(grid.getString(R.string.gridview_fordeleting), ShadowToast.getTextOfLatestToast());
		button(grid, R.string.gal_move).performClick();
		assertEquals(grid.getString(R.string.gridview_formoving), ShadowToast.getTextOfLatestToast());

		// By time the rows are a.jpg, b.jpg, c.txt, so row 1 is b.jpg.
		row(1).checkBox.performClick();
		button(grid, R.string.gal_move).performClick();
		// The message is built from the count, the current folder F and the subfolder G.
		assertEquals(grid.getString(R.string.gridview_suremoving) + 1 + grid.getString(R.string.gridview_suremovingP1) + "F"
				+ grid.getString(R.string.gridview_suremovingP2) + "G?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		confirm();
		assertFalse(b.exists());
		// Moving renames the file within the user folder, replacing its three leading name parts
		// with the stored site, folder and subfolder.
		assertTrue(new File(folder, "P F G b.jpg").exists());
		assertEquals(1 + grid.getString(R.string.gridview_filesmoved), ShadowToast.getTextOfLatestToast());

		// After the move the grid still holds three files, so row 2 is still c.txt.
		row(2).checkBox.performClick();
		button(grid, R.string.gal_delete).performClick();
		confirm();
		assertFalse(c.exists());
		assertEquals(1 + grid.getString(R.string.gridview_filesdeleted), ShadowToast.getTextOfLatestToast());
		await(() -> view().getChildCount() == 2);
		assertFalse(grid.isFinishing());

		ImageButton all = (ImageButton) button(grid, R.string.gal_select_all);
		all.performClick();
		// The select-all button switches to its select_all2 image and checks every row.
		assertEquals(R.drawable.select_all2, shadowOf(all.getDrawable()).getCreatedFromResId());
		await(() -> row(0).checkBox.isChecked() && row(1).checkBox.isChecked());
		button(grid, R.string.gal_delete).performClick();
		confirm();
		assertEquals(0, folder.list().length);
		// Deleting the last files empties the folder and closes the grid.
		assertTrue(grid.isFinishing());
	}

	@Test
	public void shareGoesThroughTheFileProvider() throws Exception {
		File a = file("S M N a.jpg", jpeg(), 3);
		file("S M N b.jpg", jpeg(), 2);
		file("S M N c.txt", new byte[1], 1);
		startGrid(3);
		button(grid, R.string.sharevia).performClick();
		// With nothing checked, share shows the same toast as move.
		assertEquals(grid.getString(R.string.gridview_formoving), ShadowToast.getTextOfLatestToast());

		row(0).checkBox.performClick();
		button(grid, R.string.sharevia).performClick();
		// The started intent wraps the send intent in EXTRA_INTENT.
		Intent send = shadowOf(grid).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", uri.getScheme());
		// The file goes out through the app's FileProvider authority as a content URI, and reading
		// it yields the file's full length.
		assertEquals("com.dalriren.cosmos_sync.cosmossync.provider", uri.getAuthority());
		try (InputStream in = app.getContentResolver().openInputStream(uri)) {
			assertEquals(a.length(), in.readAllBytes().length);
		}

		row(1).checkBox.performClick();
		button(grid, R.string.sharevia).performClick();
		send = shadowOf(grid).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		// Two JPEGs still share the image/jpeg type.
		assertEquals("image/jpeg", send.getType());
		ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, uris.size());
		assertEquals("content", uris.get(1).getScheme());

		row(2).checkBox.performClick();
		button(grid, R.string.sharevia).performClick();
		send = shadowOf(grid).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("*/*", send.getType());
	}
}
