/*
 * Shares a remote folder as a short public link, either by SMS through an HTTP SMS gateway or
 * through any app that accepts plain text. The flow starts at showShareOptions and goes to
 * shareLink, which picks a message template, then to showSmsDialog or shareViaOther. Both of those
 * call createShortLink on a worker thread and merge the link into the template with fillTemplate.
 * Every step reads the same default SharedPreferences: login, password and server for
 * authentication, and pref_site, current_folder and sub_folder for the folder path. The last SMS
 * recipient is kept as a small file in that folder by savePhoneNumber and read back by
 * loadPhoneNumber, while a local phone book lives in the SMSPhoneBook preference.
 */
package com.dalriren.cosmos_sync.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalriren.cosmos_sync.R;

import de.aflx.sardine.Sardine;
import de.aflx.sardine.SardineFactory;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static helpers and no fields; all shared state is in the default SharedPreferences.
 * Methods that reach the UI from worker threads cast the context to Activity, so callers of
 * showShareOptions, showSmsDialog and shareViaOther must pass an Activity.
 */
public class ShareUtils {

    /**
     * Entry point of the sharing flow. When offline it shows only a short toast. The positive
     * button leads to the SMS path and the neutral one to other apps, both through shareLink with
     * the matching sms flag. The cancel listener is empty because the dialog closes itself when
     * any button is pressed.
     */
    public static void showShareOptions(final Context context) {
        if (!HttpUtils.isNetworkConnected(context)) {
            Toast.makeText(context, context.getString(R.string.wiz1_needInternet),
                    Toast.LENGTH_SHORT).show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.fold_saving);
            builder.setMessage(R.string.sharehow).setPositiveButton(
                    R.string.smsdirect, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            shareLink(context, true);
                        }
                    }
            ).setNeutralButton(R.string.otheroptions, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    shareLink(context, false);
                }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            builder.show();
        }
    }

    public static void shareLink(final Context context, final boolean sms) {
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // Seeds smsText with the default template the first time, so the split below always has
        // something to offer. commit writes synchronously, so the read on the next line already
        // sees the value.
        if (sharedPref.getString("smsText", "").equals("")) {
            sharedPref.edit().putString("smsText", context.getString(R.string.smsdefault)).commit();
        }
        String bodysms = sharedPref.getString("smsText", "");
        // Templates are separated by ";". For example, "Hi $LINK;Files in $FOLDER" gives two
        // entries and a picker, while "Hi $LINK" gives one entry and goes straight on. A single
        // template therefore cannot contain a literal semicolon.
        String[] mArray = bodysms.split(";");
        // With a single template no picker is shown; the sms flag alone decides between the SMS
        // dialog and the share intent.
        if (mArray.length == 1) {
            String template = mArray[0];
            if (sms) {
                showSmsDialog(context, template);
            } else {
                shareViaOther(context, template);
            }
        } else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.pleaseSelect);

            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                    android.R.layout.simple_list_item_1, mArray);
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

            // Each row is a raw template; the sms flag captured from the outer call decides where
            // the chosen one is sent.
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int item) {
                    String template = adapter.getItem(item);
                    if (sms) {
                        showSmsDialog(context, template);
                    } else {
                        shareViaOther(context, template);
                    }
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Asks the sharing API whether a share exists for path, authenticating with the stored login
     * and password. Returns true only when the reply text contains a statuscode element of 100.
     * Any other reply, or any exception (which is logged), gives false.
     */
    public static boolean isFileShared(final Context context, String path) {
        boolean result = false;
        try {
            final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

            final String login = sharedPref.getString("login", "default");
            final String password = sharedPref.getString("password", "default");
            final String server = sharedPref.getString("server", "default");

            // Builds a Basic authentication token: "login:password" encoded as Base64 without line
            // breaks, then handed to HttpUtils with the request.
            String loginPassword = login + ":" + password;
            String auth = Base64.encodeToString(loginPassword.getBytes(), Base64.NO_WRAP);
            // The server preference comes in two forms. A bare name is expanded into a host under
            // the fixed domain. A value starting with http is taken as a full WebDAV URL, and its
            // /remote.php/webdav/ part is swapped for the sharing API path. If that segment is
            // absent, replace changes nothing and the URL is used as given.
            String url = "https://" + server + ".storagehost.example/ocs/v1.php/apps/files_sharing/api/v1/shares";

            if (server.startsWith("http")) {
                url = server.replace("/remote.php/webdav/",
                        "/ocs/v1.php/apps/files_sharing/api/v1/shares");
            }

            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("path", path));

            String dataResponse = HttpUtils.getHttps(url, auth, params);
            Log.d("GetShareSMS", dataResponse);

            // Success is decided by a plain text search of the XML reply, not by parsing it.
            if (dataResponse.contains("<statuscode>100</statuscode>"))
                result = true;
        } catch (Exception e) {
            Log.e("GetShareSMS", "fail : " + e.toString());
        }
        return result;
    }

    /**
     * Builds the final message text. $LINK marks where the link goes; if it is absent, the link is
     * appended after a space. For example, "Photos in $FOLDER" with folder "trip" and link L
     * becomes "Photos in trip L". String.replace substitutes every occurrence of each token.
     */
    private static String fillTemplate(Context context, String template, String url) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        Boolean isUrlOk = false;

        if (template.contains("$LINK")) {
            isUrlOk = true;
            template = template.replace("$LINK", url);
        }

        // $FOLDER, $SUBFOLDER and $MAINFOLDER read the same preferences that createShortLink uses
        // to build the shared path, so the text names the folder that was shared. Replacing
        // $FOLDER first leaves the other two tokens intact, because in them "FOLDER" is preceded
        // by SUB or MAIN rather than by "$".
        template = template.replace("$FOLDER", sharedPref.getString("current_folder", "default"));
        template = template.replace("$SUBFOLDER", sharedPref.getString("sub_folder", "default"));
        template = template.replace("$MAINFOLDER", sharedPref.getString("pref_site", "main"));

        if (!isUrlOk)
            template = template + " " + url;

        return template;
    }

    /**
     * Makes sure the folder pref_site/current_folder/sub_folder exists on the WebDAV server and
     * creates a public share for it. It then posts the share URL to a link-shortening service and
     * returns the "shorturl" field of the JSON reply. It makes several blocking network calls, so
     * both callers run it on a worker thread. Any failure, including a non-numeric
     * daysExpiredShare, is thrown to the caller, which turns it into a toast.
     */
    private static String createShortLink(Context context) throws Exception {

        try {
            final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

            final String login = sharedPref.getString("login", "default");
            final String password = sharedPref.getString("password", "default");
            String loginPassword = login + ":" + password;
            String auth = Base64.encodeToString(loginPassword.getBytes(), Base64.NO_WRAP);

            final String server = sharedPref.getString("server", "default");
            // Reads the same key as server; it is used only to build the sharing API URL below.
            final String serverApi = sharedPref.getString("server", "default");
            String sitePathName = sharedPref.getString("pref_site", "main");
            String currentFolder = sharedPref.getString("current_folder", "default");
            String subFolder = sharedPref.getString("sub_folder", "default");

            // Expiry in days, stored as text with a default of 45. A value of zero or less sends
            // no expiry date at all.
            int daysExpired = Integer.valueOf(sharedPref.getString("daysExpiredShare", "45"));

            // Follows the same two-form server rule as isFileShared. Here, though, a bare name
            // expands to the WebDAV root, and a full URL is used unchanged, so it needs a trailing
            // "/" for the concatenations below to form valid paths.
            String webdavUrl = server;
            if (!server.startsWith("http"))
                webdavUrl = "https://" + server + ".storagehost.example/remote.php/webdav/";

            Sardine sardine = SardineFactory.begin();
            sardine.setCredentials(login, password);

            // Each level is checked and created parent first, because WebDAV creates a collection
            // only inside an existing one. The share request below needs the full path to exist.
            // Folders that already exist are left as they are.
            if (!sardine.exists(webdavUrl + sitePathName))
                sardine.createDirectory(webdavUrl + sitePathName);

            if (!sardine.exists(webdavUrl + sitePathName + "/" + currentFolder))
                sardine.createDirectory(webdavUrl + sitePathName + "/" + currentFolder);

            if (!sardine.exists(webdavUrl + sitePathName + "/" + currentFolder + "/" + subFolder)) {
                sardine.createDirectory(webdavUrl + sitePathName + "/" + currentFolder + "/" + subFolder);
            }

            String url = "https://" + serverApi + ".storagehost.example/ocs/v1.php/apps/files_sharing/api/v1/shares";

            if (serverApi.startsWith("http")) {
                url = serverApi.replace("/remote.php/webdav/",
                        "/ocs/v1.php/apps/files_sharing/api/v1/shares");
            }

            List<NameValuePair> params = new ArrayList<>();
            // The share path is relative to the WebDAV root, has no leading slash, and matches the
            // folder just ensured above.
            params.add(new BasicNameValuePair("path", sitePathName + "/" + currentFolder + "/" + subFolder));
            params.add(new BasicNameValuePair("shareType", "3")); //public

            // The expiry date is now plus daysExpired calendar days in the device's default time
            // zone, formatted as yyyy-MM-dd. With 45, it is the date 45 days ahead. Calendar.add
            // rolls over month and year ends.
            if (daysExpired > 0) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                // convert date to calendar
                Date c = new Date();
                Calendar ca = Calendar.getInstance();
                ca.setTime(c);
                ca.add(Calendar.DATE, daysExpired);
                Date newDate = ca.getTime();

                params.add(new BasicNameValuePair("expireDate", dateFormat.format(newDate)));
            }

            String dataResponse = HttpUtils.postHttps(url, auth, params);
            Log.d("Data post:", dataResponse);

            // The reply is read as flat key/value pairs. The statuscode is only logged and never
            // checked, so a failed share shows up later, when the shortener or the JSON parsing
            // fails.
            ContentValues values = HttpUtils.parseXmlValues(dataResponse);
            String code = values.getAsString("statuscode");
            String shareUrl = values.getAsString("url");

            Log.d("Data post code:", code);
            Log.d("Data post url:", shareUrl);

            //external function to shorten the link
            List<NameValuePair> paramsLink = new ArrayList<>();
            // Asks the shortener for a JSON reply. HttpUtils is given no Basic credentials; the
            // values go only as form parameters.
            paramsLink.add(new BasicNameValuePair("signature", "YOUR_SHORTENER_SIGNATURE"));
            paramsLink.add(new BasicNameValuePair("action", "shorturl"));
            paramsLink.add(new BasicNameValuePair("url", shareUrl));
            paramsLink.add(new BasicNameValuePair("format", "json"));

            String dataResponseLink = HttpUtils.postHttps("https://shortlink.example/yourls-api.php",
                    null, paramsLink);
            Log.d("Data post link:", dataResponseLink);

            // JSONObject throws JSONException if the reply is not JSON or lacks shorturl, and that
            // exception reaches the caller.
            return new JSONObject(dataResponseLink).getString("shorturl");
        } catch (Exception e) {
            // Rethrows unchanged, so the callers' own catch blocks produce the user-facing
            // message.
            throw e;
        }
    }

    /**
     * Reads the last SMS recipient that savePhoneNumber stored in the "._smsphone_~" file inside
     * the shared folder. Returns the file's text, or "" after logging on any failure. Runs
     * blocking network calls, so its caller invokes it from a background thread.
     */
    private static String loadPhoneNumber(Context context) {
        String result = "";
        try {
            final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

            final String login = sharedPref.getString("login", "default");
            final String password = sharedPref.getString("password", "default");

            final String server = sharedPref.getString("server", "default");
            String sitePathName = sharedPref.getString("pref_site", "main");
            String currentFolder = sharedPref.getString("current_folder", "default");
            String subFolder = sharedPref.getString("sub_folder", "default");

            String webdavUrl = server;
            if (!server.startsWith("http"))
                webdavUrl = "https://" + server + ".storagehost.example/remote.php/webdav/";

            Sardine sardine = SardineFactory.begin();
            sardine.setCredentials(login, password);
            // This path must match the one in savePhoneNumber exactly, or the saved number is
            // never found.
            String urlServ = webdavUrl + sitePathName + "/" + currentFolder + "/" +
                    subFolder + "/" + "._smsphone_~";

            InputStream is = sardine.get(urlServ);
            result = FileHelper.readStreamAsText(is);
            Log.d("GetPhoneSMS", "success : " + urlServ);
        } catch (Exception e) {
            Log.e("GetPhoneSMS", "fail : " + e.toString());
        }
        return result;
    }

    /**
     * Shows the recipient dialog for one template. It prefills the last recipient, offers a local
     * phone book, and on OK sends the SMS on a worker thread. Like the other entry points, it
     * checks connectivity first and only shows a toast when offline.
     */
    private static void showSmsDialog(final Context context, final String template) {
        if (!HttpUtils.isNetworkConnected(context)) {
            Toast.makeText(context, context.getString(R.string.wiz1_needInternet),
                    Toast.LENGTH_SHORT).show();
        } else {
            LayoutInflater li = LayoutInflater.from(context);
            View promptsView = li.inflate(R.layout.annotatetxtarrow, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setView(promptsView);
            final EditText phoneInput = (EditText) promptsView.findViewById(R.id.arrowtextarea);
            ((TextView) promptsView.findViewById(R.id.arrowText)).setVisibility(View.GONE);
            final ImageButton phoneBookButton = (ImageButton) promptsView.findViewById(R.id.shortcutarrowtext);

            // Opens the phone book. Each time, it is rebuilt from the preference, so reopening it
            // through performClick shows the current list.
            phoneBookButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

                    String phoneBook = sharedPref.getString("SMSPhoneBook", "");
                    // SMSPhoneBook stores entries of the form "Name - Number" joined by ";". An
                    // empty preference splits into a single empty string, which is why list
                    // handlers are attached below only when the book is non-empty.
                    String[] mArray = phoneBook.split(";");

                    AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
                    builder1.setTitle(R.string.contacts);

                    final ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                            android.R.layout.simple_list_item_1, mArray);
                    builder1.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

                    // The Add button opens a second dialog with a name field and a number-only
                    // field.
                    builder1.setNeutralButton(R.string.add, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            AlertDialog.Builder builderInner = new AlertDialog.Builder(context);
                            builderInner.setTitle(R.string.addcontact);

                            final EditText input = new EditText(context);
                            final EditText input2 = new EditText(context);

                            final TextView tx1 = new TextView(context);
                            final TextView tx2 = new TextView(context);

                            tx1.setText(R.string.name);
                            tx2.setText(R.string.phoneNumber);

                            input.setHint(R.string.name);
                            input2.setHint(R.string.phoneNumber);

                            input.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                            input2.setImeOptions(EditorInfo.IME_ACTION_DONE);

                            input2.setInputType(InputType.TYPE_CLASS_NUMBER);
                            LinearLayout ll = new LinearLayout(context);
                            ll.setOrientation(LinearLayout.VERTICAL);
                            ll.addView(tx1);
                            ll.addView(input);
                            ll.addView(tx2);
                            ll.addView(input2);
                            builderInner.setView(ll);

                            builderInner.setPositiveButton(R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // Both values pass through sanitizeFileName before
                                            // being stored. The entry is written only when neither
                                            // is empty afterwards.
                                            String contactName = StoragePaths.sanitizeFileName(input.getText().toString());
                                            String contactNumber = StoragePaths.sanitizeFileName(input2.getText().toString());

                                            if (!contactName.isEmpty() && !contactNumber.isEmpty()) {
                                                String newText = contactName + " - " + contactNumber;

                                                final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                                                // The first entry is written alone and later ones
                                                // are appended after ";", so the stored string never
                                                // starts with a separator.
                                                if (sharedPref.getString("SMSPhoneBook", "").equals(""))
                                                    sharedPref.edit().putString("SMSPhoneBook", newText).commit();
                                                else
                                                    sharedPref.edit().putString("SMSPhoneBook", sharedPref.getString("SMSPhoneBook", "") + ";" + newText).commit();
                                            }

                                            // Reopens the contacts list so it shows the new entry.
                                            // This also runs when nothing was added.
                                            phoneBookButton.performClick();
                                        }
                                    });

                            builderInner.setNegativeButton(R.string.cancel,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // Cancelled.
                                        }
                                    });

                            builderInner.show();
                            // Forces the soft keyboard open so the user can type straight into the
                            // new dialog's fields.
                            InputMethodManager inputMgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                        }
                    });

                    if (!phoneBook.equals("")) {
                        builder1.setAdapter(adapter, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int item) {
                                String entry = adapter.getItem(item);
                                // Puts the text after the first " - " into the recipient field;
                                // for example, "Ann - 5551234" gives "5551234". Tapping a row also
                                // closes the contacts dialog.
                                String number = entry.split(" - ")[1];

                                phoneInput.setText(number);
                            }
                        });
                    }

                    final AlertDialog contactsDialog = builder1.create();

                    if (!phoneBook.equals("")) {
                        // The long-click handler is attached in onShow, once the dialog is showing
                        // and its list view is available.
                        contactsDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialog) {
                                contactsDialog.getListView().setOnItemLongClickListener(
                                        new AdapterView.OnItemLongClickListener() {

                                            @Override
                                            public boolean onItemLongClick(AdapterView<?> a, View v,
                                                                           int position, long id) {

                                                final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

                                                // Rebuilds the book without the entry at position.
                                                // For "A - 1;B - 2;C - 3" and position 2, the loop
                                                // gives "A - 1;B - 2;" and the trailing ";" is then
                                                // cut, leaving "A - 1;B - 2". With position 0, it
                                                // gives "B - 2;C - 3" directly.
                                                String sp = sharedPref.getString("SMSPhoneBook", "");
                                                String[] oArray = sp.split(";");
                                                String newStr = "";
                                                for (int i = 0; i < oArray.length; i++) {
                                                    if (i != position) {
                                                        newStr = newStr + oArray[i];
                                                        if ((oArray.length - 1) != i)
                                                            newStr = newStr + ";";
                                                    }
                                                }
                                                try {
                                                    if (newStr.endsWith(";"))
                                                        newStr = newStr.substring(0, newStr.length() - 1);
                                                } catch (Exception e) {
                                                }

                                                // Saves the shorter book, closes the list and
                                                // reopens it rebuilt. Returning true consumes the
                                                // long press, so no tap is delivered as well.
                                                sharedPref.edit().putString("SMSPhoneBook", newStr).commit();
                                                Log.d("Long Click!", "List Item #" + position + "was long clicked");

                                                contactsDialog.dismiss();
                                                phoneBookButton.performClick();

                                                return true;
                                            }
                                        }
                                );
                            }
                        });
                    }

                    contactsDialog.show();
                }
            });

            builder.setTitle(context.getString(R.string.smsalerttitle));
            builder.setMessage(context.getString(R.string.smsalertmsg) + StoragePaths.getFolderPath(context));

            // Loads the last recipient in the background and posts it to the field on the UI
            // thread. The dialog does not wait, so the text may arrive after the dialog appears
            // and replace anything already typed. Because loadPhoneNumber returns "" on failure,
            // the field is then cleared.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final CharSequence result = loadPhoneNumber(context);
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                phoneInput.setText(result);
                            }
                        });
                    } catch (Exception e) {
                    }
                }
            }).start();

            // The phone keyboard and the formatting watcher add separators while the user types;
            // the OK handler strips them out again.
            phoneInput.setInputType(InputType.TYPE_CLASS_PHONE);
            phoneInput.addTextChangedListener(new PhoneNumberFormattingTextWatcher());


            builder.setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Keeps digits only, then prefixes "1" to ten-digit numbers that do
                            // not already start with it. For example, "(555) 123-4567" becomes
                            // "5551234567" and then "15551234567". Any other length is sent as is.
                            String recipient = phoneInput.getText().toString().replaceAll("\\D+", "");

                            if (!recipient.startsWith("1") && recipient.length() == 10)
                                recipient = "1" + recipient;

                            final String finalRecipient = recipient;
                            // All network work runs on this thread: create the link, fill the
                            // template, send the SMS. The outcome is then reported as a toast on
                            // the UI thread.
                            Thread thread = new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                                        String shortUrl = createShortLink(context);
                                        Log.d("Data post link:", shortUrl);

                                        String textSms = fillTemplate(context, template, shortUrl);

                                        List<NameValuePair> paramsPush = new ArrayList<>();
                                        paramsPush.add(new BasicNameValuePair("api_key", "YOUR_SMS_API_KEY"));
                                        paramsPush.add(new BasicNameValuePair("api_secret", "YOUR_SMS_API_SECRET"));
                                        paramsPush.add(new BasicNameValuePair("from", "15555550100"));
                                        paramsPush.add(new BasicNameValuePair("to", finalRecipient));
                                        // The filled template is the SMS body; the recipient is
                                        // the normalized digits string.
                                        paramsPush.add(new BasicNameValuePair("text", textSms));


                                        String pushResultMsg = HttpUtils.postHttps("https://rest.nexmo.com/sms/json", null, paramsPush);
                                        // Resends after a pause of 1250 ms for as long as the
                                        // reply carries the throughput text, with no limit on
                                        // attempts. The same parameters are reused each time.
                                        while (pushResultMsg.contains("Throughput Rate Exceeded - please wait")) {
                                            Log.d("Data postSMS", "Retry" + pushResultMsg);
                                            sleep(1250);
                                            pushResultMsg = HttpUtils.postHttps("https://rest.nexmo.com/sms/json", null, paramsPush);
                                        }

                                        Log.d("Data postSMS:", pushResultMsg);
                                        JSONArray jsonArrayRoot = new JSONObject(pushResultMsg).getJSONArray("messages");
                                        // Only the first entry of the messages array is examined.
                                        JSONObject item = jsonArrayRoot.getJSONObject(0);

                                        String status = item.getString("status");

                                        final String finalResult;
                                        // Status "0" reports success and stores the recipient for
                                        // next time. "6" appends the reply's error-text to
                                        // smserror, "12" shows smstoolong, and any other status is
                                        // appended to somethingwentwrongsms.
                                        if (status.equals("0")) {
                                            finalResult = context.getString(R.string.smssendok);
                                            savePhoneNumber(context, finalRecipient);
                                        } else if (status.equals("6")) {
                                            String errorText = item.getString("error-text");
                                            finalResult = context.getString(R.string.smserror) + errorText;
                                        } else if (status.equals("12")) {
                                            finalResult = context.getString(R.string.smstoolong);
                                        } else {
                                            finalResult = context.getString(R.string.somethingwentwrongsms) + status;
                                        }

                                        ((Activity) context).runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(context, finalResult, Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    } catch (final Exception e) {
                                        Log.e("Share", "fail : " + e.toString());
                                        // Maps the exception text to a message by substring. "401"
                                        // and "403" get their own strings, and any text containing
                                        // "50", such as a 500 or 503 code, gets the default
                                        // transfer error. Otherwise the raw exception text is
                                        // shown. The checks run in that order.
                                        String errCom = e.toString().contains("401") ?
                                                context.getString(R.string.transfert_401) :
                                                (e.toString().contains("403") ?
                                                        context.getString(R.string.transfert_403) :
                                                        (e.toString().contains("50") ?
                                                                context.getString(R.string.transfert_defError) :
                                                                e.toString()));
                                        final String finalErr = context.getString(R.string.somethingwentwrong)
                                                + errCom;
                                        ((Activity) context).runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(context, finalErr, Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            };
                            thread.start();
                        }
                    });

            builder.setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Closes the dialog without sending anything.
                            dialog.cancel();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Creates the link and fills the template on a worker thread, then hands the text to another
     * app with a plain-text ACTION_SEND intent started on the UI thread. Errors are mapped to
     * toasts with the same substring rules as the SMS path.
     */
    private static void shareViaOther(final Context context, final String template) {
        if (!HttpUtils.isNetworkConnected(context)) {
            Toast.makeText(context, context.getString(R.string.wiz1_needInternet),
                    Toast.LENGTH_SHORT).show();
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                        String shortUrl = createShortLink(context);
                        Log.d("Data post link:", shortUrl);

                        final String text = fillTemplate(context, template, shortUrl);

                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");

                                sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
                                // startActivity is called with the Activity context, so the intent
                                // needs no new-task flag.
                                context.startActivity(sharingIntent);
                            }
                        });
                    } catch (final Exception e) {
                        Log.e("Share", "fail : " + e.toString());
                        String errCom = e.toString().contains("401") ?
                                context.getString(R.string.transfert_401) :
                                (e.toString().contains("403") ?
                                        context.getString(R.string.transfert_403) :
                                        (e.toString().contains("50") ?
                                                context.getString(R.string.transfert_defError) : e.toString()));
                        final String finalErr = context.getString(R.string.somethingwentwrong) + errCom;
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, finalErr, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }).start();
        }
    }

    /**
     * Uploads the recipient as UTF-8 text to the file that loadPhoneNumber reads, replacing any
     * earlier number. It runs on its own thread, and failures are only logged, so the success
     * toast does not depend on it.
     */
    private static void savePhoneNumber(final Context context, final String phone) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

                    final String login = sharedPref.getString("login", "default");
                    final String password = sharedPref.getString("password", "default");

                    final String server = sharedPref.getString("server", "default");
                    String sitePathName = sharedPref.getString("pref_site", "main");
                    String currentFolder = sharedPref.getString("current_folder", "default");
                    String subFolder = sharedPref.getString("sub_folder", "default");

                    String webdavUrl = server;
                    if (!server.startsWith("http"))
                        webdavUrl = "https://" + server + ".storagehost.example/remote.php/webdav/";

                    Sardine sardine = SardineFactory.begin();
                    sardine.setCredentials(login, password);
                    String urlServ = webdavUrl + sitePathName + "/" + currentFolder + "/" +
                            subFolder + "/" + "._smsphone_~";

                    // phone.length() is used as the content length. It equals the byte count here
                    // because the recipient passed from showSmsDialog holds only ASCII digits.
                    sardine.put(urlServ,
                            new ByteArrayInputStream(phone.getBytes(StandardCharsets.UTF_8)),
                            null,
                            phone.length(),
                            null);
                    Log.d("SavePhoneSMS", "success : " + urlServ);
                } catch (Exception e) {
                    Log.e("SavePhoneSMS", "fail : " + e.toString());
                }
            }
        }).start();
    }
}
