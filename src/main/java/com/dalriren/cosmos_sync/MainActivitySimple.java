/*
 * Main landscape screen of the app: a grid of action cells opens capture, gallery, signature and
 * form, transfer and option screens, while text fields and buttons set the current main folder,
 * sub folder and punch-in or punch-out labels, all kept in the default shared preferences. A
 * background thread polls the current folder path and updates the share button icon; the lifecycle
 * methods pause, resume and stop it through a shared lock and two flags. The forms flow lists
 * forms over WebDAV with Sardine, or from the local forms folder when offline, then downloads a
 * picked form only when its server modification date changed and opens it in a viewer. A guided
 * tour built with ShowcaseView is stepped by a click listener, fed either by user taps or by an
 * auto-advance thread. Screens started for a result come back to onActivityResult, keyed by
 * request codes 1, 3 and 20, plus handlers for 2 and 10.
 */
package com.dalriren.cosmos_sync;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.dalriren.cosmos_sync.draw.UserSignature;
import com.dalriren.cosmos_sync.dropboximpl.DropboxImpl;
import com.dalriren.cosmos_sync.pref.Preference;
import com.dalriren.cosmos_sync.util.NFCWriter;
import com.dalriren.cosmos_sync.util.ShareUtils;
import com.dalriren.cosmos_sync.util.StoragePaths;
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
import java.util.List;

public class MainActivitySimple extends Activity {

	GridView gridView;
	SharedPreferences prefs;

	AutoCompleteTextView folderField;
	TextView subFolderField;

	/**
	 * Index of the next tutorial step the click listener will show; open_tuto resets it to 0 and
	 * the listener increments it after every call, whether the call came from a tap or from the
	 * auto-advance thread.
	 */
	private int tutorialStep = 0;
	private int shortcutIndex = 0;
	/**
	 * Set when the user taps the tutorial button; the auto-advance thread sees it, clears it and
	 * skips one automatic advance, so a manual tap is not followed right away by a second step.
	 */
	Boolean tutorialAdvanced = false;
	SimpleDateFormat dateFormat;
	/**
	 * Tracks which of the two stored default main folders the flag button has selected: false uses
	 * the defaultMain preference, true the defaulComm one.
	 */
	Boolean commSelected = false;
	ImageButton flagButton = null;
	private Thread statusThread;
	/**
	 * running ends the status loop and paused parks it; both are written under lock by the
	 * lifecycle methods and read by the status thread.
	 */
	private boolean running = true;
	/**
	 * Monitor shared by the lifecycle methods and the status thread; it is created in onCreate
	 * before the thread starts, so onPause, onResume and onDestroy can synchronize on it.
	 */
	private Object lock;
	private boolean paused;

	/**
	 * Codes of the grid cells in display order; the click handler switches on the code found at
	 * the clicked position. Because the array is static, the replacement made in onCreate when the
	 * 360 photo switch is on stays in place for later instances in the same process.
	 */
	static int[] gridItemCodes = new int[] { 6, 8, 20, 1, 7 };

	/**
	 * Rebuilds the folder inputs from preferences. The suggestion list is the one stored under
	 * folderList_ plus the current main folder name, so changing pref_site changes the suggestions
	 * on the next call. It must run after prefs, folderField and subFolderField are assigned.
	 */
	private void refreshFolderFields() {
		String mainFolderName = prefs.getString("pref_site", "main");
		String fileName = prefs.getString("current_folder", "default");
		String subFolderName = prefs.getString("sub_folder", "default");

		// Load sub folder list
		String[] subFolderList = ManageFolder.loadFolderList("folderList_"
				+ mainFolderName, MainActivitySimple.this);

		// Create adapter to present the list to the user
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_dropdown_item_1line, subFolderList);

		// Set list to AutoCompleteTextView
		folderField.setSingleLine(true);
		folderField.setAdapter(adapter);

