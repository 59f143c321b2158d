/*
 * Static helpers that turn a byte count into a readable size, read a whole text stream into one
 * string, and copy the first matching entry of a zip archive into a temp file in the app's
 * external cache. The methods share no state and can be called in any order.
 */
package com.dalriren.cosmos_sync.util;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileHelper {

    /**
     * Picks the largest unit power that fits, so 1536 bytes with si false gives exp 1, prefix "Ki"
     * and "1.5 KiB", and with si true gives "1.5 kB".
     */
    public static String formatFileSize(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * Every line, the last one included, ends with '\n', so line endings come out normalised. The
     * given stream is closed here, and an empty stream yields "".
     */
    public static String readStreamAsText(InputStream is) throws IOException {
        String s = "";
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        String temp;
        while ((temp = br.readLine()) != null) {
            s += (temp + '\n');
        }
        is.close();
        return s;
    }

    public static String extractMatchingZipEntry(String zipPath, String pattern, Context context) {
        try {
            FileInputStream fin = new FileInputStream(zipPath);
            ZipInputStream zin = new ZipInputStream(new BufferedInputStream(fin));
            byte[] buffer = new byte[1024];
            boolean isMatch = false;
            String matchingPath = null;
            // Stops at the first entry whose name contains the pattern
            for (ZipEntry ze = null; (ze = zin.getNextEntry()) != null && !isMatch; ) {
                if (isMatch == false && ze.getName().contains(pattern)) {
                    isMatch = true;
                    String[] result = ze.getName().split("\\.");
                    // The temp file takes the entry's last dot-separated part, lowercased, as its
                    // suffix, so "docs/Report.PDF" is copied to a ".pdf" file.
                    File temp = File.createTempFile("csuzip", "." + result[result.length-1].toLowerCase(), context.getExternalCacheDir());
                    FileOutputStream fout = new FileOutputStream(temp);
                    for (int c = zin.read(buffer); c != -1; c = zin.read(buffer)) {
                        fout.write(buffer, 0, c);
                    }
                    fout.close();
                    zin.closeEntry();
                    matchingPath = temp.getAbsolutePath();
                    Log.i("UnzipFiltered", matchingPath);
                }
            }
            zin.close();
            // Null here means no entry name contained the pattern; an IOException also ends in
            // null below.
            return (isMatch ? matchingPath : null);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
