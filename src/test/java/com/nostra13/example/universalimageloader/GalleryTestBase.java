/*
 * Shared set-up for the gallery tests: each test writes real files into the app's user folder, and
 * the screens read them from there. Image loading runs on worker threads whose results reach views
 * through the main looper. await() bridges the two by advancing that looper until a condition
 * holds. The After hook tears down the image loader singleton so the next test starts it afresh.
 */
package com.nostra13.example.universalimageloader;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;

import com.dalriren.cosmos_sync.util.StoragePaths;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** What the gallery tests share: the user folder, real files, waiting for worker threads. */
abstract class GalleryTestBase {
	/**
	 * Intent extra keys under which the grid hands the file list and the tapped position to the
	 * pager.
	 */
	static final String IMAGES = "com.nostra13.example.universalimageloader.IMAGES";
	static final String POSITION = "com.nostra13.example.universalimageloader.IMAGE_POSITION";
	Application app;
	File folder;

	@Before
	public void setUpFolder() {
		app = RuntimeEnvironment.getApplication();
		folder = new File(StoragePaths.getUserFolderPath(app));
	}

	@After
	public void destroyLoader() {
		// Only destroys a loader that a test actually initialised.
		if (ImageLoader.getInstance().isInited())
			ImageLoader.getInstance().destroy();
	}

	/** Idles the main looper until the condition holds, as what worker threads post back runs there. */
	static void await(BooleanSupplier condition) {
		// Each round advances the looper clock by 20 ms and sleeps 10 ms of real time so worker
		// threads can progress; after 30 s the test fails.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks a button of the latest AlertDialog and runs what the click posts. */
	static void click(int which) {
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		idle();
	}

	static String text(View parent, int id) {
		return ((android.widget.TextView) parent.findViewById(id)).getText().toString();
	}

	static boolean inMemoryCache(String uri) {
		return !MemoryCacheUtils.findCacheKeysForImageUri(uri, ImageLoader.getInstance().getMemoryCache()).isEmpty();
	}

	static byte[] jpeg() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A real 64 by 48 black JPEG, so the loader can decode it like a photo.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}

	/** A file in the user folder, modified at the given second. */
	File file(String name, byte[] content, long second) throws IOException {
		File f = new File(folder, name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(content);
		}
		// Takes seconds and stores milliseconds. The grid lists files newest first, so these
		// seconds set the row order; for example, 4000 ranks above 1000.
		f.setLastModified(second * 1000);
		return f;
	}

	/** The views of the activity whose content description is the given string. */
	static View button(Activity activity, int description) {
		ArrayList<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(description),
				View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		// Returns only the first match, and throws if no view has that description.
		return found.get(0);
	}
}
