/*
 * Robolectric tests of ImagePagerActivity's online mode against a WebDAV server on localhost.
 * Before each test a Sardine client creates a fresh site folder with F inside, and the preferences
 * point the app there. A test uploads files, starts the pager so the licence check refuses, calls
 * loadOnlineFolder itself and waits for pages, intents and toasts. onlinePaths holds the pages'
 * full URLs in no fixed order, so indexes are always looked up by name.
 */
package com.nostra13.example.universalimageloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.dalriren.cosmos_sync.CosmosTestRunner;
import com.dalriren.cosmos_sync.R;
import com.dalriren.cosmos_sync.draw.DrawImage;
import com.github.sardine.Sardine;
import com.github.sardine.SardineFactory;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/** Online mode: the licence check refuses here, so the tests go on from where a passed check leads (loadOnlineFolder). */
@RunWith(CosmosTestRunner.class)
public class ImagePagerOnlineTest extends GalleryTestBase {

	static final String SERVER = "https://localhost/remote.php/webdav/";
	/**
	 * Sets up the server side directly, with the same credentials the preferences give the app.
	 */
	private final Sardine dav = SardineFactory.begin("cosmos", "cosmos");
	/**
	 * JUnit makes one instance per test, so each test starts from its own empty folders on the
	 * shared server.
	 */
	private final String site = "t" + System.nanoTime();
	private ImagePagerActivity act;

