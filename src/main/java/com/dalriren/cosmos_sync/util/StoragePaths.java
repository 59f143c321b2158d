package com.dalriren.cosmos_sync.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.dalriren.cosmos_sync.R;

import java.io.File;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StoragePaths {


    /**
     * Build the folder/filename tag from current preferences.
     * Format: "site folder subFolder" with spaces replaced by underscores.
     */
    public static String buildFolderTag(Context c) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
        String site = sp.getString("pref_site", "default").replace(" ", "_");
        String foldername = sp.getString("current_folder", "default").replace(" ", "_");
        String subfolder = sp.getString("sub_folder", "default").replace(" ", "_");
        // Spaces inside each value become underscores so that single spaces separate exactly three
        // fields. For example, site "North Yard", folder "A" and sub-folder "B" give "North_Yard A
        // B". Callers split or rejoin the tag on those spaces.
        return site + " " + foldername + " " + subfolder;
    }

    /**
     * Generates the audio file path for use.
     * If path is null -> create new filename with timestamp in the user folder.
     * If path is given -> replace extension with ".mp3".
     *
     * @param currentActivity the calling context
     * @param path               existing path or null
     * @return resolved audio file path ending with .mp3
     */
    public static String getAudioFilePath(Context currentActivity, String path) {

        if (path == null) {

            String filename = "";
            // The time part uses dots rather than colons, so the generated name contains no colon.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss");
            String currentDateandTime = sdf.format(new Date());

            filename = buildFolderTag(currentActivity) + " audio_" + currentDateandTime + ".mp3";

            path = getUserFolderPath(currentActivity) + filename;
            return path;

        } else {
            // The path must contain a '.', or substring throws. Everything after the last dot
            // anywhere in the path is replaced.
            return path.substring(0, path.lastIndexOf(".")) + ".mp3";
        }
    }

    /**
     * Builds "<tag> <name>_<timestamp><extension>" in the user folder. The extension must carry
     * its own leading dot. For example, ".html" with "logOUT" gives "site folder sub
     * logOUT_yyyy-MM-dd_HH.mm.ss.html".
     */
    public static String buildTimestampedPath(Context currentActivity, String extension, String name) {

        String path = "";
        String filename = "";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss");
        String currentDateandTime = sdf.format(new Date());

        filename = buildFolderTag(currentActivity) + " " + name + "_" + currentDateandTime + extension;

        path = getUserFolderPath(currentActivity) + filename;
        return path;

    }



    /**
     * Sanitizes a filename by removing accents, trailing dots, and replacing
     * special characters with underscores.
     *
     * @param name the raw filename or tag
     * @return the sanitized filename
     */
    public static String sanitizeFileName(String name) {
        // Remove accents
        name = Normalizer.normalize(name, Normalizer.Form.NFD);
        // After NFD, accents are separate combining marks at or above U+007F and are stripped
        // here. Every other non-ASCII character, including surrogate pairs, is dropped too, so "é"
        // becomes "e" and a wholly non-ASCII name becomes empty.
        name = name.replaceAll("[\\u007F-\\uFFFF]*", "");

        // Remove trailing dots
        while (name.endsWith(".")) {
            // Only trailing dots are removed; inner dots are kept. A name made only of dots ends
            // up empty.
            name = name.substring(0, name.length() - 1);
        }

        // Replace special characters with underscores
        return name.replaceAll("[`\\\\+*^;:,/\\|<>\"''\\?\\{\\}\\[\\]% ]", "_");
    }

    /**
     * Get the path of the user folder where cosmos files should be saved.
     *
     * @param c Any Context
     * @return the path as a String
     */
    public static String getUserFolderPath(Context c) {
        // The login is appended directly to folder_name with no separator. A folder without the
        // login suffix is moved to the per-user name when it exists. With an empty login, both
        // File objects name the same folder.
        String userfolderpath;
        File userfolder;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
        String username = sp.getString("login", "");

        if (sp.getBoolean("ext_storage", false)) {
            File folder = new File(sp.getString("ext_storage_path", "") + "/" + c.getString(R.string.folder_name));
            userfolder = new File(sp.getString("ext_storage_path", "") + "/" + c.getString(R.string.folder_name) + username);
            userfolderpath = sp.getString("ext_storage_path", "") + "/" + c.getString(R.string.folder_name) + username + "/";

            if (folder.exists()) {
                folder.renameTo(userfolder);
            }
        } else {
            File folder = new File(Environment.getExternalStorageDirectory() + "/" + c.getString(R.string.folder_name));
            userfolder = new File(Environment.getExternalStorageDirectory() + "/" + c.getString(R.string.folder_name) + username);
            userfolderpath = Environment.getExternalStorageDirectory() + "/" + c.getString(R.string.folder_name) + username + "/";

            if (folder.exists()) {
                folder.renameTo(userfolder);
            }
        }

        // mkdir creates only the last level. The path is returned whether or not the folder exists
        // afterwards.
        if (!userfolder.isDirectory()) {
            userfolder.mkdir();
        }
        return userfolderpath;
    }

    /**
     * Get the last word of a string
     *
     * @param phrase the phrase to convert
     * @return the last word of the string
     */
    public static String getLastWord(String phrase) {
        // Trailing empty strings are dropped by split, so "a b " gives "b" and "" gives "". A
        // string of only spaces yields an empty array, and the index below throws.
        String[] strArray = phrase.split(" ");
        return strArray[strArray.length - 1];
    }

    /**
     * Shared folder with no per-user suffix and no rename step, unlike getUserFolderPath.
     */
    public static String getLocalFolderPath(Context c) {
        String localfolderpath;
        File localfolder;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);

        if (sp.getBoolean("ext_storage", false)) {
            localfolder = new File(sp.getString("ext_storage_path", "") + "/" + c.getString(R.string.localfolder_name));
            localfolderpath = sp.getString("ext_storage_path", "") + "/" + c.getString(R.string.localfolder_name) + "/";
        } else {
            localfolder = new File(Environment.getExternalStorageDirectory() + "/" + c.getString(R.string.localfolder_name));
            localfolderpath = Environment.getExternalStorageDirectory() + "/" + c.getString(R.string.localfolder_name) + "/";
        }

        if (!localfolder.isDirectory()) {
            localfolder.mkdir();
        }
        return localfolderpath;
    }

    /**
     * Always under primary external storage; the ext_storage preference is not consulted here.
     * Like getUserFolderPath, an unsuffixed folder is moved to the per-user name.
     */
    public static String getHiddenFolderPath(Context c) {

        String username;
        File hiddenFolder;
        File userhiddenFolder;
        String hiddenFolderpath;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);

        username = sp.getString("login", "");

        hiddenFolder = new File(Environment.getExternalStorageDirectory() + "/" + c.getString(R.string.localhidden_name));
        userhiddenFolder = new File(Environment.getExternalStorageDirectory() + "/" + c.getString(R.string.localhidden_name) + username);
        hiddenFolderpath = Environment.getExternalStorageDirectory() + "/" + c.getString(R.string.localhidden_name) + username + "/";

        if (hiddenFolder.exists()) {
            hiddenFolder.renameTo(userhiddenFolder);
        }

        if (!userhiddenFolder.isDirectory()) {
            userhiddenFolder.mkdir();
        }

        return hiddenFolderpath;

    }

    public static String getFormsFolderPath(Context c) {

        String hiddenFolderpath = getHiddenFolderPath(c);

        // hiddenFolderpath already ends with "/", so this holds "//forms". File treats the doubled
        // separator as one.
        String formFolderpath = hiddenFolderpath + "/forms";

        File formFolder = new File(formFolderpath);

        if (!formFolder.isDirectory()) {
            formFolder.mkdir();
        }

        return formFolderpath + "/";

    }

    public static String getFolderPath(Context c) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
        // Unlike buildFolderTag, spaces are kept and the fields are joined with "/".
        return sp.getString("pref_site", "default") + "/" + sp.getString("current_folder", "default") + "/" + sp.getString("sub_folder", "default");
    }

    /**
     * @return True if the screen size is large or xlarge
     */
    public static boolean isLargeScreen(Context c) {
        // Only the size bits of screenLayout are compared; small, normal and undefined sizes
        // return false.
        boolean isXLargeScreen = (c.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
        boolean isLargeScreen = (c.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;
        return isXLargeScreen || isLargeScreen;
    }
}
