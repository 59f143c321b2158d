/*
 * Builds login and logout HTML pages from one raw template by replacing $-placeholders with
 * folder, location, date and link values, and writes each page as a timestamped file in the user
 * folder. The login page stores its time and folder in shared preferences. The logout page reads
 * them back to show a session duration, so that box appears only if a login page was written
 * earlier for the same folder. Both methods return false only when the page file cannot be
 * written.
 */
package com.dalriren.cosmos_sync.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.dalriren.cosmos_sync.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

public class HtmlReportWriter {

    /**
     * Each search resumes after the inserted text, so a replacement that contains the searched
     * text is not scanned again.
     */
    public static void replaceAllInBuilder(StringBuilder sb, String find, String replace) {
        int idx = sb.indexOf(find);
        while (idx != -1) {
            sb.replace(idx, idx + find.length(), replace);
            idx = sb.indexOf(find, idx + replace.length());
        }
    }

    public static boolean writeLoginPage(
            final Context c,
            Location loc,
            String reversedLocation,
            String prefix) {
        // The name has the form "site folder subfolder prefix_timestamp.html", so replacing its
        // spaces with slashes later turns it into a folder-relative path.
        String htmlcompletefilename = StoragePaths.buildTimestampedPath(c, ".html", prefix);
        String folderTag = StoragePaths.buildFolderTag(c);

        File file = new File(htmlcompletefilename);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
        String server = sp.getString("server", "default");

        // A value without a scheme is taken as a server name and expanded into a file-browser URL
        // ending in a "dir=" query, to which the folder path is appended.
        if(!server.startsWith("http")) {
            server = "https://" + server + ".filehub.example/index.php/apps/files/?dir=";
        }

        StringBuilder text = new StringBuilder();

        try {
            InputStream is = c.getResources().openRawResource(R.raw.location);
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line;
            while((line = br.readLine()) != null){
                // Lines are joined without separators because readLine drops line endings. If
                // reading fails, the error is only logged and the page is built from whatever was
                // read.
                text.append(line);
            }
            br.close();
        }catch(IOException e){
            Log.d("Error", e.toString());
        }

        SimpleDateFormat df = new SimpleDateFormat("EEE, d MMMM yyyy");
        SimpleDateFormat hour = new SimpleDateFormat("HH:mm:ss Z");
        Date currentDate = new Date();

        replaceAllInBuilder(text, "$FOLDERNAME", folderTag.replace(" ", "/"));
        replaceAllInBuilder(text, "$LATITUDE", String.valueOf(loc.getLatitude()));
        replaceAllInBuilder(text, "$LONGITUDE", String.valueOf(loc.getLongitude()));
        replaceAllInBuilder(text, "$PRECISION", String.valueOf(loc.getAccuracy()));
        replaceAllInBuilder(text, "$REVERSELOCATION", TextUtils.htmlEncode(reversedLocation));
        replaceAllInBuilder(text, "$DATE", df.format(currentDate));
        replaceAllInBuilder(text, "$HOUR", hour.format(currentDate));
        replaceAllInBuilder(text, "$FOLDERLINK", server + file.getName().replace(" ","/"));

        // writeLogoutPage compares against these two values. They are committed before the file is
        // written, so they are kept even if the write fails.
        sp.edit().putLong("lastLogINTime", currentDate.getTime()).commit();
        sp.edit().putString("lastLogINFolder", sp.getString("current_folder", "default").replace(" ", "_")).commit();

        try {
            FileWriter fw = new FileWriter(file);
            fw.write(text.toString());
            fw.flush();
            fw.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    public static boolean writeLogoutPage(
            final Context c,
            Location loc,
            String reversedLocation,
            String comments) {

        String htmlcompletefilename = StoragePaths.buildTimestampedPath(c, ".html", "logOUT");
        String folderTag = StoragePaths.buildFolderTag(c);

        File file = new File(htmlcompletefilename);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
        String server = sp.getString("server", "default");
        // The same preference is read twice: one copy becomes the browse link and the other the
        // WebDAV base for audio sources and downloads.
        String webdavServer = sp.getString("server", "default");

        if(!server.startsWith("http")) {
            server = "https://" + server + ".filehub.example/index.php/apps/files/?dir=";
        }
        if(!webdavServer.startsWith("http")) {
            webdavServer = "https://" + webdavServer + ".filehub.example/remote.php/webdav/";
        }

        StringBuilder text = new StringBuilder();

        try {
            InputStream is = c.getResources().openRawResource(R.raw.location);
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line;
            while((line = br.readLine()) != null){
                text.append(line);
            }
            br.close();
        }catch(IOException e){
            Log.d("Error", e.toString());
        }

        SimpleDateFormat df = new SimpleDateFormat("EEE, d MMMM yyyy");
        SimpleDateFormat hour = new SimpleDateFormat("HH:mm:ss Z");
        Date currentDate = new Date();

        replaceAllInBuilder(text, "$FOLDERNAME", folderTag.replace(" ", "/"));
        replaceAllInBuilder(text, "$LATITUDE", String.valueOf(loc.getLatitude()));
        replaceAllInBuilder(text, "$LONGITUDE", String.valueOf(loc.getLongitude()));
        replaceAllInBuilder(text, "$PRECISION", String.valueOf(loc.getAccuracy()));
        replaceAllInBuilder(text, "$REVERSELOCATION", TextUtils.htmlEncode(reversedLocation));
        replaceAllInBuilder(text, "$DATE", df.format(currentDate));
        replaceAllInBuilder(text, "$HOUR", hour.format(currentDate));
        replaceAllInBuilder(text, "$FOLDERLINK", server + file.getName().replace(" ", "/"));

        // The duration is shown only when the current folder, underscored as at login, equals the
        // stored login folder. The two different defaults stop an unset login folder from matching
        // an unset current folder.
        if(sp.getString("current_folder", "default").replace(" ", "_").equals(sp.getString("lastLogINFolder", "default2"))) {
            long difference = currentDate.getTime() - sp.getLong("lastLogINTime", 0);
            // A difference equal to the current time means no login time was stored, so the
            // duration is shown as zero.
            if(difference == currentDate.getTime()) {
                difference = 0;
            }

            // Hours and zero-padded minutes: 5,430,000 ms gives 1 hour and 90 % 60 = 30 minutes,
            // so "1:30".
            String diff = (int) (difference / (1000 * 60 * 60)) + String.format(":%02d", (int) (difference / (1000 * 60)) % 60);
            replaceAllInBuilder(text, "'box duration hide'", "'box duration'");
            // $DURATIONWORD is replaced before $DURATION because the shorter placeholder is a
            // prefix of the longer one and would otherwise consume it.
            replaceAllInBuilder(text, "$DURATIONWORD", c.getString(R.string.duration));
            replaceAllInBuilder(text, "$DURATION", diff);
        }

        String[] commentslines = comments.split("\n");
        String commentcode = "";

        for(String commentline : commentslines) {
            // A line such as "a::b::clip.mp3" gives three parts and adds both texts plus an audio
            // player and a download link for clip.mp3 under the WebDAV folder path. Two parts add
            // the texts only, and any other count is skipped.
            String[] comment = commentline.split("::");
            if(comment.length == 3)
                commentcode += "<span>" + TextUtils.htmlEncode(comment[0]) + "</br>" + TextUtils.htmlEncode(comment[1]) + "</span><br/><br/>" +
                        "<audio controls><source src=\"" + webdavServer + folderTag.replace(" ","/") + "/" + TextUtils.htmlEncode(comment[2]) +
                        "\" type=\"audio/mpeg\"></audio><br/><span class=\"download\"><a href=\"" + webdavServer + folderTag.replace(" ","/") + "/" + TextUtils.htmlEncode(comment[2]) + "\"><i class=\"fa fa-download\"></i></a></span>";
            else if(comment.length == 2)
                commentcode += "<span>" + TextUtils.htmlEncode(comment[0]) + "</br>" + TextUtils.htmlEncode(comment[1]) + "</span><br/><br/>";

        }

        // The comment box is unhidden only when at least one line produced markup; otherwise its
        // placeholder is left as it is.
        if(! commentcode.equals("")) {
            replaceAllInBuilder(text, "box comment hide", "box comment");
            replaceAllInBuilder(text, "$COMMENTCODE", commentcode);
        }

        try {
            FileWriter fw = new FileWriter(file);
            fw.write(text.toString());
            fw.flush();
            fw.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;

    }
}
