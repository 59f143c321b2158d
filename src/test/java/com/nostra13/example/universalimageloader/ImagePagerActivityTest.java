package com.nostra13.example.universalimageloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.dalriren.cosmos_sync.AudioRec;
import com.dalriren.cosmos_sync.CosmosTestRunner;
import com.dalriren.cosmos_sync.R;
import com.dalriren.cosmos_sync.draw.DrawImage;
import com.dalriren.cosmos_sync.editText;
import com.dalriren.cosmos_sync.videoPlayer;
import com.dalriren.cosmos_sync.webview;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(CosmosTestRunner.class)
public class ImagePagerActivityTest extends GalleryTestBase {

	/**
	 * Set by open() and used by tapped(); a second open() in one test points it at the new
	 * activity.
	 */
	private ImagePagerActivity act;

	/** The pager as the grid opens it: file:// URIs of the files and the tapped position. */
	private ImagePagerActivity open(int position, File... files) {
		String[] uris = new String[files.length];
		for (int i = 0; i < files.length; i++)
			uris[i] = "file://" + files[i].getAbsolutePath();
		Intent intent = new Intent(app, ImagePagerActivity.class).putExtra(IMAGES, uris)
				.putExtra(POSITION, position);
		act = Robolectric.buildActivity(ImagePagerActivity.class, intent).setup().get();
		// Passes only when the pager holds a child for every file, not just the pages near the
		// current one, so page() can search them all: seven files mean seven children.
		await(() -> act.pager != null && act.pager.getChildCount() == files.length);
		return act;
	}

	/** The page showing the named file (pages are added in no set order). */
	static View page(ImagePagerActivity act, String name) {
		// Searches the attached pages by the end of their file label; the first match wins, and an
		// unmatched name fails the test with that name as the message.
		for (int i = 0; i < act.pager.getChildCount(); i++) {
			View page = act.pager.getChildAt(i);
			if (text(page, R.id.pager_fileName).endsWith(name))
				return page;
		}
		throw new AssertionError(name);
	}

