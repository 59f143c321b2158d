/*
 * Helpers shared by the transfer tests. They point the app's default preferences at a local WebDAV
 * server and seed folders and files on it over WebDAV. They also find where that server keeps
 * those files on local disk, rig the device's network list, and step the main looper until a
 * condition holds. A test usually sets preferences and networks first, seeds with serve, starts a
 * screen, and then waits with until before checking served files. All helpers share ROOT and the
 * same credentials, so they all address one server tree.
 */
package com.dalriren.cosmos_sync;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import de.aflx.sardine.Sardine;
import de.aflx.sardine.SardineFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The local cloud (stubs/cloud) and the host's part for the transfer tests. */
public final class TransferFixture {
    /**
     * Ends in "/", so callers append relative paths directly; an empty base leaves the app pointed
     * at this root itself.
     */
    public static final String ROOT = "https://localhost/remote.php/webdav/";

    private TransferFixture() {
    }

    /** A name of this run only: "t" + nanos. */
    public static String unique() {
        // nanoTime differs from call to call within a run, so tests sharing one server tree each
        // get their own top folder and copy folder names.
        return "t" + System.nanoTime();
    }

    /** Default preferences pointing at the cloud, user cosmos, base ROOT + base ("" = the root). */
    public static SharedPreferences cloudPrefs(String base) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit() writes synchronously, so an activity started right after reads these values;
        // autoUpload and volume are forced off so a screen does not begin sending on its own
        // unless a test turns them back on.
        prefs.edit().putString("server", ROOT + base).putString("login", "cosmos").putString("password", "cosmos")
                .putBoolean("autoUpload", false).putBoolean("volume", false).commit();
        return prefs;
    }

    /** Makes folders and files on the cloud: a path ending in "/" is a folder, else a file holding text. */
    public static void serve(String... pathsAndTexts) throws IOException {
        Sardine dav = SardineFactory.begin();
        dav.setCredentials("cosmos", "cosmos");
        for (int i = 0; i < pathsAndTexts.length; i++) {
            // Only spaces are percent-encoded, so "Sub 2/" becomes "Sub%202/"; other characters
            // reach the URL as written.
            String path = pathsAndTexts[i].replace(" ", "%20");
            // A folder entry uses one array element and a file entry uses two, because ++i takes
            // the following element as the file's text; a file path left without a text throws
            // ArrayIndexOutOfBoundsException.
            if (path.endsWith("/"))
                dav.createDirectory(ROOT + path);
            else
                dav.put(ROOT + path, new ByteArrayInputStream(pathsAndTexts[++i].getBytes(StandardCharsets.UTF_8)));
        }
    }

    /** The file as the cloud keeps it. */
    public static File served(String path) {
        // Maps a relative path to the server's storage folder, taken from the cosmos.cloud system
        // property or the /tmp default; unlike serve, the path keeps its raw spaces here.
        return new File(System.getProperty("cosmos.cloud", "/tmp/cosmos-cloud"), "webdav/" + path);
    }

    /** The device's networks, named as a device names them: Wi-Fi connected, mobile data as given. */
    public static void networks(boolean mobileConnected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo ni : cm.getAllNetworkInfo()) {
            boolean wifi = ni.getType() == ConnectivityManager.TYPE_WIFI;
            // NetworkInfo offers no setter for its type name, so the field is written by
            // reflection; every network that is not Wi-Fi is renamed MOBILE.
            ReflectionHelpers.setField(ni, "mTypeName", wifi ? "WIFI" : "MOBILE");
            // Wi-Fi is always left connected, and only the mobile entries follow the argument.
            shadowOf(ni).setConnectionStatus(wifi || mobileConnected ? NetworkInfo.State.CONNECTED
                    : NetworkInfo.State.DISCONNECTED);
        }
    }

    /** Runs the main looper's tasks one by one until done holds (60 s at most). */
    public static void until(BooleanSupplier done, Runnable eachTask) {
        // The deadline is wall-clock time, because the real work runs on background threads rather
        // than on the paused looper clock.
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            // An idle looper means the wait is on background threads posting results; the short
            // sleep lets them run instead of spinning.
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                continue;
            }
            // Only one message runs per pass, so eachTask can sample the UI between messages and
            // catch a transient value that a later message overwrites.
            shadowOf(Looper.getMainLooper()).runOneTask();
            if (eachTask != null)
                eachTask.run();
        }
    }

    /**
     * Same wait, with no hook between tasks.
     */
    public static void until(BooleanSupplier done) {
        until(done, null);
    }
}
