/*
 * Runs the app's main menu: a grid of icons whose taps open capture, folder, transfer, form and
 * settings screens, either inside the app or through external apps. Creation follows a fixed
 * sequence. It resets the repeating broadcast, empties the cache, applies folder names carried by
 * a launching link, runs one-time device probing, and may redirect to the wizard or the simple
 * main screen before the grid is built. onActivityResult handles results for the request codes it
 * knows: 1 is used by open_param and 3 by open_audioRecorder. The forms path in open_signForm
 * lists files on a WebDAV server or in a local folder and downloads the chosen file on worker
 * threads. That path shares the sardine, abortRequested and progressDialog fields between those
 * threads and the progress dialog's callbacks, so a dismissed or cancelled dialog can stop the
 * transfer.
 */
package com.dalriren.cosmos_sync;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Camera;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.Toast;

import com.dalriren.cosmos_sync.draw.UserSignature;
import com.dalriren.cosmos_sync.dropboximpl.DropboxImpl;
import com.dalriren.cosmos_sync.pref.Preference;
import com.dalriren.cosmos_sync.util.NFCWriter;
import com.dalriren.cosmos_sync.util.SettingsCodec;
import com.dalriren.cosmos_sync.util.StoragePaths;
import com.dalriren.cosmos_sync.wizard.wizard1;
import com.nostra13.example.universalimageloader.ImageGridActivity;

import de.aflx.sardine.DavResource;
import de.aflx.sardine.Sardine;
import de.aflx.sardine.SardineFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * The grid entries map to handlers through menuCodes: onItemClick reads the code at the tapped
 * position and switches on it. Most handlers only build an Intent and start an activity, so they
 * return at once. The busy flag matters only while such a handler is running.
 */
public class MainActivity extends Activity {

    /**
     * Assigned in onCreate after setContentView. It stays null if findViewById finds no view with
     * the id gridViewMain.
     */
    GridView gridView;

    // menu codes shown in the grid, in display order
    static int[] menuCodes = {10, 6, 8, 9, 20, 7, 1, 13, 0, 17};

    /**
     * Set by open_folder and open_ftp on entry and cleared before they return. A second call made
     * while the first is still inside its body does nothing. The Boolean unboxes when compared
     * with false.
     */
    Boolean busy = false;
    /**
     * Set to true by the download dialog's dismiss or cancel listener, but only while sardine is
     * non-null. The download loop checks it after each chunk and calls sardine.abort(). The worker
     * sets it back to false after every attempt, so one abort never carries over to the next
     * download.
     */
    Boolean abortRequested = false;
    // for WebDAV SardineFactory
    Sardine sardine = null;
    /**
     * Created on the UI thread for each forms download and dismissed by the worker when the
     * attempt ends. It is null until the first download that needs a transfer.
     */
    ProgressDialog progressDialog = null;

    /**
     * Opens camera 0 and releases it as soon as the parameters are read, so the device is held
     * only briefly. It then stores the supported picture sizes, plus video sizes on API 11 and
     * later. It returns false when Camera.open or getParameters throws a RuntimeException, for
     * example when there is no camera or it is busy; in that case no sizes are written.
     */
    private Boolean probeCamera() {
        Boolean result;
        try {
            Camera cam = Camera.open(0);
            Camera.Parameters params = cam.getParameters();
            cam.release();
            // Stored under keys such as PhotoResolution_size, PhotoResolution_w_0 and
            // PhotoResolution_h_0 in the "preferencename" file, not in the default preferences.
            saveSizes(params.getSupportedPictureSizes(), "PhotoResolution", this);
            if (Build.VERSION.SDK_INT >= 11) {
                List<Camera.Size> videoSizes = params.getSupportedVideoSizes();
                // A null list writes nothing, so any VideoResolution keys saved on an earlier run
                // stay as they were.
                if (videoSizes != null) {
                    saveSizes(videoSizes, "VideoResolution", this);
                }
            }
            result = true;
        } catch (RuntimeException e) {
            Log.e("FirstRun", "fail to connect Camera", e);
            result = false;
        }
        return result;
    }