	/** A single tap on the page's zoomable image, confirmed once the double-tap time has passed. */
	static void tap(View page) {
		View image = page.findViewById(R.id.image);
		long t = SystemClock.uptimeMillis();
		// A down and an up 10 ms apart make one tap. The gesture detector confirms a single tap
		// only after the double-tap timeout, so the main looper's clock moves 100 ms past it;
		// without that, the tap's handler would not have run yet.
		image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 100));
	}

	/**
	 * Removes the started intent from the shadow's queue; null when nothing was started.
	 */
	private Intent tapped(String name) {
		tap(page(act, name));
		return shadowOf(act).getNextStartedActivity();
	}

	private static void assertScreen(Intent next, Class<?> screen, String extra, String value) {
		// Compares only the target class and one string extra; other extras and flags go
		// unchecked.
		assertEquals(screen.getName(), next.getComponent().getClassName());
		assertEquals(value, next.getStringExtra(extra));
	}

	private static void assertViewer(Intent view, File file, String type) {
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(type, view.getType());
		assertEquals("content", view.getData().getScheme());
		assertEquals(file.getName(), new File(view.getData().getPath()).getName());
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
	}

	@Test
	public void pagerOpensAtTheTappedFileAndTapsOpenTheRightScreen() throws Exception {
		// "S F G a.jpg" carries main folder S, folder F and subfolder G before the file part,
		// which is how its page gets S, G and " - a.jpg".
		File jpg = file("S F G a.jpg", jpeg(), 7), video = file("S F G video_1.mp4", new byte[10], 6);
		File txt = file("S F G t.txt", new byte[1], 5), html = file("S F G h.html", new byte[1], 4);
		File pdf = file("S F G p.pdf", new byte[1], 3), mp3 = file("S F G m.mp3", new byte[1], 2);
		File doc = file("S F G d.doc", new byte[1], 1);
		// Position 1 is the video; the indicator counts from one, hence "2/7".
		open(1, jpg, video, txt, html, pdf, mp3, doc);
		assertEquals(1, act.pager.getCurrentItem());
		assertEquals("2/7", act.pageIndicator.getText().toString());
		View page = page(act, "a.jpg");
		assertEquals("S", text(page, R.id.pager_mainfolder));
		assertEquals("G", text(page, R.id.pager_subfolder));
		assertTrue(text(page, R.id.pager_fileName).endsWith(" - a.jpg"));
		await(() -> inMemoryCache("file://" + jpg.getAbsolutePath()));

		assertScreen(tapped("a.jpg"), DrawImage.class, IMAGES, jpg.getAbsolutePath());
		assertScreen(tapped("video_1.mp4"), videoPlayer.class, "Path", video.getAbsolutePath());
		assertScreen(tapped("t.txt"), editText.class, "Path", txt.getAbsolutePath());
		assertScreen(tapped("h.html"), webview.class, "Path", "file://" + html.getAbsolutePath());
		assertViewer(tapped("p.pdf"), pdf, "application/pdf");
		assertViewer(tapped("m.mp3"), mp3, "audio/mpeg");
		assertViewer(tapped("d.doc"), doc, "application/msword");
	}

	@Test
	public void typeChoiceRules() throws Exception {
		// With extVideoPlayer on, videos go to an external viewer rather than videoPlayer.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("extVideoPlayer", true).commit();
		File road = file("S F G roadtest_1.mp4", new byte[1], 3), clip = file("S F G clip.mp4", new byte[1], 2);
		File other = file("S F G x.qqq", new byte[1], 1);
		open(0, road, clip, other);
		assertViewer(tapped("roadtest_1.mp4"), road, "video/mp4"); // a video, to the external player
		assertViewer(tapped("clip.mp4"), clip, "audio/mpeg"); // an mp4 not named as a video is audio
		assertViewer(tapped("x.qqq"), other, null); // no known type
		// Until here Robolectric recorded every start, even with no app to take it. From now on
		// such a start fails, so the unknown type starts nothing and shows the video_noapp toast.
		shadowOf(app).checkActivities(true);
		assertNull(tapped("x.qqq"));
		assertEquals(act.getString(R.string.video_noapp), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void audioAndTextNotesForTheFile() throws Exception {
		File jpg = file("S F G a.jpg", jpeg(), 1);
		open(0, jpg);
		act.findViewById(R.id.pagerMike).performClick();
		assertEquals(act.getString(R.string.main_no_mic), ShadowToast.getTextOfLatestToast());

		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
		act.findViewById(R.id.pagerMike).performClick();
		Intent rec = shadowOf(act).getNextStartedActivity();
		// The recording is put beside the image: "S F G a.jpg" gives "S F G a.mp3" in the same
		// folder, and the shown name swaps spaces for slashes.
		assertEquals("com.dalriren.vrec", rec.getAction());
		assertEquals(new File(folder, "S F G a.mp3").getAbsolutePath(), rec.getStringExtra("Path"));
		assertEquals(44100, rec.getIntExtra("sampleRate", 0));
		assertEquals("S/F/G/a.mp3", rec.getStringExtra("nameShown"));
		assertTrue(rec.getBooleanExtra("QuitAtStop", false));

		shadowOf(app).checkActivities(true); // no recorder app: the bundled one
		act.findViewById(R.id.pagerMike).performClick();
		// The bundled recorder gets the image's own path, not the .mp3 path.
		assertScreen(shadowOf(act).getNextStartedActivity(), AudioRec.class, "Path", jpg.getAbsolutePath());

		act.findViewById(R.id.pagerText).performClick();
		assertScreen(shadowOf(act).getNextStartedActivity(), editText.class, "Path", jpg.getAbsolutePath());
	}

	@Test
	public void shareMoveAndDeleteTheFile() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_site", "P")
				.putString("current_folder", "F2").putString("sub_folder", "G2").putBoolean("disableDelete", true).commit();
		File a = file("S F G a.jpg", jpeg(), 2), b = file("S F G b.jpg", jpeg(), 1);
		open(1, a, b);
		assertEquals(View.GONE, act.findViewById(R.id.but_del_pager).getVisibility());
		button(act, R.string.sharevia).performClick();
		// The share goes through a chooser, so ACTION_SEND is the intent wrapped in EXTRA_INTENT.
		Intent send = shadowOf(act).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("com.dalriren.cosmos_sync.cosmossync.provider", uri.getAuthority());
		assertEquals(b.getName(), new File(uri.getPath()).getName());

		act.findViewById(R.id.pagerFolderChange).performClick();
		// Confirming renames "S F G b.jpg" to "P F2 G2 b.jpg" in the same folder: the three
		// leading fields come from pref_site, current_folder and sub_folder.
		click(DialogInterface.BUTTON_POSITIVE);
		assertFalse(b.exists());
		assertTrue(new File(folder, "P F2 G2 b.jpg").exists());
		assertTrue(act.isFinishing());

		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("disableDelete", false).commit();
		// A fresh pager on the remaining file a, with delete enabled again.
		open(0, a);
		act.findViewById(R.id.but_del_pager).performClick();
		click(DialogInterface.BUTTON_POSITIVE);
		assertFalse(a.exists());
		assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
		assertTrue(shadowOf(act).getResultIntent().getBooleanExtra("delete", false));
		assertTrue(act.isFinishing());
	}

	@Test
	public void aTemporaryPageIsShownWhole() throws Exception {
		// %, #, a // comment and newlines are all characters a URL-encoded load or a line-by-line
		// read could alter; the exact text must reach loadDataWithBaseURL.
		String page = "<pre>50% done\n#2</pre><script>// note\nshow()</script>\n";
		File tmp = file("page.tmp", page.getBytes(java.nio.charset.StandardCharsets.UTF_8), 1);
		webview view = Robolectric.buildActivity(webview.class, new Intent().putExtra("Path", tmp.getAbsolutePath())).setup().get();
		// Runs what the activity posted, so the load is done before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(page, shadowOf((android.webkit.WebView) view.findViewById(R.id.web_viewer1)).getLastLoadDataWithBaseURL().data);
	}
}
