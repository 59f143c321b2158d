/*
 * Hosts a landscape grid menu whose cells are integer action codes. onCreate builds the code array
 * from the device brand and the devMode and simpleMain preferences, and a tap looks up the code at
 * that position in shownItems and dispatches to an open_ method or an inline intent. Settings
 * screens start for a result with request codes 1, 2 or 3, and onActivityResult uses the code to
 * choose the follow-up. checkSettings reads the default shared preferences; on a bad storage or
 * copy setup its error dialog reopens the advanced preferences with code 1, so the check repeats
 * each time that screen returns.
 */
package com.dalriren.cosmos_sync;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import com.dalriren.cosmos_sync.pref.AdvPreference;
import com.dalriren.cosmos_sync.pref.DevPreference;
import com.dalriren.cosmos_sync.pref.Preference;
import com.dalriren.cosmos_sync.util.NFCWriter;
import com.dalriren.cosmos_sync.util.StoragePaths;
import com.dalriren.cosmos_sync.util.showinfo;

import java.io.File;
import java.util.Set;

public class moreOptions extends Activity {
    /**
     * Base codes for a standard device; onCreate may replace this reference with the BlackBerry
     * set, with defaultMenuItems, or with a longer copy that has the simple-mode codes appended.
     */
    int [] menuItems = new int[]{5,18,3,2,16};
    /**
     * Full code set used in dev mode, adding 14 (NFC writer) and 19 (punch mode) to the base set.
     * onCreate assigns it by reference, and the simple-mode merge copies it into a new array
     * rather than changing it.
     */
    static final int defaultMenuItems[] = {5,18,3,14,19,2,16};
    GridView menuGrid;
    /**
     * Array the click listener indexes by grid position; it must be the same array given to the
     * adapter, or a tap would run the action of a different cell.
     */
    int [] shownItems;

/**
 * The storage check passes when the configured external path exists or external storage is turned
 * off, and only then is the folder list checked: auto copy with a null or empty defaultFolderList
 * is an error. When all passes and showDone is true (return from the advanced preferences) it
 * confirms with a toast and runs two one-time cleanups; with showDone false, as from onCreate, a
 * passing check is silent.
 */
void checkSettings(Boolean showDone){
    //Check and show error if there is a problem
    SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(moreOptions.this);
    Set<String> filePaths = prefs.getStringSet("defaultFolderList", null);
    String storagePath=prefs.getString("ext_storage_path","");
    File storageDir=new File(storagePath);
    if (storageDir.exists() || !prefs.getBoolean("ext_storage", false)) {
        if (prefs.getBoolean("autoCopy",false) && (filePaths == null || filePaths.isEmpty())) {
            AlertDialog.Builder errorDialog = new AlertDialog.Builder(moreOptions.this);
            errorDialog.setTitle(R.string.error).setMessage(R.string.path_duplicateMissing).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Reopening with request code 1 makes onActivityResult call checkSettings
                    // again, so the dialog returns each time the screen closes while the folder
                    // list is still empty.
                    startActivityForResult(new Intent(moreOptions.this, AdvPreference.class), 1);
                }
            });
            errorDialog.show();
        }
        else {
            if (showDone) {
                Toast.makeText(moreOptions.this, R.string.param_done, Toast.LENGTH_SHORT).show();
                //Delete the watermark file if requested
                if (prefs.getBoolean("delFileSettings", false)) {
                    // The flag is a one-shot request: the file is deleted and the flag cleared
                    // right away so the deletion does not repeat on the next check. The boolean
                    // from delete is not read, so a missing file changes nothing.
                    String path = StoragePaths.getHiddenFolderPath(moreOptions.this) + "watermark.png";
                    File file = new File(path);
                    file.delete();
                    prefs.edit().putBoolean("delFileSettings", false).commit();
                }
                //Keep only the server name when the full service domain was entered
                String urlCloud=prefs.getString("server","");
                // A value starting with http is kept as it is; otherwise the service domain suffix
                // is removed, so a host typed as a name plus that suffix is stored as just the
                // name.
                if (!urlCloud.startsWith("http") && urlCloud.contains(".vendor.example")){
                    urlCloud=urlCloud.replace(".vendor.example","");
                    prefs.edit().putString("server", urlCloud).commit();
                }
            }
        }
    }
    else{
        // Reached only when external storage is enabled but the configured path does not exist.
        AlertDialog.Builder errorDialog = new AlertDialog.Builder(moreOptions.this);
        errorDialog.setTitle(R.string.error).setMessage(R.string.path_mistake).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivityForResult(new Intent(moreOptions.this,AdvPreference.class),1);
            }
        });
        errorDialog.show();
    }
}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Request code 1 is the advanced preferences, 2 the dev preferences, 3 the ordinary
        // preferences. resultCode and the intent are not read, so a cancelled screen is handled
        // the same as a completed one.
        switch(requestCode) {
            case 2: {
                SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(moreOptions.this);
                // resetAll is a pending request from the dev preferences: the listed keys go back
                // to their defaults (password 1234, expiry days 45, text fields empty) and the
                // flag is cleared with commit so the reset runs once.
                if (prefs.getBoolean("resetAll",false)) {
                    prefs.edit().putString("param_pass", "1234").apply();
                    prefs.edit().putString("tmpl360", "").apply();
                    prefs.edit().putString("signatureText", "").apply();
                    prefs.edit().putString("userList", "").apply();
                    prefs.edit().putString("shortcut_word", "").apply();
                    prefs.edit().putString("smsText", "").apply();
                    prefs.edit().putString("daysExpiredShare", "45").apply();
                    prefs.edit().putString("drawShortcutWords", "").apply();
                    prefs.edit().putBoolean("resetAll",false).commit();
                }
                Toast.makeText(moreOptions.this, R.string.param_done, Toast.LENGTH_SHORT).show();
                break;
            }
            case 3: {
                Toast.makeText(moreOptions.this, R.string.param_done, Toast.LENGTH_SHORT).show();
                break;
            }
            case 1: {
                checkSettings(true);
                break;
            }

        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_main);//Main layout
        menuGrid = (GridView)findViewById(R.id.gridViewMain);
        // The adapter is set here with the base codes and set again below once the final code
        // array is known.
        menuGrid.setAdapter(new MenuIconAdapter(this,menuItems));

        // Only BlackBerry devices whose device name has no 'z' get a four-column grid.
        if(Build.BRAND.toLowerCase().contains("blackberry") && !(Build.DEVICE.toLowerCase().contains("z")))
            menuGrid.setNumColumns(4);

        // Modification of the menu if its a BlackBerry
        if(Build.BRAND.toLowerCase().contains("blackberry"))
            menuItems = new int[]{5,18,0,2,16};
        SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(moreOptions.this);

        //Dev mode
        if (prefs.getBoolean("devMode",false))
            menuItems = defaultMenuItems;

        //Simple mode
        if (prefs.getBoolean("simpleMain",false)) {
            // Simple mode appends folder (10), camera (6), audio recorder (9) and text editor (13)
            // after whichever set was chosen above.
            int [] simpleItems = {10,6,9,13};

            // With switchphoto360 the camera cell becomes the 360 capture cell (code 0); only code
            // 6 is replaced, and only in this local array.
            if (prefs.getBoolean("switchphoto360",false)) {
                for (int i=0; i< simpleItems.length; i++) {
                    if (simpleItems[i] == 6)
                        simpleItems[i] = 0;
                }
            }
            // Example: base set {5,18,3,2,16} plus {10,6,9,13} gives the nine-cell array
            // {5,18,3,2,16,10,6,9,13}; the seven-code dev set would give eleven cells.
            int [] tmp = new int[menuItems.length+simpleItems.length];
            System.arraycopy(menuItems, 0, tmp, 0, menuItems.length);
            System.arraycopy(simpleItems, 0, tmp, menuItems.length, simpleItems.length);
            menuItems = tmp;
        }
        shownItems = menuItems;

        menuGrid.setAdapter(new MenuIconAdapter(this,menuItems));
        menuGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {

                // A code with no case here does nothing when tapped.
                switch (shownItems[position]) {
                    case 0:
                        open_360(null);
                        break;
                    case 5:
                        open_param(null);
                        break;
                    case 14:
                        open_NFC(null);
                        break;
                    case 2:
                        Intent myIntent = new Intent(moreOptions.this, showinfo.class);
                        moreOptions.this.startActivity(myIntent);
                        break;
                    case 16:
                        Uri uri = Uri.parse("http://www.vendor.example/faq");
                        Intent gIntent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(gIntent);
                        break;
                    case 3:
                        open_scan(null);
                        break;
                    case 13:
                        open_editText(null);
                        break;
                    case 10:
                        open_folder(null);
                        break;
                    case 9:
                        open_RecordAudio(null);
                        break;
                    case 6:
                        open_camera(null);
                        break;
                    case 18:
                        open_paramPlus(null);
                        break;
                    case 19:
                        open_punch(null);
                        break;
                }
            }
        });
        // Runs the check silently at start; only a failing setup shows a dialog.
        checkSettings(false);
    }


    public void onStop(){
        super.onStop();
        System.gc();
    }

      public void open_360(View view) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // CamSupport defaults to true, so the camera screen opens unless the setting was turned
        // off; mode360 is passed as the string "true", not a boolean.
        if (prefs.getBoolean("CamSupport", true))
        {
            Intent intent = new Intent(this, Camphoto.class);
            intent.putExtra("mode360", "true");
            startActivity(intent);
        }
        else
            Toast.makeText(this, R.string.video_nocam, Toast.LENGTH_SHORT).show();

    }

    public void open_NFC(View view) {
        NfcManager manager = (NfcManager) getSystemService(Context.NFC_SERVICE);
        // A null adapter means no NFC hardware; an adapter that is present but disabled gets a
        // toast asking the user to turn NFC on.
        NfcAdapter adapter = manager.getDefaultAdapter();
        if (adapter != null && adapter.isEnabled())
            startActivity(new Intent(moreOptions.this, NFCWriter.class));
        else if (adapter != null && !adapter.isEnabled())
            Toast.makeText(this,R.string.main_activenfc, Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(this,R.string.main_nonfc, Toast.LENGTH_SHORT).show();
    }

    public void open_RecordAudio(View view) {

        final PackageManager pm = getPackageManager();
        if (pm.hasSystemFeature(PackageManager.FEATURE_MICROPHONE)) {
            try {

                String path = StoragePaths.getAudioFilePath(this, null);
                File audioFile= new File(path);

                // First tries an external recorder that answers this action; the path, an optional
                // 44100 Hz sample rate (audioCDQuality, default true) and a display name go as
                // extras.
                Intent intent = new Intent("com.dalriren.vrec");
                intent.putExtra("Path", path);
                SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(moreOptions.this);
                if(prefs.getBoolean("audioCDQuality",true))
                    intent.putExtra("sampleRate",44100);
                // Spaces in the file name are shown as slashes, so a name with one space between
                // two parts is displayed as the two parts joined by '/'.
                intent.putExtra("nameShown", audioFile.getName().replace(" ", "/"));
                startActivity(intent);

            } catch (ActivityNotFoundException e) {

                // fall back to the built-in recorder
                Intent intent = new Intent(moreOptions.this, AudioRec.class);
                // When no activity answers the action, the built-in recorder opens with Path "0"
                // instead of the computed path.
                intent.putExtra("Path","0");
                startActivity(intent);

            }

        } else if (Build.BRAND.toLowerCase().contains("blackberry")) {
            // BlackBerry devices use the built-in recorder even when the microphone feature is not
            // reported.
            Intent intent = new Intent(moreOptions.this, AudioRec.class);
            intent.putExtra("Path","0");
            startActivity(intent);
        }
        else
            Toast.makeText(this,R.string.main_no_mic, Toast.LENGTH_SHORT).show();

    }

    public void open_camera(View view) {
        SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(moreOptions.this);
        // PhotoApp (default true) chooses the in-app camera; false hands capture to any app
        // answering ACTION_IMAGE_CAPTURE.
        if(prefs.getBoolean("PhotoApp", true))
        {
            if (prefs.getBoolean("CamSupport", true))
                startActivity(new Intent(this, Camphoto.class));
            else
                Toast.makeText(this, R.string.video_nocam, Toast.LENGTH_SHORT).show();
        }

        else{
            try{
                String path = StoragePaths.buildTimestampedPath(this, ".jpg", "pict");
                File imgFile= new File(path);
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The image is written to a new timestamped .jpg path; startActivity is used, so
                // no result comes back here.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imgFile));
                startActivity(takePictureIntent);
            }
            catch (ActivityNotFoundException e){
                Toast.makeText(this,R.string.main_no_app, Toast.LENGTH_SHORT).show();
            }

        }

    }

    public void open_editText(View view) {

        Intent intent = new Intent(this, editText.class);
        intent.putExtra("Path","0");
        startActivity(intent);
    }

    public void open_folder(View view) {
        // When isLicensed returns false nothing opens and no message is shown.
        if (validate.isLicensed(this))
            startActivity(new Intent(this, ManageFolder.class));
    }

    public void open_param(View view){
            // Request code 3 makes onActivityResult show the done toast on return.
            startActivityForResult(new Intent(moreOptions.this, Preference.class),3);
    }

    public void open_paramPlus(View view) {

        LayoutInflater li = LayoutInflater.from(getBaseContext());
        View promptsView = li.inflate(R.layout.passprompt, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // set the password prompt layout to the alert dialog builder
        alertDialogBuilder.setView(promptsView);

        final EditText userInput = (EditText) promptsView.findViewById(R.id.userInputPass);

        // Read once when the prompt is built; the OK handler compares against this final copy,
        // which is 1234 when no password is stored.
        final String savedPass = PreferenceManager.getDefaultSharedPreferences(this).getString("param_pass", "1234");//Default pass is 1234
        // set dialog message
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                // check the entered password
                                String passEntered=userInput.getText().toString();
                                // The stored password is checked first, so if it equals one of the
                                // keywords below, the advanced preferences open instead of the
                                // keyword's screen.
                                if(passEntered.equals(savedPass)){
                                    startActivityForResult(new Intent(moreOptions.this,AdvPreference.class), 1);
                                }
                                else if(passEntered.equals("saladedepatateetmacaroni") && savedPass.equals("1234")){
                                    // Only while no password of its own is set, so the word
                                    // never bypasses a configured one. Request code 2 makes
                                    // the return handler apply any pending resetAll.
                                    startActivityForResult(new Intent(moreOptions.this,DevPreference.class),2);
                                }
                                else if(passEntered.equals("flir")){
                                    // accepted, but nothing is opened
                                } else if(passEntered.equals("form")){
                                    // Opened without a request code, so onActivityResult does
                                    // nothing when the editor closes.
                                    Intent formEdit = new Intent(moreOptions.this, formEditor.class);
                                    startActivity(formEdit);
                                }
                                else {
                                    // Retry builds a fresh prompt through open_paramPlus; cancel
                                    // only closes the error.
                                    AlertDialog.Builder alertDialogBuilder1 = new AlertDialog.Builder(moreOptions.this);
                                    alertDialogBuilder1.setTitle(R.string.error);
                                    alertDialogBuilder1.setMessage(R.string.param_badpass);
                                    alertDialogBuilder1.setNegativeButton(R.string.cancel, null);
                                    alertDialogBuilder1.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            open_paramPlus(null);
                                        }
                                    });
                                    AlertDialog alertDialog1 = alertDialogBuilder1.create();
                                    alertDialog1.show();
                                }
                            }
                        });
        alertDialogBuilder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.dismiss();
                    }
                });


        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
        // Forces the soft keyboard up so the password can be typed right away; it is a global
        // toggle, not tied to the EditText.
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);

    }

    public void open_punch(View view){
        startActivity(new Intent(moreOptions.this,punchMode.class));
    }

    public void open_scan(View view){
        PackageManager packageManager = this.getPackageManager();
        try {
            // getLaunchIntentForPackage returns null when the package is absent; turning null into
            // NameNotFoundException sends that case to the same fallback, which tries the second
            // package, then the store dialog.
            Intent scanDock = packageManager.getLaunchIntentForPackage("net.halfmobile.scannerpro");
            if (scanDock == null) {
                throw new PackageManager.NameNotFoundException();
            }
            scanDock.addCategory(Intent.CATEGORY_LAUNCHER);
            startActivity(scanDock);
        } catch (PackageManager.NameNotFoundException exep) {
            try {
                Intent scanDock = packageManager.getLaunchIntentForPackage("net.halfmobile.scannerfree");
                if (scanDock == null) {
                    throw new PackageManager.NameNotFoundException();
                }
                scanDock.addCategory(Intent.CATEGORY_LAUNCHER);
                startActivity(scanDock);
            } catch (PackageManager.NameNotFoundException expet) {

                // Neither package can be launched: the dialog offers the store page of each, or
                // closes with the neutral button.
                AlertDialog.Builder alertDialogBuilder1 = new AlertDialog.Builder(this);
                alertDialogBuilder1.setTitle(R.string.main_HS_title);
                alertDialogBuilder1.setMessage(R.string.main_HS_message);
                alertDialogBuilder1.setPositiveButton(R.string.main_HS_pro, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // The market scheme needs a store app; without one,
                            // ActivityNotFoundException switches to the web store page.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "net.halfmobile.scannerpro")));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + "net.halfmobile.scannerpro")));
                        }
                    }

                });
                alertDialogBuilder1.setNegativeButton(R.string.main_HS_free, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "net.halfmobile.scannerfree")));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + "net.halfmobile.scannerfree")));
                        }
                    }
                });
                alertDialogBuilder1.setNeutralButton(R.string.main_HS_no, null);
                alertDialogBuilder1.show();
            }
        }

    }
}