    /**
     * Empties the app's cache directory by deleting it recursively. onCreate calls it on every
     * creation. Any exception is swallowed, so a partial failure leaves the remaining files in
     * place and startup continues.
     */
    public static void clearCache(Context context) {
        try {
            File dir = context.getCacheDir();
            if (dir != null && dir.isDirectory()) {
                deleteRecursive(dir);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Deletes depth-first, removing children before their directory, because File.delete fails on
     * a directory that is not empty. Example: for a/b/c.txt it deletes c.txt, then b, then a. On
     * the first child that cannot be deleted it returns false at once and leaves later siblings
     * and the parent untouched. A plain file is deleted directly.
     */
    public static boolean deleteRecursive(File dir) {
        boolean ok;
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                ok = deleteRecursive(new File(dir, children[i]));
                if (!ok) {
                    return ok;
                }
            }
        }
        ok = dir.delete();
        return ok;
    }

    /**
     * Resolves a content Uri to a filesystem path by reading the DATA column of the first row
     * returned. managedQuery ties the cursor to this activity's lifecycle, so the cursor is not
     * closed here. The Uri must yield at least one row that has that column.
     */
    public String getPathFromUri(Uri uri) {
        String path = null;
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        path = cursor.getString(columnIndex);

        return path;
    }

    /**
     * This moves the file at the path "uri" into destDir under the name "<prefix>
     * <type>_<yyyy-MM-dd-HH.mm.ss>.<ext>". When seq is non-zero it is inserted as "_<seq>" before
     * the timestamp. The return value is false when the move fails or an exception is thrown.
     */
    public boolean renameCopiedFile(String prefix, String uri, String destDir,
                                    int seq, String type) {
        // Stays false unless renameTo succeeds, so both a failed move and a thrown exception
        // report false.
        boolean bStatus = false;
        String Name = null;
        try {
            File source = new File(uri);
            // The timestamp has one-second resolution. Two calls in the same second with the same
            // prefix, type and seq therefore build the same target name.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss");
            // The extension is the last piece after splitting on dots. Example: "/sdcard/rec.3gp"
            // gives "3gp". A path with no dot at all gives the whole path as the "extension".
            String[] subSrc = uri.split("\\.");
            if (seq == 0) {
                Name = prefix + " " + type + "_" + df.format(new Date()) + "."
                        + subSrc[subSrc.length - 1];
            } else {
                Name = prefix + " " + type + "_" + seq + "_" + df.format(new Date())
                        + "." + subSrc[subSrc.length - 1];
            }
            // destDir is joined to the name with no separator, so it must already end with "/".
            // Example: "/sdcard/App/" + "Site_A North audio_<timestamp>.3gp".
            File dest = new File(destDir + Name);

            // renameTo only moves the file and can fail when source and destination are on
            // different mounts. No copy is attempted in that case; the method just returns false.
            bStatus = source.renameTo(dest);
        } catch (Exception e) {
            // Name is reused for the log text. If the exception happened before Name was assigned,
            // the logged message ends in "null".
            Name = "Error in copying file " + destDir + Name;
            Log.d("Copy file", Name);
        }
        return bStatus;
    }

    /**
     * Writes the count and then each width and height as longs under indexed keys. Example: sizes
     * 640x480 and 1280x720 with prefix PhotoResolution store _size=2, _w_0=640, _h_0=480,
     * _w_1=1280 and _h_1=720. Entries beyond the new count from an earlier, longer list are not
     * removed, so readers must stop at _size. commit writes synchronously and returns whether the
     * write succeeded.
     */
    public boolean saveSizes(List<Camera.Size> sizes, String key_prefix, Context context) {
        SharedPreferences mPrefs = context.getSharedPreferences("preferencename",
                MODE_PRIVATE);
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putInt(key_prefix + "_size", sizes.size());
        for (int i = 0; i < sizes.size(); i++) {
            editor.putLong(key_prefix + "_w_" + i, sizes.get(i).width);
            editor.putLong(key_prefix + "_h_" + i, sizes.get(i).height);
        }
        return editor.commit();
    }

    @SuppressLint("InlinedApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent dataIntent) {
        // Dispatches on the request code. Codes not listed fall to default and are ignored. The
        // super call at the end runs for every code.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        switch (requestCode) {
            // Preferences
            case 1:
                // If the external storage path does not exist, ask to correct it
                // in the preferences
                String ext_Prefs = prefs.getString("ext_storage_path", "");
                // Case 1 is reached whenever the Preference screen started by open_param returns,
                // whatever its resultCode.
                File extStorage = new File(ext_Prefs);
                // The error appears only when the external storage option is on and its path does
                // not exist. Its OK button reopens the preferences, which return here again. This
                // repeats until the path exists or the option is turned off.
                if (!extStorage.exists()
                        && prefs.getBoolean("ext_storage", false) == true) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    alert.setTitle(R.string.error);
                    alert.setMessage(R.string.path_mistake);
                    alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            open_param(null);
                        }
                    });
                    alert.show();
                } else {
                    Toast.makeText(this, R.string.param_done, Toast.LENGTH_SHORT).show();
                }
                break;
            case 2:
                // Any result other than RESULT_CANCELED counts as a saved video; the data Intent
                // is not read.
                if (resultCode != RESULT_CANCELED) {
                    Toast.makeText(this, "Vidéo sauvegardée", Toast.LENGTH_SHORT).show();
                }
                break;
            case 3:
                // Move the recorded memo into the app folder
                if (resultCode != RESULT_CANCELED) {
                    // Spaces become underscores in each part, and the two parts are joined by a
                    // single space. Example: current_folder "Site A" and sub_folder "North wall"
                    // give "Site_A North_wall". With nothing stored the prefix is "default
                    // default".
                    String folderAndSub = prefs.getString("current_folder", "default").replace(" ", "_") + " "
                            + prefs.getString("sub_folder", "default").replace(" ", "_");
                    File folder;
                    String parentFolder;

                    // The external branch's parentFolder ends with "/", as renameCopiedFile
                    // requires. The internal branch takes its destination from
                    // StoragePaths.getHiddenFolderPath.
                    if (prefs.getBoolean("ext_storage", false)) {
                        folder = new File(prefs.getString("ext_storage_path", "")
                                + "/" + getString(R.string.folder_name));
                        parentFolder = prefs.getString("ext_storage_path", "")
                                + "/" + getString(R.string.folder_name) + "/";
                    } else {
                        folder = new File(Environment.getExternalStorageDirectory()
                                + "/" + getString(R.string.folder_name));
                        parentFolder = StoragePaths
                                .getHiddenFolderPath(getBaseContext());
                    }
                    // mkdir creates only the last path level and its result is ignored. If the
                    // parent is missing, the folder is not created.
                    if (!folder.isDirectory()) {
                        folder.mkdir();
                    }
                    // Rename the file in the app's naming format
                    if (renameCopiedFile(folderAndSub, getPathFromUri(dataIntent
                            .getData()), parentFolder, 0, "audio")) {
                    // The toast appears only when the move succeeds. A failed move shows nothing.
                    // dataIntent and its Uri are used without a null check.
                    Toast.makeText(this, "Memo vocal sauvegardee", Toast.LENGTH_SHORT)
                            .show();
                }
                }
                break;
            // Speech recognition results
            case 10:
                // The results are read only when the recognizer was not cancelled and returned an
                // Intent.
                if (resultCode != RESULT_CANCELED) {
                    if (dataIntent != null) {
                        ArrayList<String> textlist = dataIntent
                                .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                        // Every result is followed by ", ". Example: ["hello", "hallo"] shows
                        // "Voila!: hello, hallo, ".
                        StringBuilder text = new StringBuilder();
                        Iterator<String> iter = textlist.iterator();
                        while (iter.hasNext()) {
                            text.append(iter.next() + ", ");
                        }
                        Toast.makeText(this, "Voila!: " + text, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, dataIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Steps in order: reset the broadcast alarm, clear the cache, apply any link path, run
        // first-run probing, redirect if needed, then build the grid.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // cancel previous broadcast
        Intent intent = new Intent(this, AliveReceiver.class);
        // FLAG_UPDATE_CURRENT returns the PendingIntent for this AliveReceiver Intent with request
        // code 0, creating it if absent. cancel() then removes it, so a broadcast set up by an
        // earlier start stops unless it is re-registered below.
        PendingIntent pending = PendingIntent.getBroadcast(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        pending.cancel();
        // Start the repeating broadcast for master mode if not already running
        if (prefs.getBoolean("masterSlave", false) == true) {
            // FLAG_NO_CREATE returns null instead of creating a PendingIntent. A null result is
            // read as "no alarm registered".
            boolean alarmUp = (PendingIntent.getBroadcast(this, 0, intent,
                    PendingIntent.FLAG_NO_CREATE) != null);
            if (!alarmUp) {
                PendingIntent newPending = PendingIntent.getBroadcast(this, 0, intent, 0);
                AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                // Fires first immediately and then every 5000 ms of elapsed realtime. The WAKEUP
                // type wakes the device for each broadcast to AliveReceiver.
                alarm.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime(), 5 * 1000, newPending);
            }
        }

        // Runs on every creation, including recreation after rotation or process restart.
        clearCache(this);
        // A link path sets the folders: folder, folder/sub or site/folder/sub
        final Intent startingIntent = getIntent();
        // Only launches that are not ACTION_MAIN, such as a VIEW link, can carry folder names. A
        // normal launcher start skips this block.
        if (!Intent.ACTION_MAIN.equals(startingIntent.getAction())) {
            if (startingIntent.getData() != null && startingIntent.getData().getPath() != null
                    && startingIntent.getData().getPath().length() > 1) {
                // A link with no path, or "/" alone, names no folder and changes nothing.
                // The leading "/" of the link path is dropped before splitting. For example,
                // "/SiteA/Folder/Sub" gives pref_site=SiteA, current_folder=Folder, and
                // sub_folder=sub_folder2=Sub. A trailing slash adds no segment, because split
                // discards trailing empty strings. Four or more segments change no preference but
                // still show the toast.
                String path = startingIntent.getData().getPath().substring(1);
                // The data is cleared from the Intent, and then the activity's Intent is set to
                // null.
                getIntent().setData(null);
                setIntent(null);
                // params[0] is the first segment after the dropped slash. An empty middle segment,
                // as in "/A//B", yields an empty string that is still sanitized and stored.
                String[] params = path.split("/");
                // The simpleMain true and false branches write the same keys and show the same
                // toast.
                if (prefs.getBoolean("simpleMain", false) == false) {
                    if (params.length == 1) {
                        // Each value passes through StoragePaths.sanitizeFileName before it is
                        // stored. Each put uses its own editor, and apply writes to disk
                        // asynchronously.
                        prefs.edit()
                                .putString("current_folder",
                                        StoragePaths.sanitizeFileName(params[0]))
                                .apply();
                    } else if (params.length == 2) {
                        // Two segments set the folder and the subfolder. sub_folder and
                        // sub_folder2 always receive the same value.
                        prefs.edit()
                                .putString("current_folder",
                                        StoragePaths.sanitizeFileName(params[0]))
                                .apply();
                        prefs.edit()
                                .putString("sub_folder",
                                        StoragePaths.sanitizeFileName(params[1]))
                                .apply();
                        prefs.edit()
                                .putString("sub_folder2",
                                        StoragePaths.sanitizeFileName(params[1]))
                                .apply();
                    } else if (params.length == 3) {
                        // Three segments add the site before the folder and subfolder.
                        prefs.edit()
                                .putString("pref_site",
                                        StoragePaths.sanitizeFileName(params[0]))
                                .apply();
                        prefs.edit()
                                .putString("current_folder",
                                        StoragePaths.sanitizeFileName(params[1]))
                                .apply();
                        prefs.edit()
                                .putString("sub_folder",
                                        StoragePaths.sanitizeFileName(params[2]))
                                .apply();
                        prefs.edit()
                                .putString("sub_folder2",
                                        StoragePaths.sanitizeFileName(params[2]))
                                .apply();
                    }
                    // The toast appears even when the segment count matched none of the cases and
                    // nothing was written.
                    Toast.makeText(this, R.string.fold_updated, Toast.LENGTH_SHORT).show();
                } else {
                    if (params.length == 1) {
                        // Same mapping as the branch above: one segment sets only current_folder.
                        prefs.edit()
                                .putString("current_folder",
                                        StoragePaths.sanitizeFileName(params[0]))
                                .apply();
                    } else if (params.length == 2) {
                        prefs.edit()
                                .putString("current_folder",
                                        StoragePaths.sanitizeFileName(params[0]))
                                .apply();
                        prefs.edit()
                                .putString("sub_folder",
                                        StoragePaths.sanitizeFileName(params[1]))
                                .apply();
                        prefs.edit()
                                .putString("sub_folder2",
                                        StoragePaths.sanitizeFileName(params[1]))
                                .apply();
                    } else if (params.length == 3) {
                        prefs.edit()
                                .putString("pref_site",
                                        StoragePaths.sanitizeFileName(params[0]))
                                .apply();
                        prefs.edit()
                                .putString("current_folder",
                                        StoragePaths.sanitizeFileName(params[1]))
                                .apply();
                        prefs.edit()
                                .putString("sub_folder",
                                        StoragePaths.sanitizeFileName(params[2]))
                                .apply();
                        prefs.edit()
                                .putString("sub_folder2",
                                        StoragePaths.sanitizeFileName(params[2]))
                                .apply();
                    }
                    Toast.makeText(this, R.string.fold_updated, Toast.LENGTH_SHORT).show();
                }
            }
        }

        // Code for first run, runs until firstRun is set to 4
        if (prefs.getInt("firstRun", 0) != 4) {
            // probeCamera also saves the supported resolution lists into the "preferencename" file
            // as a side effect.
            Boolean camera = probeCamera();
            // open_camera, open_360 and open_videoRecorder read CamSupport with a default of true.
            // Until this line has run, they assume a camera is present.
            prefs.edit().putBoolean("CamSupport", camera).apply();

            // The default resolution is chosen only when firstRun has never been stored (still 0)
            // and a camera was found. A stored value other than 0 and 4 reruns the probe but keeps
            // the resolution.
            if (camera == true && prefs.getInt("firstRun", 0) == 0) {
                SettingsCodec.selectPhotoResolution("03", this);
            }
            // Use the external video app on these Blackberry devices
            if (Build.BRAND.toLowerCase().contains("blackberry") && Build.DEVICE.toLowerCase().contains("q")
                    || Build.BRAND.toLowerCase().contains("blackberry") && Build.DEVICE.toLowerCase().contains("z")
                    || Build.BRAND.toLowerCase().contains("blackberry") && Build.DEVICE.toLowerCase().contains("passport")
                    || Build.BRAND.toLowerCase().contains("blackberry") && Build.DEVICE.toLowerCase().contains("classic")) {
                // With VideoApp false, open_videoRecorder hands recording to an external app
                // through ACTION_VIDEO_CAPTURE instead of RecordVideo.
                prefs.edit().putBoolean("VideoApp", false).apply();
            }
            // This is a one-time migration. filePrefixWithFolderApplied defaults to true, so on
            // the first pass with filePrefixWithFolder enabled, filePrefix is set and the flag is
            // cleared. The block then never runs again.
            if (prefs.getBoolean("filePrefixWithFolderApplied", true) && prefs.getBoolean("filePrefixWithFolder", false)) {
                prefs.edit().putString("filePrefix", "1").apply();
                prefs.edit().putBoolean("filePrefixWithFolderApplied", false).apply();
            }
            // Writing 4 makes the whole first-run block skip on later starts. If the process dies
            // before apply flushes, the block simply runs again.
            prefs.edit().putInt("firstRun", 4).apply();
        }
        // Load wizard if not done before
        if (prefs.getBoolean("wizard", false) == false) {
            // NO_HISTORY keeps the wizard out of the back stack once the user leaves it.
            Intent a = new Intent(getBaseContext(), wizard1.class);
            a.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(a);
            // finish() does not return from onCreate. The rest of the method still runs and builds
            // the grid on this finishing activity.
            finish();
        } else {
            if (prefs.getBoolean("simpleMain", false) == true) {
                // SINGLE_TOP reuses MainActivitySimple if it is already at the top of the task.
                // This activity then finishes, and the code below still runs.
                Intent a = new Intent(this, MainActivitySimple.class);
                a.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(a);
                finish();
            }
        }

        // Window features must be requested before setContentView. Requesting them afterwards
        // throws an AndroidRuntimeException.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // load main view
        setContentView(R.layout.activity_main);

        // Locks the screen to landscape, which may recreate the activity and run this onCreate
        // sequence again.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // to allow click on the GridView
        gridView = (GridView) findViewById(R.id.gridViewMain);

        // List of icons for the menu
        gridView.setAdapter(new MenuIconAdapter(this, menuCodes));

        // Four columns on these Blackberry devices
        if (Build.BRAND.toLowerCase().contains("blackberry") && Build.DEVICE.toLowerCase().contains("q")
                || Build.BRAND.toLowerCase().contains("blackberry") && Build.DEVICE.toLowerCase().contains("passport")
                || Build.BRAND.toLowerCase().contains("blackberry") && Build.DEVICE.toLowerCase().contains("classic")) {
            // Overrides the column count from the layout only for devices whose brand and device
            // strings match these substrings.
            gridView.setNumColumns(4);
        }
        // Handle grid menu button's clicks
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // The position indexes menuCodes, and the code selects the handler. Example: position
            // 0 holds 10 and opens open_folder; position 8 holds 0 and opens open_360.
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {
                // Codes 2 and 14 both lead to open_NFC. A code with no case falls to default and
                // does nothing.
                switch (menuCodes[position]) {
                    case 6:
                        open_camera(null);
                        break;
                    case 17:
                        open_moreOptions(null);
                        break;
                    case 10:
                        open_folder(null);
                        break;
                    case 2:
                        open_NFC(null);
                        break;
                    case 14:
                        open_NFC(null);
                        break;
                    case 8:
                        open_videoRecorder(null);
                        break;
                    case 1:
                        open_imageview(null);
                        break;
                    case 15:
                        open_csWeb(null);
                        break;
                    case 7:
                        open_ftp(null);
                        break;
                    case 13:
                        open_editText(null);
                        break;
                    case 5:
                        open_param(null);
                        break;
                    case 9:
                        open_RecordAudio(null);
                        break;
                    case 20:
                        open_signForm(null);
                        break;
                    case 0:
                        open_360(null);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Override
    public void onResume() {
        // Only forwards to the superclass; no state is refreshed on resume.
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // System.gc only requests a collection; the runtime may ignore it.
        System.gc();
    }

    public void open_360(View view) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // CamSupport defaults to true, so the camera screen opens if probing has never stored a
        // value.
        if (prefs.getBoolean("CamSupport", true) == true) {
            Intent myIntent = new Intent(this, Camphoto.class);
            // The flag is passed as the String "true", not a boolean, so the receiving screen has
            // to read it as a string extra.
            myIntent.putExtra("mode360", "true");
            startActivity(myIntent);
        } else {
            Toast.makeText(this, R.string.video_nocam, Toast.LENGTH_SHORT).show();
        }
    }

    public void open_NFC(View view) {
        NfcAdapter mNfcAdapter;
        NfcManager mNfcManager = (NfcManager) this
                .getSystemService(Context.NFC_SERVICE);
        // getDefaultAdapter returns null on a device without NFC hardware. That case leads to the
        // main_nonfc toast, while present but disabled NFC leads to main_activenfc.
        mNfcAdapter = mNfcManager.getDefaultAdapter();
        if (mNfcAdapter != null && mNfcAdapter.isEnabled()) {
            Intent myIntent = new Intent(this, NFCWriter.class);
            startActivity(myIntent);
        } else {
            if (mNfcAdapter != null && !mNfcAdapter.isEnabled()) {
                Toast.makeText(this, R.string.main_activenfc,
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, R.string.main_nonfc,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * With a microphone present it first tries the external recorder through the custom action. If
     * no app handles that action, startActivity throws ActivityNotFoundException and the internal
     * AudioRec starts with Path "0" instead.
     */
    public void open_RecordAudio(View view) {
        // Try the external recorder first, fall back to the internal one
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE)) {

            try {
                String Path = StoragePaths.getAudioFilePath(this, null);

                // The File is used only to take the file name for the nameShown extra; nothing is
                // created here.
                File file = new File(Path);
                Intent myIntent = new Intent("com.dalriren.vrec");
                myIntent.putExtra("Path", Path);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                // audioCDQuality defaults to true, so 44100 Hz is requested unless the user turned
                // it off. Otherwise no rate is sent and the external app uses its own.
                if (prefs.getBoolean("audioCDQuality", true)) {
                    myIntent.putExtra("sampleRate", 44100);
                }
                // Replace space by slash in the name shown by the external app
                myIntent.putExtra("nameShown", file.getName().replace(" ", "/"));
                startActivity(myIntent);
            } catch (ActivityNotFoundException e) {
                Intent myIntent = new Intent(this, AudioRec.class);
                myIntent.putExtra("Path", "0");
                startActivity(myIntent);
            }
        } else if (Build.BRAND.toLowerCase().contains("blackberry") && Build.DEVICE.toLowerCase().contains("q")
                || Build.BRAND.toLowerCase().contains("blackberry") && Build.DEVICE.toLowerCase().contains("z")
                || Build.BRAND.toLowerCase().contains("blackberry") && Build.DEVICE.toLowerCase().contains("passport")
                || Build.BRAND.toLowerCase().contains("blackberry") && Build.DEVICE.toLowerCase().contains("classic")) {
            // Devices that report no microphone feature but match these brand and device
            // substrings still get the internal recorder. All others get the no-microphone toast.
            Intent myIntent = new Intent(this, AudioRec.class);
            myIntent.putExtra("Path", "0");
            startActivity(myIntent);
        } else {
            Toast.makeText(this, R.string.main_no_mic,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The result comes back to onActivityResult with request code 3 (0x3). Case 3 then renames the
     * recording into the current folder.
     */
    public void open_audioRecorder(View view) {
        // Limit to 5 minutes
        Intent myIntent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
        myIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 300);
        startActivityForResult(myIntent, 0x3);
    }

    public void open_camera(View view) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // PhotoApp defaults to true, which selects the in-app Camphoto screen. False delegates the
        // capture to any app that handles ACTION_IMAGE_CAPTURE.
        if (prefs.getBoolean("PhotoApp", true) == true) {
            if (prefs.getBoolean("CamSupport", true) == true) {
                Intent myIntent = new Intent(this, Camphoto.class);
                startActivity(myIntent);
            } else {
                Toast.makeText(this, R.string.video_nocam, Toast.LENGTH_SHORT).show();
            }
        } else {
            try {
                // The target path is built before the Intent. With startActivity rather than
                // startActivityForResult, this activity gets no callback when the photo is taken.
                String Path = StoragePaths.buildTimestampedPath(this,
                        ".jpg", "pict");
                File file = new File(Path);
                // open external camera app
                Intent myIntent = new Intent(
                        MediaStore.ACTION_IMAGE_CAPTURE);
                // EXTRA_OUTPUT asks the external camera to write the full image to this file Uri
                // instead of returning a thumbnail.
                myIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                startActivity(myIntent);
            } catch (ActivityNotFoundException e) {
                // Shown when no installed app handles the capture Intent.
                Toast.makeText(this, R.string.main_no_app, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void open_csWeb(View view) {

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A value without the "http" prefix is treated as a site name. Otherwise it is used as a
        // complete URL.
        final String server = prefs.getString("server", "http://www.filehub.example");
        boolean isFullURL = true;
        final String baseUrl;
        String tempUrl;
        // startsWith("http") also matches "https". It likewise matches a site name that merely
        // begins with those letters, which is then opened as a full URL.
        if (server.startsWith("http") == false) {
            isFullURL = false;
            tempUrl = "https://" + server + ".filehub.example/";
        } else {
            tempUrl = server;
        }
        baseUrl = tempUrl;

        // Server given by name only
        if (isFullURL == false) {
            // Inflate your view
            final View guiDialog = LayoutInflater.from(getBaseContext()).inflate(R.layout.csweb,
                    null);

            final AlertDialog.Builder csWebDialog = new AlertDialog.Builder(this);
            // Set the views
            csWebDialog.setView(guiDialog);

            // The spinner lists the main folders stored under the "mainfolders" key.
            String[] mainFoldersList = ManageFolder.loadFolderList("mainfolders", this);

            final Spinner spinner = (Spinner) guiDialog.findViewById(R.id.csWebSpinner);
            final ArrayAdapter<String> adapterMain = new ArrayAdapter<>(getBaseContext(),
                android.R.layout.simple_spinner_dropdown_item, mainFoldersList);
            adapterMain.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapterMain);

            String spinnerSelect = prefs.getString("cswebMain", "default");
            // The main folder chosen last time is preselected by looking up its position in the
            // adapter.
            if (!spinnerSelect.equals("default")) {
                // We have already selected main folder, so directly select it
                spinner.setSelection(adapterMain.getPosition(spinnerSelect));
            }

            /*
             * For subfolder
             */
            final AutoCompleteTextView subFolderText = (AutoCompleteTextView) guiDialog
                    .findViewById(R.id.csWebFolderText);

            csWebDialog
                    .setPositiveButton(R.string.main_csweb_direct,
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        final DialogInterface paramDialogInterface,
                                        final int paramInt) {

                                    // The chosen main folder is remembered in cswebMain before the
                                    // browser opens, so the dialog preselects it next time.
                                    String mainFolderPath = spinner.getSelectedItem()
                                            .toString();
                                    prefs.edit()
                                            .putString("cswebMain", mainFolderPath)
                                            .apply();

                                    // Every "Shared_" becomes "Shared/". Example: "Shared_Team"
                                    // turns into "Shared/Team" in the browsed path.
                                    if (mainFolderPath.contains("Shared_")) {
                                        mainFolderPath = mainFolderPath.replace(
                                                "Shared_",
                                                "Shared/");
                                    }
                                    // Example: base + "index.php/apps/files?dir=/" + "Team" + "/"
                                    // + "Walls". The subfolder text is inserted as typed, without
                                    // URL encoding.
                                    Uri webpage = Uri.parse(baseUrl
                                            + "index.php/apps/files?dir=/"
                                            + mainFolderPath
                                            + "/"
                                            + subFolderText.getText());
                                    Intent intent
                                            = new Intent(Intent.ACTION_VIEW, webpage);
                                    startActivity(intent);
                                }
                            }

                    ).setNeutralButton(R.string.main_csweb_neutral,
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        final DialogInterface paramDialogInterface,
                                        final int paramInt) {

                                    // The neutral button opens the site's base address with no
                                    // folder.
                                    Uri webpage = Uri.parse(baseUrl);

                                    Intent intent
                                            = new Intent(Intent.ACTION_VIEW, webpage);
                                    startActivity(intent);
                                }
                            }

                    ).setNegativeButton(R.string.cancel, null);
            // The dialog is shown before the suggestion adapter is attached. Both steps run on the
            // UI thread, so the adapter is in place before any typing is handled.
            csWebDialog.create().show();

            // Subfolder suggestions for the selected main folder
            String[] subFolderList = ManageFolder.loadFolderList(
                    "folderList_" + spinner.getSelectedItem(), this);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getBaseContext(),
                    android.R.layout.simple_dropdown_item_1line, subFolderList);
            subFolderText.setLines(1);
            subFolderText.setAdapter(adapter);

            // Set listener on the spinner, so that subfolder is shown
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                // Rebuilds the suggestion list each time the main folder changes, so the
                // autocomplete always matches the spinner.
                public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    String[] subFolderList = ManageFolder.loadFolderList(
                            "folderList_" + spinner.getSelectedItem(), MainActivity.this);
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(getBaseContext(),
                            android.R.layout.simple_dropdown_item_1line, subFolderList);
                    subFolderText.setLines(1);
                    subFolderText.setAdapter(adapter);
                }

                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });
        } // Full URL given
        else {
            // Send intent for url
            Uri webpage = Uri.parse(server);
            Intent webIntent = new Intent(Intent.ACTION_VIEW, webpage);
            startActivity(webIntent);
        }

    }

    public void open_editText(View view) {
        Intent myIntent = new Intent(this, editText.class);
        // Path "0" is passed as the String "0" to editText.
        myIntent.putExtra("Path", "0");
        startActivity(myIntent);
    }

    public void open_folder(View view) {
        // ManageFolder starts only when validate.isLicensed returns true; otherwise nothing
        // happens here.
        if (busy == false) {
            busy = true;
            if (validate.isLicensed(this) == true) {
                Intent myIntent = new Intent(this, ManageFolder.class);
                startActivity(myIntent);
            }
            busy = false;
        }
    }

    public void open_ftp(View view) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (busy == false) {
            busy = true;
            // useDropbox false leads to TransfertWebDAV, but only after validate.checkLicense
            // returns true. True opens DropboxImpl without a license check. Both are started in a
            // new task.
            if (prefs.getBoolean("useDropbox", false) == false) {
                if (validate.checkLicense(this) == true) {
                    Intent myIntent = new Intent(this, TransfertWebDAV.class);
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(myIntent);
                }
            } else {
                Intent myIntent = new Intent(this, DropboxImpl.class);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(myIntent);
            }
            busy = false;
        }
    }

    public void open_imageview(View view) {
        Intent myIntent = new Intent(this, ImageGridActivity.class);
        startActivity(myIntent);
    }

    public void open_moreOptions(View view) {
            // Starts moreOptions with no extras.
            Intent myIntent = new Intent(this, moreOptions.class);
            startActivity(myIntent);
    }

    public void open_param(View view) {
        // Request code 1 routes the return through case 1 of onActivityResult, which checks the
        // external storage path.
        startActivityForResult(new Intent(this, Preference.class), 1);
    }

    public void open_signForm(View view) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // When empty_forms_exist is false, the chooser is skipped and the signature screen opens
        // directly.
        if (prefs.getBoolean("empty_forms_exist", false) == true) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setNegativeButton(R.string.signature,
                    new android.content.DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The chooser is dismissed before the signature screen starts.
                            dialog.dismiss();
                            Intent myIntent = new Intent(MainActivity.this,
                                    UserSignature.class);
                            startActivity(myIntent);
                        }
                    }

            );
            alert.setPositiveButton(R.string.forms,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The credentials and server are read when the button is tapped, so
                            // the most recent preference values are used.
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);

                            final String login = prefs.getString("login", "default");
                            final String password = prefs.getString("password", "default");
                            final String currentFolder = prefs.getString("current_folder",
                                    "default");

                            final String server = prefs
                                    .getString("server", "default");

                            // Check if the server is a full URL
                            // if not then construct the URL
                            final String baseUrl;
                            String tempUrl = "";
                            if (server.startsWith("http") == false) {
                                tempUrl = "https://" + server
                                        + ".filehub.example/remote.php/webdav/";
                            } else {
                                tempUrl = server;
                            }
                            baseUrl = tempUrl;

                            // The space in the folder name is already encoded as %20, so folderUrl
                            // is ready for the WebDAV calls. Example: base + "empty%20forms".
                            final String urlFolderName = "empty%20forms";
                            final String folderUrl = baseUrl + urlFolderName;
                            // Listing runs on a new thread, because network calls on the main
                            // thread throw NetworkOnMainThreadException on current platforms.
                            new Thread(
                                    new Runnable() {
                                        public void run() {
                                            try {
                                                final List<String> fileNames = new ArrayList<String>();

                                                // With a network, the names come from the server.
                                                // Without one, they come from the local forms
                                                // folder, so offline selection offers only files
                                                // downloaded earlier.
                                                if (validate
                                                        .isNetworkAvailable(MainActivity.this) == true) {
                                                    // Code for WebDAV, read the files of the forms folder
                                                    Sardine sardine = SardineFactory
                                                            .begin();
                                                    // Each listing gets its own Sardine client in a
                                                    // local variable, separate from the shared field
                                                    // used by downloads.
                                                    sardine.setCredentials(login,
                                                            password);
                                                    Log.i("Resources", folderUrl);
                                                    // The WebDAV listing returns the folder itself as
                                                    // the first entry, ahead of its contents.
                                                    List<DavResource> resources = sardine
                                                            .list(folderUrl);
                                                    // remove header, or the directory itself
                                                    resources.remove(0);

                                                    // Keep only the files
                                                    List<DavResource> directoryResources = new ArrayList<DavResource>(
                                                            resources.size());
                                                    // Directories are collected into a second list and
                                                    // removed in one call afterwards. Removing them
                                                    // inside the for-each loop would throw
                                                    // ConcurrentModificationException.
                                                    for (DavResource res : resources) {
                                                        if (res.isDirectory()) {
                                                            directoryResources.add(res);
                                                        }
                                                    }
                                                    resources.removeAll(directoryResources);
                                                    // sort the list of resources in descending
                                                    // order
                                                    Collections
                                                            .sort(resources,
                                                                    new Comparator() {

                                                                        // Raw Comparator, so both arguments are cast to
                                                                        // DavResource.
                                                                        @Override
                                                                        public int compare(
                                                                                Object arg0,
                                                                                Object arg1) {
                                                                            return compareByModified(
                                                                                    (DavResource) arg0,
                                                                                    (DavResource) arg1);
                                                                        }

                                                                        // Orders newest first. Example: modified times 200
                                                                        // and 100 return -1, so the entry at 200 comes
                                                                        // before the one at 100. Equal times return 0 and
                                                                        // keep their order, since Collections.sort is
                                                                        // stable.
                                                                        public int compareByModified(
                                                                                DavResource lhsArg,
                                                                                DavResource rhsArg) {
                                                                            return lhsArg
                                                                                    .getModified()
                                                                                    .getTime() > rhsArg
                                                                                    .getModified()
                                                                                    .getTime() ? -1
                                                                                    : (lhsArg
                                                                                    .getModified()
                                                                                    .getTime() < rhsArg
                                                                                    .getModified()
                                                                                    .getTime() ? 1
                                                                                    : 0);
                                                                        }
                                                                    });

                                                    // Populate the list of files
                                                    for (DavResource d : resources) {
                                                        Log.i("Resources Sorted", d.getName()
                                                                + ":" + d.getModified());
                                                        // Only the file names go to the chooser. The full
                                                        // URL is rebuilt from folderUrl when one is picked.
                                                        fileNames.add(d.getName());
                                                    }
                                                } else {
                                                    // Reads the local copies kept by earlier downloads.
                                                    File folder = new File(
                                                            StoragePaths
                                                                    .getFormsFolderPath(MainActivity.this));
                                                    // If the folder does not exist, listFiles returns
                                                    // null, the sort below throws, and the outer catch
                                                    // shows the connection failure toast.
                                                    File[] file_list = folder
                                                            .listFiles();

                                                    // Sort the list on the basis of latest
                                                    // at top
                                                    Arrays.sort(
                                                            file_list,
                                                            new Comparator() {

                                                                @Override
                                                                public int compare(Object arg0,
                                                                                   Object arg1) {
                                                                    return compareByModifiedTime(
                                                                            (File) arg0, (File) arg1);
                                                                }

                                                                // Same newest-first rule, based on File.lastModified
                                                                // in milliseconds.
                                                                public int compareByModifiedTime(File lhsArg, File rhsArg) {
                                                                    return lhsArg.lastModified() > rhsArg
                                                                            .lastModified() ? -1
                                                                            : (lhsArg
                                                                            .lastModified() < rhsArg
                                                                            .lastModified() ? 1
                                                                            : 0);
                                                                }
                                                            });

                                                    for (File file : file_list) {
                                                        Log.d("Files",
                                                                "FileName:" + file.getName());
                                                        // Names are listed in the sorted order, newest
                                                        // first.
                                                        fileNames.add(file.getName());
                                                    }
                                                }

                                                // At least one name opens the chooser on the UI
                                                // thread. With none, the connection failure toast is
                                                // shown instead.
                                                if (fileNames.size() >= 1) {
                                                    MainActivity.this
                                                            .runOnUiThread(new Runnable() {

                                                                @Override
                                                                public void run() {
                                                                    try {
                                                                        final AlertDialog.Builder builder = new AlertDialog.Builder(
                                                                                MainActivity.this);
                                                                        builder.setTitle(R.string.pleaseSelect);
                                                                        // The adapter wraps fileNames directly, so tapped
                                                                        // positions match the sorted order.
                                                                        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                                                                                MainActivity.this,
                                                                                android.R.layout.simple_list_item_1,
                                                                                fileNames);
                                                                        builder.setNegativeButton(
                                                                                R.string.cancel,
                                                                                new DialogInterface.OnClickListener() {

                                                                                    @Override
                                                                                    public void onClick(
                                                                                            DialogInterface dialog,
                                                                                            int which) {
                                                                                        // Cancel only closes the chooser; no download
                                                                                        // starts.
                                                                                        dialog.dismiss();
                                                                                    }
                                                                                }

                                                                        );

                                                                        // A tap passes the row position, and the adapter
                                                                        // turns it back into the chosen file name.
                                                                        builder.setAdapter(
                                                                                adapter,
                                                                                new DialogInterface.OnClickListener() {

                                                                                    @Override
                                                                                    public void onClick(
                                                                                            DialogInterface dialog,
                                                                                            int position) {
                                                                                        // Example: ".../empty%20forms" + "/" + "Form A.pdf".
                                                                                        // Spaces left in the name are replaced with %20
                                                                                        // before each server call below.
                                                                                        final String fileUrl = folderUrl
                                                                                                + "/"
                                                                                                + adapter
                                                                                                .getItem(position);

                                                                                        // The download runs on its own thread, so the
                                                                                        // chooser closes and the UI stays responsive.
                                                                                        new Thread(
                                                                                                new Runnable() {
                                                                                                    public void run() {
                                                                                                        try {
                                                                                                            // Download the file if it
                                                                                                            // changed since the last
                                                                                                            // download, then open it

                                                                                                            File file = new File(
                                                                                                                    StoragePaths
                                                                                                                            .getFormsFolderPath(MainActivity.this),
                                                                                                                    StoragePaths
                                                                                                                            .sanitizeFileName(fileUrl.substring(fileUrl
                                                                                                                                    .lastIndexOf("/") + 1)));
                                                                                                            // The local target is the sanitized last URL segment
                                                                                                            // inside the forms folder. Without a network, the
                                                                                                            // download is skipped and the existing local copy is
                                                                                                            // opened.
                                                                                                            if (validate
                                                                                                                    .isNetworkAvailable(MainActivity.this) == true) {
                                                                                                                SharedPreferences prefs = PreferenceManager
                                                                                                                        .getDefaultSharedPreferences(MainActivity.this);

                                                                                                                final String login = prefs
                                                                                                                        .getString(
                                                                                                                                "login",
                                                                                                                                "default");
                                                                                                                final String password = prefs
                                                                                                                        .getString(
                                                                                                                                "password",
                                                                                                                                "default");
                                                                                                                // Assigned to the shared field, not a local
                                                                                                                // variable. The progress dialog's listeners see it
                                                                                                                // non-null and can then set abortRequested.
                                                                                                                sardine = SardineFactory
                                                                                                                        .begin();
                                                                                                                sardine.setCredentials(
                                                                                                                        login,
                                                                                                                        password);
                                                                                                                // just call with html
                                                                                                                // addressing
                                                                                                                final List<DavResource> resources = sardine
                                                                                                                        .getResources(fileUrl
                                                                                                                                .replace(
                                                                                                                                        " ",
                                                                                                                                        "%20"));
                                                                                                                // The server's modification stamp, as a string, is
                                                                                                                // compared with the one saved for this local file
                                                                                                                // name. The default "null" never matches, so a first
                                                                                                                // download always runs. Example: a saved stamp equal
                                                                                                                // to the server's skips straight to opening the
                                                                                                                // file.
                                                                                                                if (!resources
                                                                                                                        .get(0)
                                                                                                                        .getModified()
                                                                                                                        .toString()
                                                                                                                        .equals(prefs.getString(
                                                                                                                                "forms_change_"
                                                                                                                                        + file.getName(),
                                                                                                                                "null"))) {
                                                                                                                    // Download the file
                                                                                                                    MainActivity.this
                                                                                                                            .runOnUiThread(new Runnable() {
                                                                                                                                @Override
                                                                                                                                public void run() {
                                                                                                                                    // Posted to the UI thread without waiting. Later
                                                                                                                                    // runOnUiThread posts from this thread run after
                                                                                                                                    // this one in order, so progressDialog exists before
                                                                                                                                    // any progress update touches it.
                                                                                                                                    MainActivity.this.progressDialog = new ProgressDialog(MainActivity.this);
                                                                                                                                    MainActivity.this.progressDialog
                                                                                                                                            .setCancelable(true);
                                                                                                                                    MainActivity.this.progressDialog
                                                                                                                                            .setMessage(
                                                                                                                                                    getText(R.string.file));
                                                                                                                                    MainActivity.this.progressDialog
                                                                                                                                            .setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

                                                                                                                                    MainActivity.this.progressDialog
                                                                                                                                            .setProgress(0);
                                                                                                                                    // The placeholder maximum and indeterminate mode
                                                                                                                                    // apply only until the real size arrives in the next
                                                                                                                                    // UI post.
                                                                                                                                    MainActivity.this.progressDialog
                                                                                                                                            .setMax(10000);
                                                                                                                                    MainActivity.this.progressDialog
                                                                                                                                            .setIndeterminate(true);
                                                                                                                                    // set to abort the transfer when
                                                                                                                                    // the dialog is dismissed
                                                                                                                                    MainActivity.this.progressDialog
                                                                                                                                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                                                                                                                // Dismissing the dialog, including through the Back
                                                                                                                                                // key, requests an abort only while a transfer holds
                                                                                                                                                // sardine.
                                                                                                                                                @Override
                                                                                                                                                public void onDismiss(
                                                                                                                                                        DialogInterface dialog) {
                                                                                                                                                    if (sardine != null) {
                                                                                                                                                        abortRequested = true;
                                                                                                                                                    }
                                                                                                                                                }
                                                                                                                                            });
                                                                                                                                    // set to abort the transfer when we cancel
                                                                                                                                    MainActivity.this.progressDialog
                                                                                                                                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                                                                                                                // Cancel is handled the same way, because the dialog
                                                                                                                                                // is cancelable.
                                                                                                                                                @Override
                                                                                                                                                public void onCancel(
                                                                                                                                                        DialogInterface dialog) {
                                                                                                                                                    if (sardine != null) {
                                                                                                                                                        abortRequested = true;
                                                                                                                                                    }
                                                                                                                                                }
                                                                                                                                            });
                                                                                                                                    MainActivity.this.progressDialog
                                                                                                                                            .show();
                                                                                                                                }
                                                                                                                            });
                                                                                                                    // Logs the new and previous stamps, so the log shows
                                                                                                                    // why a download was started.
                                                                                                                    Log.i("Download forms",
                                                                                                                            "New:"
                                                                                                                                    + resources.get(0).getModified().toString()
                                                                                                                                    + "   Previous:"
                                                                                                                                    + prefs.getString("forms_change_" + file.getName(), "null"));

                                                                                                                    // The size in KB uses integer division. Example:
                                                                                                                    // 2,560,000 bytes gives 2500. A file under 1024
                                                                                                                    // bytes gives 0, so its progress bar has a maximum
                                                                                                                    // of 0.
                                                                                                                    int fileSizeInKB = (int) (resources.get(resources.size() - 1).getContentLength() / 1024);
                                                                                                                    // Get the webdav file in input stream
                                                                                                                    // then create output stream for the
                                                                                                                    // file, then stream both of them in
                                                                                                                    // byte to download the file

                                                                                                                    InputStream input = sardine
                                                                                                                            .get(fileUrl
                                                                                                                                    .replace(
                                                                                                                                            " ",
                                                                                                                                            "%20"));
                                                                                                                    // FileOutputStream replaces any existing local copy
                                                                                                                    // from the first byte written.
                                                                                                                    OutputStream output = new FileOutputStream(
                                                                                                                            file);
                                                                                                                    // The finally block closes both streams even when a
                                                                                                                    // read, a write or an abort throws.
                                                                                                                    try {
                                                                                                                    // Switches the bar to determinate mode with the real
                                                                                                                    // size once the stream is open.
                                                                                                                    MainActivity.this
                                                                                                                            .runOnUiThread(new Runnable() {
                                                                                                                                public void run() {
                                                                                                                                    MainActivity.this.progressDialog
                                                                                                                                            .setIndeterminate(false);
                                                                                                                                    MainActivity.this.progressDialog
                                                                                                                                            .setMax(fileSizeInKB);
                                                                                                                                    MainActivity.this.progressDialog
                                                                                                                                            .setMessage(getText(R.string.file)
                                                                                                                                                    + Long.valueOf(fileSizeInKB).toString()
                                                                                                                                                    + " "
                                                                                                                                                    + getText(R.string.kb));
                                                                                                                                }
                                                                                                                            });
                                                                                                                    // Reads in chunks of up to 1024 bytes. Each chunk
                                                                                                                    // posts one progress update to the UI thread.
                                                                                                                    byte data[] = new byte[1024];
                                                                                                                    long total = 0;
                                                                                                                    int count;
                                                                                                                    while ((count = input
                                                                                                                            .read(data)) != -1) {
                                                                                                                        total += count;
                                                                                                                        output.write(
                                                                                                                                data,
                                                                                                                                0,
                                                                                                                                count);
                                                                                                                        // A final copy for the inner Runnable. Example:
                                                                                                                        // after three full 1024-byte reads, total is 3072
                                                                                                                        // and the bar shows 3.
                                                                                                                        final int downloadedInKB = (int) (total / 1024);
                                                                                                                        MainActivity.this
                                                                                                                                .runOnUiThread(new Runnable() {
                                                                                                                                    @Override
                                                                                                                                    public void run() {
                                                                                                                                        MainActivity.this.progressDialog
                                                                                                                                                .setProgress(downloadedInKB);
                                                                                                                                    }
                                                                                                                                });
                                                                                                                        // check here if we need to abort
                                                                                                                        if (abortRequested == true) {
                                                                                                                            // abort() stops the request, so the next read
                                                                                                                            // throws. That exception's text decides between the
                                                                                                                            // abort toast and the error toast in the catch
                                                                                                                            // below.
                                                                                                                            sardine.abort();
                                                                                                                        }
                                                                                                                    }
                                                                                                                    } finally {
                                                                                                                    // The output is closed first, so the bytes written
                                                                                                                    // so far are flushed to the file before the input is
                                                                                                                    // closed.
                                                                                                                    output.close();
                                                                                                                    input.close();
                                                                                                                    }
                                                                                                                    // The new stamp is saved only after the loop ends
                                                                                                                    // without an exception. An aborted or failed
                                                                                                                    // download is therefore retried the next time this
                                                                                                                    // file is picked.
                                                                                                                    prefs.edit()
                                                                                                                            .putString(
                                                                                                                                    "forms_change_"
                                                                                                                                            + file.getName(),
                                                                                                                                    resources
                                                                                                                                            .get(0)
                                                                                                                                            .getModified()
                                                                                                                                            .toString()).apply();

                                                                                                                }
                                                                                                            }
                                                                                                            // View the downloaded file
                                                                                                            String mimeType = URLConnection
                                                                                                                    .guessContentTypeFromName(fileUrl);
                                                                                                            // The log includes getTotalSpace, which reports the
                                                                                                            // size of the partition holding the file, not the
                                                                                                            // file's length.
                                                                                                            Log.i("file dwl",
                                                                                                                    file.getName()
                                                                                                                            + ","
                                                                                                                            + file.getTotalSpace()
                                                                                                                            + ","
                                                                                                                            + mimeType);
                                                                                                            if (mimeType == null
                                                                                                                    || mimeType == "null") {
                                                                                                                mimeType = "*/*";
                                                                                                            }
                                                                                                            // Opens the local file, whether it was just
                                                                                                            // downloaded, unchanged on the server, or opened
                                                                                                            // offline. If no app handles the type, the exception
                                                                                                            // goes to the catch below.
                                                                                                            Intent intent = new Intent();
                                                                                                            intent.setAction(android.content.Intent.ACTION_VIEW);
                                                                                                            intent.setDataAndType(
                                                                                                                    Uri.fromFile(file),
                                                                                                                    mimeType);
                                                                                                            startActivity(intent);
                                                                                                        } catch (final Exception eException) {
                                                                                                            Log.v("ERROR", eException.toString());
                                                                                                            // Any exception whose text contains "abort", in any
                                                                                                            // letter case, is reported as a user abort.
                                                                                                            // Everything else, including a failed viewer launch,
                                                                                                            // shows the download error toast.
                                                                                                            final boolean finalAbort = eException
                                                                                                                    .toString().toLowerCase()
                                                                                                                    .contains("abort");
                                                                                                            MainActivity.this
                                                                                                                    .runOnUiThread(new Runnable() {
                                                                                                                        @Override
                                                                                                                        public void run() {
                                                                                                                            if (finalAbort == true) {
                                                                                                                                Toast.makeText(
                                                                                                                                        MainActivity.this,
                                                                                                                                        R.string.transfert_abort,
                                                                                                                                        Toast.LENGTH_SHORT)
                                                                                                                                        .show();
                                                                                                                            } else {
                                                                                                                                Toast.makeText(
                                                                                                                                        MainActivity.this,
                                                                                                                                        R.string.dwlerror,
                                                                                                                                        Toast.LENGTH_SHORT)
                                                                                                                                        .show();
                                                                                                                            }
                                                                                                                        }
                                                                                                                    });
                                                                                                        }
                                                                                                        // Runs after every attempt, successful or not. It
                                                                                                        // clears the shared client and the abort flag so the
                                                                                                        // next download starts clean.
                                                                                                        sardine = null;
                                                                                                        abortRequested = false;
                                                                                                        // Dismissing here also fires the dismiss listener.
                                                                                                        // sardine is already null by then, so no abort is
                                                                                                        // requested.
                                                                                                        if (MainActivity.this.progressDialog != null) {
                                                                                                            MainActivity.this.progressDialog
                                                                                                                    .dismiss();
                                                                                                        }
                                                                                                    }
                                                                                                }
                                                                                        ).start();
                                                                                    }
                                                                                }

                                                                        );
                                                                        // Back closes the chooser, and the empty cancel
                                                                        // listener does nothing further.
                                                                        builder.setCancelable(true);
                                                                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                                            @Override
                                                                            public void onCancel(DialogInterface dialog) {
                                                                            }
                                                                        });
                                                                        builder.show();
                                                                    } catch (Exception E) {
                                                                        // Errors while building or showing the chooser are
                                                                        // only logged.
                                                                        Log.d("online failed", E.toString());
                                                                    }
                                                                }
                                                            });

                                                } else {
                                                    // Reached when listing succeeded but found no files.
                                                    Toast.makeText(MainActivity.this,
                                                            R.string.transfert_connect_fail, Toast.LENGTH_SHORT).show();
                                                }
                                            } catch (final Exception eException) {
                                                // Any failure in the listing thread lands here. The
                                                // toast is chosen from the exception text.
                                                eException.printStackTrace();
                                                MainActivity.this
                                                        .runOnUiThread(new Runnable() {

                                                            @Override
                                                            public void run() {
                                                                // A "404" in the exception text, such as when the
                                                                // empty forms folder is missing on the server, gives
                                                                // the folder-not-present message. Anything else
                                                                // gives the connection failure toast.
                                                                if (eException.toString()
                                                                        .contains("404") == true) {
                                                                    Toast.makeText(
                                                                            MainActivity.this,
                                                                            R.string.gridview_foldernotpresent,
                                                                            Toast.LENGTH_SHORT)
                                                                            .show();
                                                                } else {
                                                                    Toast.makeText(
                                                                            MainActivity.this,
                                                                            R.string.transfert_connect_fail,
                                                                            Toast.LENGTH_SHORT)
                                                                            .show();
                                                                }
                                                            }
                                                        });

                                            }
                                        }
                                    }
                            ).start();

                        }

                    }
            );
            // Back closes the signature or forms choice without starting anything.
            alert.setCancelable(true);
            alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                }
            });
            alert.show();
        } else {
            // Without empty forms there is nothing to choose from, so the signature screen opens
            // directly.
            Intent myIntent = new Intent(this, UserSignature.class);
            startActivity(myIntent);
        }
    }

    public void open_videoRecorder(View view) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // VideoApp defaults to true and selects the in-app RecordVideo screen when a camera is
        // present. First-run probing sets it to false on the matching devices, which sends
        // recording to an external app.
        if (prefs.getBoolean("VideoApp", true) == true) {
            if (prefs.getBoolean("CamSupport", true) == true) {
                Intent myIntent = new Intent(this, RecordVideo.class);
                startActivity(myIntent);
            } else {
                Toast.makeText(this, R.string.video_nocam, Toast.LENGTH_SHORT).show();
            }
        } else {
            try {
                // The same path builder as photos, here with the ".mp4" extension and the "video"
                // type.
                String Path = StoragePaths.buildTimestampedPath(this,
                        ".mp4", "video");
                File file = new File(Path);
                Intent myIntent = new Intent(
                        MediaStore.ACTION_VIDEO_CAPTURE);
                // The external recorder is asked to write to this file Uri. No result is handled,
                // because startActivity is used.
                myIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                startActivity(myIntent);
            } catch (ActivityNotFoundException e) {
                // Shown when no installed app handles ACTION_VIDEO_CAPTURE.
                Toast.makeText(this, R.string.main_no_app, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