	@Before
	public void pointAtTheLocalCloud() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server", SERVER).putString("login", "cosmos")
				.putString("password", "cosmos").putString("pref_site", site).putString("current_folder", "F")
				.putBoolean("warningMobile", true).commit();
		// Parent first: a WebDAV collection can only be made inside an existing one.
		dav.createDirectory(SERVER + site + "/");
		dav.createDirectory(SERVER + site + "/F/");
	}

	/** Started as the grid's "Online" choice does; the licence check runs and refuses. */
	private ImagePagerActivity startOnline() {
		Intent intent = new Intent(app, ImagePagerActivity.class)
				.putExtra(POSITION, -999);
		act = Robolectric.buildActivity(ImagePagerActivity.class, intent).setup().get();
		// Checking the title makes sure the latest dialog is the refusal, not some other one.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& act.getString(R.string.validate_errorTitle).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		return act;
	}

	private void awaitPages(int n) {
		await(() -> act.pager != null && act.pager.getAdapter() != null && act.pager.getChildCount() == n);
	}

	@Test
	public void licenceRefusalBuildsNoPager() {
		startOnline();
		idle();
		assertNull(act.pager);
		assertEquals(View.VISIBLE, act.findViewById(R.id.pagerMike).getVisibility());
		assertNull(shadowOf(act).getNextStartedActivity());
	}

	@Test
	public void browsesTheChosenCloudFolderWithAuthorisedPreviews() throws Exception {
		// Ignoring pdf keeps c.pdf off the pages; the folder with a space is created URL-encoded.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ignoreExtension", "pdf").commit();
		for (String dir : new String[] {"sub1/", "sub2/", "with space/", "sub1/inner/"})
			dav.createDirectory(SERVER + site + "/F/" + dir.replace(" ", "%20"));
		dav.put(SERVER + site + "/F/loose.txt", new byte[1]);
		dav.put(SERVER + site + "/F/sub1/a.jpg", jpeg());
		for (String name : new String[] {"b.txt", ".hidden", "c.pdf"})
			dav.put(SERVER + site + "/F/sub1/" + name, new byte[1]);

		startOnline().loadOnlineFolder();
		await(() -> ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = choice.getListView();
		// The list's order isn't fixed, so the first two entries are sorted before comparing, and
		// the click goes to whichever index holds sub1.
		String[] names = {(String) list.getAdapter().getItem(0), (String) list.getAdapter().getItem(1)};
		Arrays.sort(names);
		assertArrayEquals(new String[] {"sub1", "sub2"}, names);
		shadowOf(choice).clickOnItem(list.getAdapter().getItem(0).equals("sub1") ? 0 : 1);
		// Two pages, a.jpg and b.txt: .hidden, the ignored c.pdf and the inner folder are left
		// out, as is loose.txt one level up.
		awaitPages(2);

		assertEquals("1/2", act.pageIndicator.getText().toString());
		String[] paths = act.onlinePaths.clone();
		Arrays.sort(paths);
		assertArrayEquals(new String[] {SERVER + site + "/F/sub1/a.jpg", SERVER + site + "/F/sub1/b.txt"}, paths);
		View page = ImagePagerActivityTest.page(act, "a.jpg");
		assertEquals(site, text(page, R.id.pager_mainfolder));
		assertEquals("sub1", text(page, R.id.pager_subfolder));
		// The annotate button follows the current page: visible on the image, invisible on the
		// text file.
		int jpg = act.onlinePaths[0].endsWith("a.jpg") ? 0 : 1;
		act.pager.setCurrentItem(jpg);
		assertEquals(View.VISIBLE, act.findViewById(R.id.but_annotateReview).getVisibility());
		act.pager.setCurrentItem(1 - jpg);
		assertEquals(View.INVISIBLE, act.findViewById(R.id.but_annotateReview).getVisibility());
		// the preview came through UIL with the Basic auth header (the server answers 401 without it)
		await(() -> ImageLoader.getInstance().getDiskCache().get(SERVER + site + "/F/sub1/a.jpg") != null);
	}

	@Test
	public void downloadsThenOpensSharesAnnotatesOrCancels() throws Exception {
		String sub = SERVER + site + "/F/only/";
		dav.createDirectory(sub);
		byte[] text = new byte[5000];
		Arrays.fill(text, (byte) 'x');
		dav.put(sub + "n.txt", text);
		dav.put(sub + "p.jpg", jpeg());
		dav.put(sub + "gone.txt", new byte[1]);
		dav.put(sub + "big.bin", new byte[64 << 10]);
		startOnline().loadOnlineFolder();
		// With one subfolder, its four files become pages with no folder choice to click.
		awaitPages(4);
		int txt = Arrays.asList(act.onlinePaths).indexOf(sub + "n.txt");

		ImagePagerActivityTest.tap(ImagePagerActivityTest.page(act, "n.txt"));
		// The download is over once an intent waits and the progress dialog is hidden again.
		await(() -> shadowOf(act).peekNextStartedActivity() != null && act.progressDialog != null
				&& !act.progressDialog.isShowing());
		Intent view = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
		assertEquals("content", view.getData().getScheme());
		File copy = new File(act.getExternalCacheDir(), "n.txt");
		assertArrayEquals(text, Files.readAllBytes(copy.toPath()));
		// Sizes are in whole KB: 5000 / 1024 = 4.88, truncated to 4 for both the maximum and the
		// final progress.
		assertEquals(4, act.progressDialog.getMax()); // in KB
		assertEquals(4, act.progressDialog.getProgress());

		act.pager.setCurrentItem(txt);
		button(act, R.string.sharevia).performClick(); // the copy is kept: no second download
		Intent send = shadowOf(act).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("n.txt", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());

		act.pager.setCurrentItem(Arrays.asList(act.onlinePaths).indexOf(sub + "p.jpg"));
		// Annotating downloads p.jpg to the cache and opens DrawImage on that copy, with Path
		// being site, folder and subfolder joined by spaces, the form local file names use.
		act.findViewById(R.id.but_annotateReview).performClick();
		await(() -> shadowOf(act).peekNextStartedActivity() != null);
		Intent draw = shadowOf(act).getNextStartedActivity();
		assertEquals(DrawImage.class.getName(), draw.getComponent().getClassName());
		assertEquals(new File(act.getExternalCacheDir(), "p.jpg").getAbsolutePath(),
				draw.getStringExtra(IMAGES));
		assertEquals(site + " F only", draw.getStringExtra("Path"));
		// The client returns to null when a transfer ends; the later waits use this as the sign
		// that it is finished.
		await(() -> act.webdavClient == null);

		// Removed on the server after the pages were built, so its download fails; the error must
		// still clear the client and hide the dialog.
		dav.delete(sub + "gone.txt");
		ImagePagerActivityTest.tap(ImagePagerActivityTest.page(act, "gone.txt"));
		await(() -> act.getString(R.string.dwlerror).equals(ShadowToast.getTextOfLatestToast()));
		await(() -> act.webdavClient == null && !act.progressDialog.isShowing());

		// the local copy is a named pipe nobody reads yet: the download waits at its first write (as on a slow
		// card), so the cancel comes before the end; then a reader lets it go on
		File pipe = new File(act.getExternalCacheDir(), "big.bin");
		// mkfifo must run and exit with 0, so this needs a system that provides it.
		assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
		ImagePagerActivityTest.tap(ImagePagerActivityTest.page(act, "big.bin"));
		// Cancels only once the download is under way: client set, dialog showing.
		await(() -> act.webdavClient != null && act.progressDialog.isShowing());
		act.progressDialog.cancel();
		idle();
		// One read releases the blocked writer so the cancelled download can end; as a daemon the
		// thread never keeps the JVM alive.
		Thread reader = new Thread(() -> {
			try (FileInputStream in = new FileInputStream(pipe)) {
				in.read();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		});
		reader.setDaemon(true);
		reader.start();
		await(() -> act.getString(R.string.transfert_abort).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(act.progressDialog.isShowing());
		assertNull(shadowOf(act).getNextStartedActivity());
	}
}