		// Update field current value
		folderField.setText(fileName);
		subFolderField.setText(subFolderName);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The title feature must be requested before setContentView, which is why this comes
		// first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Request layout and set orientation to landscape.
		setContentView(R.layout.activity_main_simple);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		// Create the flag button
		flagButton = ((ImageButton) findViewById(R.id.flagImageBtn));
		// Each click flips commSelected and the icon, then copies the matching stored default into
		// pref_site; for example a first click sets commSelected true and stores the defaulComm
		// value, or comm when none is saved.
		flagButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v)
			{
				String mainFolderName;
				if (commSelected) {
					commSelected = false;
					flagButton.setImageResource(R.drawable.new_flagd);
					mainFolderName = prefs.getString("defaultMain", "main");
				}
				else {
					commSelected = true;
					flagButton.setImageResource(R.drawable.new_flag);
					mainFolderName = prefs.getString("defaulComm", "comm");
				}
				// commit writes synchronously, so pref_site is already updated for the next read,
				// such as by refreshFolderFields or the status thread.
				prefs.edit().putString("pref_site", mainFolderName).commit();
				
			}
		});

		// A long press lets the user pick, from the list stored under mainfolders, which main
		// folder becomes the default for the mode the flag is currently in.
		flagButton.setOnLongClickListener(new OnLongClickListener() {

			public boolean onLongClick(View v)
			{
				// Load Main containing folder listing
				final String[] list = ManageFolder.loadFolderList("mainfolders", MainActivitySimple.this);

				// Show the list for selection
				final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivitySimple.this);
				builder.setTitle(R.string.pleaseSelect);

				// Then provides it as options
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(MainActivitySimple.this, android.R.layout.simple_list_item_1, list);
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.dismiss();
					}
				});
				builder.setAdapter(adapter, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int position)
					{
						// Set Selected default site
						String selectedList = list[position];

						// The chosen folder is saved as the default for whichever mode is active,
						// then also made the current main folder at once.
						if (commSelected)
							prefs.edit().putString("defaulComm", selectedList).apply();
						else
							prefs.edit().putString("defaultMain", selectedList).apply();

						// Also select this folder as the current main folder
						prefs.edit().putString("pref_site", selectedList).commit();
					}
				});
				builder.show();

				// Returning false leaves the long press unconsumed.
				return false;
			}
		});

		// prefs is assigned here, after the listeners are registered; they only read it when
		// invoked, but the rest of onCreate uses it, so this line must stay ahead of the grid
		// setup, refreshFolderFields and the status thread.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Change gridview cells if photo360 on;
		if (prefs.getBoolean("switchphoto360", false))
			for (int i = 0; i < gridItemCodes.length; i++)
				if (gridItemCodes[i] == 6)
					gridItemCodes[i] = 0;

		// Create the Date format for punch in and punch out
		dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH.mm_");

		// Create the gridview and provide it its items.
		gridView = (GridView) findViewById(R.id.gridViewMain);
		// The adapter and the click handler both work from gridItemCodes, so the swap of code 6
		// for 0 has to happen before the adapter is built for icons and actions to agree.
		gridView.setAdapter(new MenuIconAdapter(this, gridItemCodes));

		// Listen to user input on main Desktop grid.
		// And avoid problem on Playbook and BlackBerry.
		if (((Build.BRAND.toLowerCase().contains("blackberry") && Build.DEVICE
				.toLowerCase().contains("q")) || Build.DEVICE.toLowerCase()
				.contains("passport"))|| Build.DEVICE.toLowerCase().contains("classic")) {
			// Devices matched by these brand and device name tests get four columns instead of the
			// layout's setting.
			gridView.setNumColumns(4);
		}
		// Codes without a case do nothing when clicked. With the default array the reachable codes
		// are 6, 8, 20, 1 and 7, with 0 in place of 6 when the 360 switch is on.
		gridView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				switch (gridItemCodes[position]) {
				case 0:
					open_360(null);
					break;
				case 1:
					open_imageview(null);
					break;
				case 2:
					open_NFC(null);
					break;
				case 5:
					open_param(null);
					break;
				case 6:
					open_camera(null);
					break;
				case 7:
					open_ftp(null);
					break;
				case 8:
					open_videoRecorder(null);
					break;
				case 9:
					open_RecordAudio(null);
					break;
				case 10:
					open_folder(null);
					break;
				case 13:
					open_editText(null);
					break;
				case 14:
					open_NFC(null);
					break;
				case 15:
					open_csWeb(null);
					break;
				case 17:
					open_moreOptions(null);
					break;
				case 20:
					open_signForm(null);
					break;
				}
			}
		});

		// Set the save Folder field
		folderField = (AutoCompleteTextView) findViewById(R.id.autoCompleteFolderSimple);
		subFolderField = (TextView)findViewById(R.id.textViewSubSimple);

		folderField.setOnEditorActionListener(new OnEditorActionListener()
		{

			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent event)
			{
				// && binds tighter than ||, so the key event is examined only when the action is
				// neither search nor done; other editor actions come with no event. Blank input
				// stores "default", and anything else is sanitized first.
				if (actionId == EditorInfo.IME_ACTION_SEARCH ||
						actionId == EditorInfo.IME_ACTION_DONE ||
						event != null && event.getAction() == KeyEvent.ACTION_DOWN &&
						event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

					// On editor action update the folder name to the value in edit text
					if (folderField.getText().toString().trim().isEmpty())
						prefs.edit().putString("current_folder", "default").commit();
					else
						prefs.edit()
						.putString("current_folder", StoragePaths.sanitizeFileName(folderField.getText().toString()))
						.commit();

					// Reload folder field
					refreshFolderFields();
				}
				// Returning false does not consume the action, so the field's default editor
				// handling still runs after the preference is saved.
				return false;
			}
		});
		// Fills both fields once at start from the stored values.
		refreshFolderFields();

		// Create a thread that checks whether the current folder is shared
		lock = new Object();
		// paused starts false so the thread begins polling at once; onResume, which follows
		// onCreate, also clears it.
		paused = false;
		final ImageButton imageButton = (ImageButton) findViewById(R.id.imageButtonsms);
		// The thread runs until running turns false. Every pass sleeps 1250 ms, waits while
		// paused, then reads the folder path; only when that path differs from the last one
		// checked does it ask ShareUtils, off the UI thread, whether the folder is shared and post
		// the matching icon to the share button.
		statusThread = new Thread()
		{
			@Override
			public void run()
			{
				// Starting value for the comparison, so the first folder path that differs from it
				// is checked.
				String lastCheckedFolder = "default/default/default";

				while (running) {

					try {
						// An interrupted sleep is ignored and the loop goes on to the pause check.
						sleep(1250);
					} catch (Exception e) {
					}

					// Pause thread on pause
					synchronized (lock) {
						// A while loop rather than an if, so a wake-up that arrives while paused
						// is still true, or a spurious one, goes back to waiting.
						while (paused) {
							try {
								lock.wait();
							} catch (InterruptedException e) {
							}
						}
					}

					// Get current folder value
					final String currentFolder = StoragePaths.getFolderPath(MainActivitySimple.this);
					Log.d("Status", "Check " + currentFolder);

					// Perform status check only if folder has changed
					if (!lastCheckedFolder.equals(currentFolder)) {
						// Perform on the thread the file share check
						if (ShareUtils.isFileShared(MainActivitySimple.this, currentFolder))
							runOnUiThread(new Runnable() {
								public void run() {
									imageButton.setImageResource(R.drawable.new_shareround2_i);
								}
							});
						else
							runOnUiThread(new Runnable() {
								public void run() {
									imageButton.setImageResource(R.drawable.new_shareround2);
								}
							});
					}
					else
						continue;

					// Loop with last checked
					lastCheckedFolder = currentFolder;
				}
			}
		};
		// Started once per onCreate; each activity instance gets its own thread and its own lock.
		statusThread.start();
	}

	/**
	 * Called when the activity is paused
	 * */
	@Override
	public void onPause() {
		super.onPause();
		// Setting paused under the lock makes the status thread wait on lock at its next pass
		// instead of polling while the activity is not in front.
		synchronized (lock) {
			paused = true;
		}
	}

	/**
	 * called when the activity is resumed after a pause
	 * */
	@Override
	public void onResume() {
		super.onResume();
		// notifyAll wakes the status thread if it is parked in lock.wait; the thread then re-reads
		// paused, finds it false and resumes polling.
		synchronized (lock) {
			running = true;
			paused = false;
			lock.notifyAll();
		}
	}

	/**
	 * called when the activity is stopped.
	 * */
	@Override
	public void onStop() {
		super.onStop();
		// System.gc only requests a collection; the runtime is free to ignore it.
		System.gc();
	}

	/**
	 * called when the activity is destroyed.
	 * */
	@Override
	public void onDestroy() {
		super.onDestroy();
		synchronized (lock) {
			// The polling loop ends the next time it tests running. The thread parked by onPause
			// is woken for that; it still checks once a folder changed while it was parked.
			running = false;
			paused = false;
			lock.notifyAll();
		}
	}

	/**
	 * Open 360 photo capture listener.
	 */
	public void open_360(View V)
	{
		// Get preferences
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// CamSupport defaults to true, so the in-app camera opens unless the preference was set
		// false; mode360 is passed as the string true, not as a boolean extra.
		if (prefs.getBoolean("CamSupport", true)) {
			Intent captureIntent = new Intent(this, Camphoto.class);
			captureIntent.putExtra("mode360", "true");
			startActivity(captureIntent);
		} else
			Toast.makeText(this, R.string.video_nocam, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Open Nfc writer listener.
	 */
	public void open_NFC(View V)
	{
		NfcManager manager = (NfcManager) getSystemService(Context.NFC_SERVICE);
		NfcAdapter adapter = manager.getDefaultAdapter();
		// Three outcomes: an enabled adapter opens the tag writer, a present but disabled one asks
		// the user to turn NFC on, and a missing adapter reports that the device has none.
		if (adapter != null && adapter.isEnabled())
			startActivity(new Intent(this, NFCWriter.class));
		else if (adapter != null && !adapter.isEnabled())
			Toast.makeText(this, R.string.main_activenfc, Toast.LENGTH_SHORT).show();
		else
			Toast.makeText(this, R.string.main_nonfc, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Open Record Audio Listener
	 */
	public void open_RecordAudio(View v)
	{
		// With a microphone, an external recorder is tried first through its custom action; if no
		// app handles it, the ActivityNotFoundException branch falls back to the in-app AudioRec
		// screen with Path 0.
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE)) {
			try {
				String outputFilePath = StoragePaths.getAudioFilePath(this, null);

				// Recover audio file name
				File finalNamedFile = new File(outputFilePath);

				Intent captureIntent = new Intent("com.dalriren.vrec");
				captureIntent.putExtra("Path", outputFilePath); // Full path is recommended (not filename only).
				// sampleRate is added only when audioCDQuality is true, which is its default;
				// otherwise no rate extra is sent.
				if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("audioCDQuality", true))
					captureIntent.putExtra("sampleRate", 44100); // CD quality
				// Spaces in the file name become slashes for display, so a name such as site sub_x
				// shows as site/sub_x.
				captureIntent.putExtra("nameShown", finalNamedFile.getName().replace(" ", "/"));
				startActivity(captureIntent);
			} catch (ActivityNotFoundException e) {
				Intent captureIntent = new Intent(this, AudioRec.class);
				captureIntent.putExtra("Path", "0");
				startActivity(captureIntent);
			}
		}
		else if (Build.BRAND.toLowerCase().contains("blackberry")) {
			Intent captureIntent = new Intent(this, AudioRec.class);
			captureIntent.putExtra("Path", "0");
			startActivity(captureIntent);
		}
		else
			Toast.makeText(this, R.string.main_no_mic, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Open Audio Record Listener
	 */
	public void open_audioRecorder(View V)
	{
		// Request code 3 brings the recording back to onActivityResult, which renames it into the
		// app folder; the duration limit is 5 * 60 = 300 seconds.
		Intent intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
		intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 5 * 60);
		startActivityForResult(intent, 3);
	}

	/**
	 * Request code 20 returns the scanned text to onActivityResult, which sanitizes it and stores
	 * it as current_folder. When no app handles the scan action, ManageFolder shows its install
	 * dialog.
	 */
	public void open_barcodeFolder(View arg)
	{
		// Try to read a Barcode
		Intent scannerIntent = new Intent("com.google.zxing.client.android.SCAN");
		try {
			this.startActivityForResult(scannerIntent, 20);
		} catch (ActivityNotFoundException anfe) {
			ManageFolder.showInstallScannerDialog(MainActivitySimple.this);
		}
	}

	/**
	 * Open Camera Listener.
	 */
	public void open_camera(View V)
	{
		// Get preferences
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// PhotoApp true, the default, uses the in-app Camphoto screen when CamSupport allows it;
		// false hands capture to a system camera app with a timestamped output file.
		if (prefs.getBoolean("PhotoApp", true)) {
			if (prefs.getBoolean("CamSupport", true)) {
				Intent captureIntent = new Intent(this, Camphoto.class);
				startActivity(captureIntent);
			}
			else {
				Toast.makeText(this, R.string.video_nocam, Toast.LENGTH_SHORT).show();
			}
		}
		else {
			try {

				String outputFilePath = StoragePaths.buildTimestampedPath(this,".jpg", "pict");
				File finalNamedFile = new File(outputFilePath);
				Uri output = Uri.fromFile(finalNamedFile);
				Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, output); // Full path is recommended (not filename only)
				// Started without a request code, so nothing from this capture reaches
				// onActivityResult; the output location is passed only through EXTRA_OUTPUT.
				startActivity(captureIntent);

			} catch (ActivityNotFoundException e) {
				Toast.makeText(this, R.string.main_no_app, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Open web interface listener.
	 */
	public void open_csWeb(View V)
	{

		// Get the URL from preference
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// A server value starting with http, which also covers https, is opened as given; any
		// other value is taken as a bare server name and wrapped into the https template, which
		// ends in a slash so paths can be appended.
		String URLtemp = prefs.getString("server", "http://www.filehub.example");
		Boolean isFullURL = true;

		// Build the URL from a bare server name
		if (!URLtemp.startsWith("http")) {
			isFullURL = false;
			URLtemp = "https://" + URLtemp + ".filehub.example/";
		}
		final String baseURL = URLtemp;

		// Only the bare-name form gets the folder dialog, since the direct link below is built on
		// the template's layout.
		if (!isFullURL) {

			LayoutInflater factory = LayoutInflater.from(getBaseContext());
			final View cswebLayout = factory.inflate(R.layout.csweb, null);
			// Builder d'alerte
			AlertDialog.Builder csWebDialog = new AlertDialog.Builder(MainActivitySimple.this);

			// Set the layout in the alert.
			csWebDialog.setView(cswebLayout);

			// Load the folder in the list
			String[] mainFolderList = ManageFolder.loadFolderList("mainfolders", MainActivitySimple.this);

			// Set the spinner with the list of Main folder
			final Spinner mainFolderSpinner = (Spinner)cswebLayout.findViewById(R.id.csWebSpinner);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getBaseContext(), android.R.layout.simple_spinner_dropdown_item, mainFolderList);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mainFolderSpinner.setAdapter(adapter);

			// Set saved folder as main default
			String savedMainFolder = prefs.getString("cswebMain", "default");
			// default means no main folder was saved yet, so the spinner keeps its first item.
			if (!savedMainFolder.equals("default"))
				mainFolderSpinner.setSelection(adapter.getPosition(savedMainFolder));

			// Get the folder view for auto completion
			final AutoCompleteTextView subFolderText = (AutoCompleteTextView)cswebLayout.findViewById(R.id.csWebFolderText);

			// Direct opens the files view of the chosen folder. The main folder is saved as
			// cswebMain for next time, and a Shared_ prefix becomes Shared/, so Shared_team with
			// sub folder docs gives index.php/apps/files?dir=/Shared/team/docs after the base URL.
			csWebDialog.setPositiveButton(R.string.main_csweb_direct, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					// Get the main folder selected
					String mainFolder = mainFolderSpinner.getSelectedItem().toString();

					// Save the main folder selected
					PreferenceManager.getDefaultSharedPreferences(MainActivitySimple.this).edit().putString("cswebMain", mainFolder).commit();

					// Make string copy to fit the web path
					if (mainFolder.contains("Shared_"))
						mainFolder = mainFolder.replace("Shared_", "Shared/");

					// Append folder name to the web app path
					Uri thisURL = Uri.parse(baseURL + "index.php/apps/files?dir=/" + mainFolder + "/" + subFolderText.getText());
					Intent browserIntentc = new Intent(Intent.ACTION_VIEW, thisURL);
					startActivity(browserIntentc);
				}
			});

			// Neutral opens the server's base page without choosing a folder.
			csWebDialog.setNeutralButton(R.string.main_csweb_neutral, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					Uri thisURL = Uri.parse(baseURL);
					Intent browserIntentc = new Intent(Intent.ACTION_VIEW, thisURL);
					startActivity(browserIntentc);
				}
			});

			csWebDialog.setNegativeButton(R.string.cancel, null);

			// The dialog is shown before the sub folder suggestions are attached; they are set
			// just after, from the spinner's selection at that moment.
			csWebDialog.create().show();

			// Load the folder in the list
			String[] folderList = ManageFolder.loadFolderList("folderList_" + mainFolderSpinner.getSelectedItem(), MainActivitySimple.this);

			// Create adapter to present the list to the user
			ArrayAdapter<String> folderAdapter = new ArrayAdapter<String>(getBaseContext(), android.R.layout.simple_dropdown_item_1line, folderList);

			// Init sub folder View
			subFolderText.setLines(1);
			subFolderText.setAdapter(folderAdapter);

			// Set the default main folder affectation
			mainFolderSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					// Load the folder in the list
					String[] folderList = ManageFolder.loadFolderList("folderList_" + mainFolderSpinner.getSelectedItem(), MainActivitySimple.this);

					// Create adapter to present the list to the user
					ArrayAdapter<String> folderAdapter = new ArrayAdapter<String>(getBaseContext(), android.R.layout.simple_dropdown_item_1line, folderList);

					// Update the folder View
					subFolderText.setLines(1);
					subFolderText.setAdapter(folderAdapter);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}else{

			Uri thisURL = Uri.parse(baseURL);
			Intent browserIntentc = new Intent(Intent.ACTION_VIEW, thisURL);
			startActivity(browserIntentc);
		}
	}


	/**
	 * Open edit text listener
	 */
	public void open_editText(View V)
	{
		Intent captureIntent = new Intent(this, editText.class);
		captureIntent.putExtra("Path", "0");
		startActivity(captureIntent);
	}

	/**
	 * Open folder management listener.
	 */
	public void open_folder(View V)
	{
		// The folder screen opens only when validate.isLicensed returns true; otherwise the tap
		// does nothing here.
		if (validate.isLicensed(this))
			startActivity(new Intent(this, ManageFolder.class));
	}

	/**
	 * Go to direct or transfer.
	 */
	public void open_ftp(View V)
	{
		// useDropbox false, the default, goes to the WebDAV transfer screen after a license check;
		// true opens DropboxImpl with no license check. Both are started with
		// FLAG_ACTIVITY_NEW_TASK.
		if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("useDropbox", false)) {
			// Check for licence validity
			if (validate.checkLicense(this))
			{
				Intent viewer = new Intent(this, TransfertWebDAV.class);
				viewer.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(viewer);
			}
		}
		else
		{
			Intent viewer = new Intent(this, DropboxImpl.class);
			viewer.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(viewer);
		}

	}

	/**
	 * Open Gallery/Image Viewer listener.
	 */
	public void open_imageview(View V)
	{
		startActivity(new Intent(this, ImageGridActivity.class));
	}

	/**
	 * Open more options.
	 */
	public void open_moreOptions(View V)
	{
		Intent captureIntent = new Intent(this, moreOptions.class);
		startActivity(captureIntent);
	}

	/**
	 * Open the parameter screen.
	 */
	public void open_param(View V)
	{
		Intent setIntent = new Intent(this, Preference.class);
		// Request code 1 makes onActivityResult check the external storage path when the settings
		// screen closes.
		startActivityForResult(setIntent, 1);
	}

	/**
	 * Open sign form activity listener.
	 */
	public void open_signForm(View V)
	{
		// Without the empty_forms_exist flag the signature screen opens directly. With it, a
		// two-button dialog offers either signature only or the list of forms.
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("empty_forms_exist", false))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivitySimple.this);
			builder.setNegativeButton(R.string.signature, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.dismiss();
					Intent captureIntent = new Intent(MainActivitySimple.this, UserSignature.class);
					startActivity(captureIntent);
					return; // Continue with: Signature only
				}
			});

			builder.setPositiveButton(R.string.forms, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.dismiss();

					// Get user login
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivitySimple.this);
					final String login = prefs.getString("login", "default");
					final String password = prefs.getString("password", "default");
					final String fileFolder = prefs.getString("current_folder", "default");
					String serverAdress = prefs.getString("server", "default");

					// Set the server URL path
					String webdavUrl = "";
					// A value starting with http is used unchanged, so it must already point at
					// the WebDAV root and end with a slash; a bare name is wrapped into the WebDAV
					// template.
					if (serverAdress.startsWith("http"))
						webdavUrl = serverAdress;
					else
						webdavUrl = "https://" + serverAdress + ".filehub.example/remote.php/webdav/" ;

					// The forms folder name is appended already percent-encoded, so the list
					// request carries no raw space.
					final String baseUrl = webdavUrl + "empty%20forms";

					// Listing runs off the UI thread. Online it lists the remote forms folder over
					// WebDAV; offline it lists the local forms folder. Either way the names are
					// sorted newest first and shown in a pick list posted to the UI thread.
					new Thread(new Runnable() {

						@Override
						public void run() {
							final List<String> names = new ArrayList<String>();

							try {
								// Load the resource list
								if (validate.isNetworkAvailable(MainActivitySimple.this)) {
									Sardine sardine = SardineFactory.begin();
									sardine.setCredentials(login, password);

									Log.i("Resources", baseUrl);
									// Load list of resource
									List<DavResource> resources = sardine.list(baseUrl);

									// Remove destination directory
									resources.remove(0);

									// Create list of folder
									List<DavResource> folders = new ArrayList<DavResource>(resources.size());

									// Populate folder list
									for (DavResource res : resources) {
										// Directories are collected first and removed in one step
										// after the loop, since removing from resources while
										// iterating over it would throw
										// ConcurrentModificationException.
										if (res.isDirectory())
											folders.add(res);
									}

									// Remove folder from file list
									resources.removeAll(folders);

									// Sort list by modification date
									Collections.sort(resources, new Comparator<DavResource>()
									{
										@Override
										public int compare(DavResource o1, DavResource o2) {

											// Newer modification time sorts first; equal times
											// compare as 0, and since Collections.sort is stable
											// those keep their listing order.
											if (o1.getModified().getTime() > o2.getModified().getTime()) {
												return -1;
											} else if (o1.getModified().getTime() < o2.getModified().getTime()) {
												return 1;
											} else {
												return 0;
											}
										}
									});

									// Add sorted name to the File listing
									for (DavResource res : resources)
									{
										Log.i("Resources Sorted", res.getName() + ":" + res.getModified());
										names.add(res.getName());
									}
								}
								else
								{
									// Instantiate list file and folder
									File[] folderFileList = new File(StoragePaths.getFormsFolderPath(MainActivitySimple.this)).listFiles();

									// Sort files and folder list by latest modified
									Arrays.sort(folderFileList, new Comparator<File>()
									{
										@Override
										public int compare(File o1, File o2) {

											// Same newest-first order as the remote list, using
											// each file's last-modified time in milliseconds.
											if (o1.lastModified() > o2.lastModified()) {
												return -1;
											} else if (o1.lastModified() < o2.lastModified()) {
												return 1;
											} else {
												return 0;
											}
										}
									});
									for (File file : folderFileList)
									{
										Log.d("Files", "FileName:" + file.getName());
										names.add(file.getName());
									}
								}

								// Show files availables, if there is
								if (names.size() >= 1)
								{
									// names is filled before this runnable is posted and not
									// changed afterwards, so the dialog reads the complete list.
									runOnUiThread(new Runnable() {
										public void run() {
											try {
												final AlertDialog.Builder builder = new AlertDialog.Builder(
														MainActivitySimple.this);
												builder.setTitle(R.string.pleaseSelect);
												final ArrayAdapter adapter = new ArrayAdapter<String>(
														MainActivitySimple.this,
														android.R.layout.simple_list_item_1, names);
												builder.setNegativeButton(R.string.cancel,
														new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog,
															int id) {
														dialog.dismiss();
													}
												});
												builder.setAdapter(adapter,
														new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog,
															int whichButton) {
														// The picked name is joined to baseUrl with a slash
														// to form the full URL of the form; the download
														// then runs on a thread of its own.
														String targ = (String) adapter
																.getItem(whichButton);

														final String url = baseUrl + "/" + targ;

														new Thread(new Runnable() {

															@Override
															public void run() {
																try {
																	// The local copy lives in the forms folder under the
																	// sanitized last path segment of the URL.
																	final File destinationFile = new File(StoragePaths.getFormsFolderPath(MainActivitySimple.this), StoragePaths.sanitizeFileName(url.substring(url.lastIndexOf("/") + 1)));

																	// Offline, the download is skipped and the copy
																	// already in the forms folder is opened below.
																	if (validate.isNetworkAvailable(MainActivitySimple.this))
																	{
																		// Buffer size, and also the divisor that turns bytes
																		// read into kilobytes for the progress bar.
																		int SIZ = 1024;

																		// Get user login
																		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivitySimple.this);
																		final String login = prefs.getString("login", "default");
																		final String password = prefs.getString("password", "default");

																		// Open the destination file
																		sardine = SardineFactory.begin();
																		sardine.setCredentials(login, password);
																		List<DavResource> resources = sardine.getResources(url.replace(" ", "%20"));

																		// The server's modification date, as text, is
																		// compared with the one saved under forms_change_
																		// plus the file name after the last download; only a
																		// different value, or no saved value, which reads as
																		// the string null, triggers a new download.
																		if (!resources.get(0).getModified().toString().equals(prefs.getString("forms_change_" + destinationFile.getName(), "null"))) {

																			// Show the progress bar
																			runOnUiThread(new Runnable() {
																				public void run()
																				{
																					// Show file size and progess
																					progressDialog = new ProgressDialog(MainActivitySimple.this);
																					progressDialog.setCancelable(true);
																					progressDialog.setMessage(getText(R.string.file));
																					progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
																					progressDialog.setProgress(0);
																					// 10000 is only a placeholder while the bar is
																					// indeterminate. The code below replaces it with
																					// the real size in kilobytes once the length is
																					// known.
																					progressDialog.setMax(10000);
																					progressDialog.setIndeterminate(true);
																					progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

																						@Override
																						public void onDismiss(DialogInterface dialog) {
																							// Dismissing or cancelling the dialog only sets the
																							// flag; the read loop sees it after its next chunk
																							// and calls sardine.abort.
																							if (sardine != null)
																								downloadAborted = true;
																						}
																					});
																					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

																						@Override
																						public void onCancel(DialogInterface dialog) {
																							if (sardine != null)
																								downloadAborted = true;
																						}
																					});
																					progressDialog.show();
																				}
																			});

																			// Read file from this download file
																			Log.i("Download forms", "New:" + resources.get(0).getModified().toString() + "   Previous:" + prefs.getString("forms_change_" + destinationFile.getName(), "null"));
																			// The size is in whole kilobytes from the last
																			// resource's content length, so a file of 1536000
																			// bytes gives 1500. Progress below uses the same
																			// unit: total divided by 1024.
																			final int size = (int) (resources.get(resources.size() - 1).getContentLength() / 1024);
																			// Spaces in the picked name are encoded before the
																			// request.
																			InputStream input = sardine.get(url.replace(" ", "%20"));
																			OutputStream output = new FileOutputStream(destinationFile);
																			// The finally block closes both streams even when
																			// the read or the abort throws.
																			try {
																			runOnUiThread(new Runnable() {
																				public void run() {
																					// Update progress bar characteristics
																					progressDialog.setIndeterminate(false);
																					progressDialog.setMax(size);
																					progressDialog.setMessage(getText(R.string.file) + Long.valueOf(size).toString() + " " + getText(R.string.kb));
																				}
																			});

																			// Read data from file and update bar progress
																			byte data[] = new byte[SIZ];
																			long total = 0;
																			int count;
																			// Each chunk is written, then progress is posted in
																			// kilobytes; for example after 3000 bytes, 3000 /
																			// 1024 gives 2.
																			while ((count = input.read(data)) != -1)
																			{
																				total += count;
																				output.write(data, 0, count);
																				final int kbytes = (int) (total / SIZ);
																				runOnUiThread(new Runnable()
																				{
																					public void run() {
																						progressDialog.setProgress(kbytes);
																					}
																				});

																				if (downloadAborted)
																				{
																					sardine.abort();
																				}
																			}
																			} finally {
																			// Close the connection
																			output.close();
																			input.close();
																			}
																			// The new modification date is stored only after the
																			// streams close without an exception, so an aborted
																			// or failed download is fetched again next time.
																			prefs.edit().putString("forms_change_" + destinationFile.getName(), resources.get(0).getModified().toString()).apply();

																		}
																	}

																	String mimeType = URLConnection.guessContentTypeFromName(url);
																	Log.i("file dwl", destinationFile.getName() + "," + destinationFile.getTotalSpace() + "," + mimeType);
																	if (mimeType == null || mimeType == "null")
																		mimeType = "*/*";
																	Intent intent = new Intent();
																	intent.setAction(Intent.ACTION_VIEW);
																	intent.setDataAndType(Uri.fromFile(destinationFile), mimeType);
																	// The file is opened in every case that reaches
																	// here, freshly downloaded or already present,
																	// through a file Uri.
																	startActivity(intent);
																}
																catch (Exception ex2) {
																	Log.v("ERROR", ex2.toString());
																	// An exception whose text contains abort, as after
																	// sardine.abort, is reported as a cancelled
																	// transfer; anything else as a download error.
																	final boolean abortTransfer = ex2.toString().toLowerCase().contains("abort");
																	runOnUiThread(new Runnable() {
																		public void run() {
																			if (abortTransfer)
																				Toast.makeText(MainActivitySimple.this, R.string.transfert_abort, Toast.LENGTH_SHORT).show();
																			else
																				Toast.makeText(MainActivitySimple.this, R.string.dwlerror, Toast.LENGTH_SHORT).show();
																		}
																	});

																}
																// Reset after every attempt, success or not, so the
																// next download starts with no abort pending and the
																// listeners stop flagging.
																sardine = null;
																downloadAborted = false;
																if (progressDialog != null)
																	progressDialog.dismiss();
															}
														}).start();
													}
												});
												builder.setCancelable(true);
												builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
													@Override
													public void onCancel(DialogInterface dialog) {
													}
												});
												builder.show();
											}
											catch (Exception ev2) {
												Log.d("online failed", ev2.toString());
											}
										}
									});

								}
								else
								{
									// Reached when the listing found no entries.
									Toast.makeText(MainActivitySimple.this, R.string.transfert_connect_fail, Toast.LENGTH_SHORT).show();
								}
							}
							catch (final Exception exf)
							{
								exf.printStackTrace();
								runOnUiThread(new Runnable()
								{

									@Override
									public void run()
									{
										// An exception mentioning 404 means the forms folder does
										// not exist on the server; any other failure is reported
										// as a connection failure.
										if (exf.toString().contains("404"))
											Toast.makeText(MainActivitySimple.this, R.string.gridview_foldernotpresent, Toast.LENGTH_SHORT).show();
										else
											Toast.makeText(MainActivitySimple.this, R.string.transfert_connect_fail, Toast.LENGTH_SHORT).show();
									}
								}
										);
							}
						};
					}).start();
				}
			});
			builder.setCancelable(true);
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
				}
			});
			builder.show();
		} else
		{
			Intent captureIntent = new Intent(this, UserSignature.class);
			startActivity(captureIntent);
		}
	}

	/**
	 * Shared between the download thread and the progress dialog's listeners: the thread sets
	 * sardine and reads downloadAborted, and the listeners set downloadAborted while sardine is
	 * non-null.
	 */
	Sardine sardine = null;
	ProgressDialog progressDialog = null;
	Boolean downloadAborted = false;

	/**
	 * Starts the guided tour at the folder field, with every touch blocked except on the showcase
	 * button.
	 */
	public void open_tuto(View view)
	{
		final ViewTarget viewCenter = new ViewTarget(R.id.autoCompleteFolderSimple, this);

		tutorialStep = 0;
		tutorialView = new ShowcaseView.Builder(this)
		.setTarget(viewCenter)
		.setContentTitle(getString(R.string.step1))
		.setContentText(getString(R.string.tuto00))
		.setStyle(R.style.CustomShowcaseTheme3)
		.blockAllTouches()
		.setOnClickListener(tutorialClickListener)
		.build();
		tutorialView.setButtonText(getString(R.string.next));

		// Manage auto demo mode
		new Thread(new Runnable() {
			// Every 3.5 s the listener is called with a null view, unless the user tapped since
			// the last tick, in which case that tick only clears the flag. The loop stops once
			// tutorialStep reaches 7, leaving that step for the user to advance.
			public void run() {

				// Manage auto advance
				while (tutorialStep < 7) {
					try{Thread.sleep(3500);}catch (Exception ev) {Log.e("click", ev.toString());}
					runOnUiThread(new Runnable() {
						public void run() {
							if (tutorialAdvanced) {
								tutorialAdvanced = false;
							} else {
								tutorialClickListener.onClick(null);
							}
						}
					});
				}
				// In demo mode the next step is shown after 4 s, then 7.5 s later the whole tour
				// restarts from step 0, so it keeps looping while demoMode stays true.
				if (prefs.getBoolean("demoMode", false)) {
					try{Thread.sleep(4000);}catch (Exception ev) {Log.e("click", ev.toString());}
					runOnUiThread(new Runnable() {
						public void run() {
							tutorialClickListener.onClick(null);
						}
					});
					try{Thread.sleep(7500);}catch (Exception ev) {Log.e("click", ev.toString());}
					runOnUiThread(new Runnable() {
						public void run() {
							open_tuto(null);
						}
					});
				}
			}
		}).start();
	}

	public void open_videoRecorder(View view)
	{
		// Get preferences
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		if (prefs.getBoolean("VideoApp", true)) {
			if (prefs.getBoolean("CamSupport", true)) {
				Intent captureIntent = new Intent(this, RecordVideo.class);
				startActivity(captureIntent);
			}
			else {
				Toast.makeText(this, R.string.video_nocam, Toast.LENGTH_SHORT).show();
			}
		}else {
			try {

				String outputFilePath = StoragePaths.buildTimestampedPath(this, ".mp4", "video");
				File finalNamedFile = new File(outputFilePath);
				Uri output = Uri.fromFile(finalNamedFile);
				Intent captureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
				captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, output); // Full path is recommended (not filename only)
				startActivity(captureIntent);

			} catch (ActivityNotFoundException e) {
				Toast.makeText(this, R.string.main_no_app, Toast.LENGTH_SHORT).show();
			}}
	}

	public void punchIN(View V)
	{
		// The sub folder becomes the current time in the yyyy-MM-dd_HH.mm_ pattern followed by IN;
		// the same text is stored under both sub_folder and sub_folder2.
		subFolderField.setText(dateFormat.format(new Date()) + "IN");
		prefs.edit().putString("sub_folder", subFolderField.getText().toString()).apply();
		prefs.edit().putString("sub_folder2", subFolderField.getText().toString()).commit();
	}

	public void punchOUT(View V)
	{
		// Same as punchIN with OUT as the suffix, stored under both sub folder keys.
		subFolderField.setText(dateFormat.format(new Date()) + "OUT");
		prefs.edit().putString("sub_folder", subFolderField.getText().toString()).apply();
		prefs.edit().putString("sub_folder2", subFolderField.getText().toString()).commit();
	}

	private ShowcaseView tutorialView;

	/**
	 * Each call shows the step given by tutorialStep and then advances it. Steps 0 to 2 target
	 * buttons by id, 3 to 6 target grid cells by child index, 7 targets the share button and
	 * changes the button text, and 8 hides the tour; later values only increment the counter.
	 */
	View.OnClickListener tutorialClickListener = new View.OnClickListener() 
	{
		@SuppressWarnings("deprecation")
		@Override
		public void onClick(View v) 
		{
			// A null view means the auto-advance thread made the call; only a real tap sets
			// tutorialAdvanced.
			if (v != null)
				tutorialAdvanced = true;

			switch (tutorialStep) 
			{
			case 0:
				ViewTarget elvCenter = new ViewTarget(R.id.ImageButton03, MainActivitySimple.this);
				tutorialView.setContentText(getString(R.string.tuto0));
				tutorialView.setShowcase(elvCenter, true);
				break;
			case 1:
				ViewTarget shutCenter = new ViewTarget(R.id.ImageButton02, MainActivitySimple.this);
				tutorialView.setContentText(getString(R.string.tuto1));
				tutorialView.setShowcase(shutCenter, true);
				break;
			case 2:
				ViewTarget shareCenter = new ViewTarget(R.id.ImageButton04, MainActivitySimple.this);
				tutorialView.setContentText(getString(R.string.tuto2));
				tutorialView.setShowcase(shareCenter, true);
				break;
			case 3:
				// getChildAt counts the grid's currently visible child views, so these targets
				// depend on the first cells being laid out on screen.
				ViewTarget galeryCenter = new ViewTarget(gridView.getChildAt(0));
				tutorialView.setContentTitle(getString(R.string.step2));
				tutorialView.setShowcase(galeryCenter, true);
				tutorialView.setContentText(getString(R.string.tuto3));
				break;
			case 4:
				ViewTarget signCenter = new ViewTarget(gridView.getChildAt(1));
				tutorialView.setShowcase(signCenter, true);
				tutorialView.setContentText(getString(R.string.tuto4));
				break;
			case 5:
				ViewTarget syncCenter = new ViewTarget(gridView.getChildAt(4));
				tutorialView.setShowcase(syncCenter, true);
				tutorialView.setContentTitle(getString(R.string.step3));
				tutorialView.setContentText(getString(R.string.tuto5));

				break;
			case 6:
				ViewTarget folderCenter = new ViewTarget(gridView.getChildAt(3));
				tutorialView.setShowcase(folderCenter, true);
				tutorialView.setContentText(getString(R.string.tuto6));

				break;
			case 7:
				ViewTarget smsCenter = new ViewTarget(R.id.imageButtonsms, MainActivitySimple.this);
				tutorialView.setShowcase(smsCenter, true);
				tutorialView.setContentText(getString(R.string.tuto7));
				tutorialView.setButtonText(getString(R.string.gotit));

				break;
			case 8:
				tutorialView.hide();
				break;

			}

			// Incremented after the switch, so step 8 hides the view and leaves the counter at 9.
			tutorialStep++;
		}
	};

	public void shareFolderSMS(View V)
	{
		// Show the share options for the current folder
		ShareUtils.showShareOptions(this);
	}

	/**
	 * Opens the same screen as open_moreOptions.
	 */
	public void shortFlag(View V)
	{

		Intent captureIntent = new Intent(this, moreOptions.class);
		startActivity(captureIntent);

	}

	/**
	 * When no shortcut words are stored, the resource default is saved first, so the list is never
	 * built from an empty preference. Words are separated by semicolons: a stored value A;B offers
	 * A and B.
	 */
	public void shortcutSubfolder(View V)
	{
		// Set default shortcut words
		if (prefs.getString("shortcut_word", "").equals(""))
			prefs.edit().putString("shortcut_word", getString(R.string.shorcutWord_bodyShop)).commit();

		// Load shortcut words in array
		final String[] items =  prefs.getString("shortcut_word", "").split(";");

		// Show the selection only if there are shortcut words
		if (items.length >= 1) {

			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivitySimple.this);
			builder.setTitle(R.string.pleaseSelect);

			final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					MainActivitySimple.this,
					android.R.layout.simple_list_item_1,
					items);
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					return;
				}
			});
			builder.setAdapter(adapter,
					new DialogInterface.OnClickListener() {
				// The chosen word, sanitized, replaces both sub_folder and sub_folder2, then the
				// fields are redrawn from preferences.
				public void onClick(DialogInterface dialog, int item) {

					// Set the current sub folder
					String targ = adapter.getItem(item);
					shortcutIndex = item;
					prefs.edit().putString("sub_folder", StoragePaths.sanitizeFileName(targ)).apply();
					prefs.edit().putString("sub_folder2", StoragePaths.sanitizeFileName(targ)).commit();
					refreshFolderFields();
				}
			});
			builder.show();
		}
	}


	/**
	 * Resolves a content Uri to a file path by reading the media DATA column of the first row
	 * returned.
	 */
	public String getPathFromUri(Uri contentUri) {
		String[] proj = {MediaStore.Images.Media.DATA};
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);

		// getColumnIndexOrThrow throws IllegalArgumentException when the column is absent.
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	/**
	 * This builds the name from prefix, type and a timestamp, using the extension
	 * after the last dot of originPath. For example, "site sub", "audio" and index 0 give "site
	 * sub audio_<yyyy-MM-dd-HH.mm.ss>.3gp"; index 2 inserts "_2". destinationPath is concatenated
	 * directly, so it must end with a separator.
	 */
	public boolean renameFile(String prefix, String originPath, String destinationPath, int indexSet, String type) {
		String destinationFile = null;
		boolean successful = false;
		try{
			File finalNamedFile = new File(originPath);

			// Build the new file name with date and original extension
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss");
			// The extension is taken as the piece after the last dot.
			String[] tabExtension = originPath.split("\\.");
			if (indexSet == 0)
				destinationFile = prefix + " " + type + "_" + dateFormat.format(new Date()) + "." + tabExtension[tabExtension.length-1];
			else
				destinationFile = prefix + " " + type + "_" + indexSet + "_" + dateFormat.format(new Date()) + "." + tabExtension[tabExtension.length-1];
			// renameTo returns false instead of throwing when the move cannot be done, for example
			// across file systems, and that false becomes the result.
			successful = finalNamedFile.renameTo(new File(destinationPath + destinationFile));
		}catch(Exception E)
		{
			Log.d("Copy file", "Error in copying file " + destinationPath + destinationFile);
		};

		return successful;
	}

	/**
	 * Dispatches by request code: 1 comes from open_param, 3 from open_audioRecorder, 20 from
	 * open_barcodeFolder; codes 2 and 10 are handled too.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		switch (requestCode) {
		case 1: // Parameter
			// Store the value of ext storage path
			if (!new File(prefs.getString("ext_storage_path", "")).exists() && prefs.getBoolean("ext_storage", false))
			{
				// With external storage switched on but the stored path missing, an error dialog
				// reopens the settings, and the check runs again when they close.
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.error);
				builder.setMessage(R.string.path_mistake);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						open_param(null);
					}
				});
				builder.show();
			}
			else
			{
				Toast.makeText(this, R.string.param_done, Toast.LENGTH_SHORT).show();
			}
			break;
		case 2: // Video recorder

			if (resultCode != RESULT_CANCELED) {
				Toast.makeText(this, "Vidéo sauvegardée", Toast.LENGTH_SHORT).show();
			}

			break;
		case 3:
			if (resultCode != RESULT_CANCELED) {
				

				// Spaces inside each part become underscores, and one space joins the two:
				// current_folder my site with sub_folder day 1 gives my_site day_1.
				String folderAndSub = prefs.getString("current_folder", "default").replace(" ", "_") + " "
						+ prefs.getString("sub_folder", "default").replace(" ", "_");

				String path = "";
				File appFolder = null;
				// ext_storage picks the configured root for both folder and path; otherwise the
				// folder is under the primary external storage and the path comes from
				// StoragePaths.
				if (prefs.getBoolean("ext_storage", false)) {
					appFolder = new File(prefs.getString("ext_storage_path", "") + "/" + getString(R.string.folder_name));
					path = prefs.getString("ext_storage_path","") + "/" + getString(R.string.folder_name)+"/";

				}else
				{
					appFolder = new File(Environment.getExternalStorageDirectory() + "/" + getString(R.string.folder_name));
					path = StoragePaths.getHiddenFolderPath(getBaseContext());
				}
				// mkdir creates only the last level, so the parent must already exist.
				if (!appFolder.isDirectory())
					appFolder.mkdir();
				
				String tempFilePath = this.getPathFromUri(data.getData());

				// renameFile appends the new name directly to path; a failed rename shows no
				// message.
				if (renameFile(folderAndSub, tempFilePath, path, 0, "audio"))
				Toast.makeText(this, "Memo vocal sauvegardee", Toast.LENGTH_SHORT).show();
			}
			break;
		case 10:

				
			if (resultCode != RESULT_CANCELED && data != null) {
				// Fill the list view with the strings the recognizer thought it
				// could have heard
				ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				StringBuilder str = new StringBuilder();
				// Results are joined with a comma and a space, so two matches a and b read a, b,
				// in the toast.
				for (String s : matches) {
					str.append(s+", ");
				}
				Toast.makeText(this, "Voila!: " + str, Toast.LENGTH_SHORT).show();
			}
			break;

		case 20: // get the scanner result
			if (resultCode == RESULT_OK) {
				
				// The scanned text is sanitized before it becomes the current folder, then the
				// fields are redrawn.
				prefs.edit().putString("current_folder", StoragePaths.sanitizeFileName(data.getStringExtra("SCAN_RESULT"))).commit();
				refreshFolderFields();
			} 
			break;

		default:
			break;
		}
		// The superclass is called after the local handling, for every request code.
		super.onActivityResult(requestCode, resultCode, data);

	}

}
