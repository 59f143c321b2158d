/*
 * Lets the user choose a site (main folder), a folder and a subfolder, optionally tagged with a
 * user from a wheel, and stores that choice in the default shared preferences. Suggestion lists
 * live in a separate preference file as a count plus indexed entries, read by loadFolderList and
 * written by saveHistory. The fields can also be filled from stored lists, shortcut words, a
 * remote WebDAV listing, a barcode scan, speech, an NFC tag or punch-in/out time stamps.
 * saveSelection may upload the folder path over WebDAV and, in vendor mode, writes login, logout
 * or location pages with the last network location, asking configured questions first on
 * punch-out. A background thread checks the selection every three seconds to switch the share
 * icon, and it is paused and resumed with the activity lifecycle.
 */
package com.dalriren.cosmos_sync;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.dalriren.cosmos_sync.util.HtmlReportWriter;
import com.dalriren.cosmos_sync.util.LocationFormatter;
import com.dalriren.cosmos_sync.util.NFCWriter;
import com.dalriren.cosmos_sync.util.ShareUtils;
import com.dalriren.cosmos_sync.util.StoragePaths;

import de.aflx.sardine.DavResource;
import de.aflx.sardine.Sardine;
import de.aflx.sardine.SardineFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import kankan.wheel.widget.WheelView;

/**
 * Activity to select and manage main and sub folders and persist that choice.
 * In vendor mode it also writes punch logs; handles NFC, barcode and voice input.
 */
public class ManageFolder extends Activity {
	/**
	 * Set to an empty array by open_resetHistory just before that array is saved back with
	 * "default" added.
	 */
	String[] historyItems;
	Spinner mainfolderFieldS;
	/**
	 * Site names loaded in onCreate from the "mainfolders" list; when it is empty, saving, listing
	 * and polling use the site name "default" instead of asking the spinner.
	 */
	String[] mainfolders;
	/**
	 * Minute-resolution stamp with no suffix, which open_punchDate puts into the folder field.
	 */
	SimpleDateFormat punchDateFormat;
	/**
	 * The trailing underscore means that appending "IN" or "OUT" yields "_IN" or "_OUT", the
	 * markers saveSelection looks for in vendor mode.
	 */
	SimpleDateFormat dateTimeFormat;
	AutoCompleteTextView subfolderField;
	/**
	 * Suggestions for the folder field, rebuilt from "folderList_<site>" whenever the spinner
	 * selection changes.
	 */
	ArrayAdapter<String> folderAdapter;

	/**
	 * Reads a string array stored as "<key>_size" plus "<key>_0" up to "<key>_<size-1>" from the
	 * "preferencename" file, not from the default preferences held in prefs. For example, a size
	 * of 2 reads "<key>_0" and "<key>_1". A missing size gives an empty array, and a missing entry
	 * is returned as null.
	 */
	public static String[] loadFolderList(String sKey, Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences("preferencename", Context.MODE_PRIVATE);
		int size = prefs.getInt(sKey + "_size", 0);
		String array[] = new String[size];
		for (int i = 0; i < size; i++)
			array[i] = prefs.getString(sKey + "_" + i, null);

		return array;
	}

	/**
	 * Default shared preferences, assigned in onCreate; they hold the current selection, the user
	 * choice and all feature switches.
	 */
	SharedPreferences prefs;
	/**
	 * Volatile because the main thread writes it in onStop and onResume while the refresh thread
	 * reads it at the top of each pass.
	 */
	private volatile boolean running = true;
	/**
	 * Collects one line per answered logout question; the dialog flagged last hands the whole text
	 * to the logout page.
	 */
	StringBuilder myLogData = new StringBuilder(10_000);

	/**
	 * Shows a yes/no dialog for one question and appends the answer to myLogData. Only the dialog
	 * created with last set to true writes the logout page from the collected log and closes the
	 * activity, so every other answer just adds a line. Returns the dialog that is already
	 * showing.
	 */
	public AlertDialog confirmAndLog(final Context cntx, final String message, final String folder, final Boolean last) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage(message);

		alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// A yes answer also starts a voice recording named after the question's file name;
				// the recording activity opens over this dialog.
				// Without a microphone no recording is made and the answer is logged without a file.
				String val = startVoiceRecording(cntx, folder);
				// Each line has the form "question::<yes text>::<value StoragePaths.getLastWord
				// gives for the path>". The third part is left out when there is no microphone and
				// the path is null.
				myLogData.append(message + "::" + cntx.getString(R.string.yes) + (val == null ? "" : "::" + StoragePaths.getLastWord(val)) + "\n");
				// The report must be written only after the final answer, or later answers would
				// be missing from it.
				if (last) {
					Toast.makeText(ManageFolder.this, R.string.fold_updated, Toast.LENGTH_SHORT).show();
					HtmlReportWriter.writeLogoutPage(ManageFolder.this, lastLocation, lastLocationInfo, myLogData.toString());
					finish();
				}
			}
		});

		alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// A no answer starts no recording, so its line has only two parts.
				myLogData.append(message + "::" + cntx.getString(R.string.no) + "\n");
				if (last) {
					Toast.makeText(ManageFolder.this, R.string.fold_updated, Toast.LENGTH_SHORT).show();
					HtmlReportWriter.writeLogoutPage(ManageFolder.this, lastLocation, lastLocationInfo, myLogData.toString());
					finish();
				}
			}
		});
		return alert.show();
	}

	/**
	 * Builds a timestamped ".mp3" path through StoragePaths and asks an external recorder, found
	 * by the custom action, to record there. If no activity handles that action, it falls back to
	 * AudioRec. Recording runs in the started activity, and this method returns straight after
	 * starting it. The result is the path handed to the recorder, or null without a microphone,
	 * which callers use to leave the file name out of the log.
	 */
	public String startVoiceRecording(Context cntx, String fileName) {
		String path = null;

		if (cntx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE)) {

			path = StoragePaths.buildTimestampedPath(cntx, ".mp3", fileName);
			try {
				final File file = new File(path);
				// Starting an implicit intent that no installed app handles throws
				// ActivityNotFoundException, which sends control to the AudioRec fallback below.
				Intent intent = new Intent("com.dalriren.vrec");
				intent.putExtra("Path", path);
				// the shown name displays spaces of the file name as slashes
				intent.putExtra("nameShown", file.getName().replace(" ", "/"));

				startActivity(intent);

			} catch (android.content.ActivityNotFoundException anfe) {
				Intent intentCall = new Intent(cntx, AudioRec.class);
				// AudioRec records MPEG-4 under the given name with ".mp4", so the logged name says so too.
				path = path.substring(0, path.lastIndexOf(".")) + ".mp4";
				intentCall.putExtra("Path", path);
				startActivity(intentCall);
			}

		} else {
			Toast.makeText(cntx, R.string.main_no_mic, Toast.LENGTH_SHORT).show();
		}

		return path;
	}

	/**
	 * Runs only when "gps_on" (default true) and "vendorMode" (default false) are both set. It
	 * requests network-provider fixes at most every 100 ms and only after 10 m of movement.
	 * onPause and onStop remove the listener, and onResume calls this again.
	 */
	public void startLocationUpdates() {
		if ((prefs.getBoolean("gps_on", true)) && (prefs.getBoolean("vendorMode", false))) {
			locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

			locationListener = new GpsListener();
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 100 * 1, 10,
					locationListener);
		}
	}


	/**
	 * Persists the on-screen selection, then runs the follow-up steps: the WebDAV mirror,
	 * vendor-mode punch or location logging and the confirmation toast. When last is true the
	 * activity closes afterwards, unless a question dialog takes over that step.
	 */
	public void saveSelection(Boolean last) {
		String newfolder = folderField.getText().toString();
		String newsubfolder = subfolderField.getText().toString();

		// Append the selected user to the subfolder name
		if (!(userNames[userWheel.getCurrentItem()].isEmpty()) && !(userNames[userWheel.getCurrentItem()].contains("---"))) {
			newsubfolder += " ("
					+ userNames[userWheel.getCurrentItem()] + ")";
		}

		// Saved as "sub_folder2" so that onCreate can refill the field without the user suffix,
		// while "sub_folder" keeps the full name.
		String newsubfolderWithoutUser = subfolderField.getText().toString(); // subfolder without the user suffix
		String newMainFolder = "default";
		if (mainfolders.length != 0) {
			newMainFolder = mainfolderFieldS.getSelectedItem().toString();
		}

		// A blank folder is stored as "default"; any other text is passed through
		// StoragePaths.sanitizeFileName first.
		if (newfolder.trim().isEmpty()) {
			prefs.edit().putString("current_folder", "default").apply();
		} else {
			prefs.edit()
					.putString("current_folder", StoragePaths.sanitizeFileName(newfolder)).apply();
		}
		// newsubfolder is blank only when the field is blank and no user is chosen, because a user
		// adds a non-blank suffix.
		if (newsubfolder.trim().isEmpty()) {
			prefs.edit().putString("sub_folder", "default").apply();
			prefs.edit().putString("sub_folder2", "default").apply();
		} else {
			prefs.edit().putString("sub_folder", StoragePaths.sanitizeFileName(newsubfolder)).apply();
			prefs.edit()
					.putString("sub_folder2", StoragePaths.sanitizeFileName(newsubfolderWithoutUser))
					.apply();
			// The user index and the site are stored only in this branch, so a blank subfolder
			// leaves the earlier user and site in place.
			prefs.edit().putInt("lastUser", userWheel.getCurrentItem()).apply();
			prefs.edit().putString("pref_site", newMainFolder).apply();
		}

		prefs.edit().commit();

		// Master/slave mode mirrors current folder into a remote file
		if (prefs.getBoolean("masterSlave", false)) {
			// Network calls run on their own thread because Android rejects them on the main
			// thread. A failure is only printed, and the local save above is already done.
			Thread uploadThread = new Thread(new Runnable() {

				public void run() {

					String serverURL = prefs.getString("server", "default");
					String user = prefs.getString("login", "default");
					String pass = prefs.getString("password", "default");
					// A value that does not start with "http" is treated as a name and wrapped
					// into the fixed WebDAV base address.
					if (!serverURL.startsWith("http"))
						serverURL = "https://" + serverURL
								+ ".storage.example/remote.php/webdav/";

					try {
						Sardine sardine = SardineFactory.begin();
						sardine.setCredentials(user, pass);

						// The file's content is the folder path from StoragePaths as UTF-8 text,
						// and the put writes it to currentfolder.txt under the server URL.
						InputStream stream = new ByteArrayInputStream(
								StoragePaths.getFolderPath(ManageFolder.this).getBytes(StandardCharsets.UTF_8));

						sardine.put(serverURL + "currentfolder.txt", stream);

					} catch (Exception e) {

						e.printStackTrace();

					}
				}
			});

			uploadThread.start();
		}

		// VendorMode: punch subfolders (_IN/_OUT) are logged
		if ((prefs.getBoolean("vendorMode", false)) && (newsubfolder.contains("_IN") || newsubfolder.contains("_OUT"))) {
			if (newsubfolder.contains("_IN")) {
				HtmlReportWriter.writeLoginPage(ManageFolder.this, lastLocation, lastLocationInfo, "logIN");
				Toast.makeText(ManageFolder.this, R.string.fold_updated, Toast.LENGTH_SHORT).show();

				if (last) {
					finish();
				}
			} else {
				if (newsubfolder.contains("_OUT")) {
					String composeQuestions = prefs.getString("manageFolderQuestionsToAnswer", "");

					// The resource default is written back on first use so that later runs read it
					// from the preferences.
					if (composeQuestions.length() <= 0) { // grab initial default if not set
						composeQuestions = getString(R.string.vendorModeQuestions);
						prefs.edit()
								.putString("manageFolderQuestionsToAnswer", composeQuestions)
								.commit();
					}
					if ((prefs.getBoolean("vendorModeAskQuestion", true)) && !(composeQuestions.equals(""))) {
						String[] separated = composeQuestions.split(";");
						Boolean first = true;
						// The dialogs are created from the last question to the first, so the
						// first question's dialog ends up on top and is answered first. The first
						// dialog created, for the final question, sits at the bottom and gets last
						// = true. For "A?x;B?y", "B?" is created first with last true, and "A?" is
						// shown above it.
						for (int i = separated.length - 1; i >= 0; i--) {
							String[] question = separated[i].split("\\?");
							String fname = "logout";
							// The part after the final "?" becomes the recording name, so "Tyres
							// ok?tyre check" gives "tyre_check". A question with no name after its
							// "?" keeps "logout".
							if (question.length > 1) {
								fname = question[question.length - 1];
								// Remove all special characters
								fname = fname.replaceAll("[\\u007F-\\uFFFF]*", "");
								// Remove other special characters
								fname = fname.replaceAll("[`\\\\+*^;:,/\\|<>\"'?{}\\[\\]% ]", "_");
							}

							// The "?" removed by the split is added back for the displayed
							// question.
							confirmAndLog(ManageFolder.this, question[0] + "?", fname, first);
							first = false;
						}

					} else {
						// With questions switched off, or an empty question list, the logout page
						// is written straight away with an empty log.
						HtmlReportWriter.writeLogoutPage(ManageFolder.this, lastLocation, lastLocationInfo, "");
						Toast.makeText(ManageFolder.this, R.string.fold_updated, Toast.LENGTH_SHORT).show();

						if (last) {
							finish();
						}
					}
				}
			}
		} else {
			// VendorMode without punch input logs the location only
			if (prefs.getBoolean("vendorMode", false) && !newsubfolder.contains("_IN") && !newsubfolder.contains("_OUT")) {
				// The "location" tag is passed in place of "logIN", with the same last known
				// location.
				HtmlReportWriter.writeLoginPage(ManageFolder.this, lastLocation, lastLocationInfo, "location");
				Toast.makeText(ManageFolder.this, R.string.fold_updated, Toast.LENGTH_SHORT).show();
				if (last) {
					finish();
				}
			} else {
				// Outside vendor mode only the confirmation is shown; nothing is logged.
				Toast.makeText(ManageFolder.this, R.string.fold_updated, Toast.LENGTH_SHORT).show();

				if (last) {
					finish();
				}
			}
		}
	}


	/**
	 * Writes the array in the same size-plus-index layout that loadFolderList reads, under the key
	 * given as value. Entries from a longer earlier array stay in the file but are no longer read,
	 * because the new size limits reads. commit is synchronous, and its result tells whether the
	 * write succeeded.
	 */
	public boolean saveHistory(String[] array, String value, Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences("preferencename", Context.MODE_PRIVATE);
		Editor editor = prefs.edit();

		/* the key holds an array: its size plus one entry per index */
		editor.putInt(value + "_size", array.length);

		for (int i = 0; i < array.length; i++)
			editor.putString(value + "_" + i, array[i]);

		return editor.commit();
	}


	/**
	 * Returns the same array when the element is already present. Otherwise it returns a new array
	 * with the element added at the end, so appendIfAbsent({}, "default") gives {"default"}.
	 */
	public String[] appendIfAbsent(String[] array, String element) {
		String[] result;
		if (!Arrays.asList(array).contains(element)) {
			List<String> list = new ArrayList<String>(Arrays.asList(array));
			list.add(element);
			// The list holds one more item than the passed array, so toArray allocates a fresh
			// array and leaves the input unchanged.
			result = list.toArray(array);
		} else {
			result = array;
		}
		return result;
	}

	/**
	 * Lists the remote WebDAV folder "<site>/<folder text>" on a background thread and offers its
	 * entries, newest first, in a dialog that fills the subfolder field. Errors are reported with
	 * a toast chosen from the exception text.
	 */
	public void fetchRemoteFolders() {


		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		final String login = prefs.getString("login", "default");
		final String password = prefs.getString("password", "default");

		// The site and folder text are read here on the main thread, before the worker starts, and
		// captured as final values.
		final String selectedSite = mainfolders.length != 0 ? mainfolderFieldS.getSelectedItem().toString() : "default";
		final String currentFolder = folderField.getText().toString();
		String serverURL = prefs.getString("server", "default");

		if (!serverURL.startsWith("http")) {
			serverURL = "https://" + serverURL + ".storage.example/remote.php/webdav/";
		}

		// The site and the current folder text are appended as typed, URL-encoded.
		final String url = serverURL + Uri.encode(selectedSite + "/" + currentFolder, "/");

		Thread listThread = new Thread(new Runnable() {

			public void run() {

				try {
					Sardine sardine = SardineFactory.begin();
					sardine.setCredentials(login, password);

					List<DavResource> resources = sardine.list(url);
					// The first entry of a WebDAV listing is the requested folder itself, so it is
					// dropped to leave only its contents.
					resources.remove(0);

					Collections.sort(resources, new Comparator<DavResource>() {

						public int compareByModified(DavResource o1, DavResource o2) {
							// Descending by time: entries modified at 200 and 100 compare as -1,
							// which puts the one at 200 first.
							return (o1.getModified().getTime() > o2.getModified().getTime() ? -1
									: (o1.getModified().getTime() < o2.getModified().getTime() ? 1 : 0));
						}

						public int compare(DavResource arg0, DavResource arg1) {
							return compareByModified(arg0, arg1);
						}
					}); // sort by modified date, oldest following newest
					List<String> nameList = new ArrayList<String>();

					for (DavResource res : resources) {

						Log.i("Resources Sorted", res.getName() + ":" + res.getModified());
						nameList.add(res.getName());
					}

					// An empty folder shows no dialog and no message.
					if (resources.size() >= 1) {
						runOnUiThread(new Runnable() {

							public void run() {
								try {
									AlertDialog.Builder openAlert = new AlertDialog.Builder(
											ManageFolder.this);
									openAlert.setTitle(getString(R.string.pleaseSelect) + " : "
											+ selectedSite + "/" + currentFolder);

									final ArrayAdapter<String> subLevelAdapter = new ArrayAdapter<String>(
											ManageFolder.this, android.R.layout.simple_list_item_1, nameList);

									openAlert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});

									openAlert.setAdapter(subLevelAdapter, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											// Picking an entry only fills the field; nothing is
											// saved until the user saves.
											subfolderField.setText(subLevelAdapter.getItem(which));
											Log.i("Resources selected", subLevelAdapter.getItem(which));
										}
									});

									openAlert.setCancelable(true);
									openAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {

										public void onCancel(DialogInterface dialog) {

										}

									});
									openAlert.show();
								} catch (Exception e) {
									Log.d("online failed", e.toString());

								}
							}
						});

					}

				} catch (final Exception e) {

					e.printStackTrace();

					runOnUiThread(new Runnable() {

						public void run() {

							// A message containing "404" or "Illegal character" is reported as a
							// missing folder, and anything else as a connection failure.
							if (e.toString().contains("404")
									|| e.toString().contains("Illegal character")) {
								Toast.makeText(ManageFolder.this, R.string.gridview_foldernotpresent,
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(ManageFolder.this, R.string.transfert_connect_fail,
										Toast.LENGTH_SHORT).show();
							}

						}
					});
				}
			}
		});

		listThread.start();

	}

	/**
	 * Request codes 10 and 11 are barcode scans for the folder and subfolder fields, and 12 and 13
	 * are speech results for the same two fields.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 10:

				if (resultCode == RESULT_OK) {
					folderField.setText(data.getStringExtra("SCAN_RESULT"));
				}
				break;
			case 11:

				if (resultCode == RESULT_OK) {
					subfolderField.setText(data.getStringExtra("SCAN_RESULT"));
				}
				break;
			case 12:

				if (resultCode == RESULT_OK && null != data) {
					// The recognizer returns its candidates best first, up to the 4 requested, and
					// only the first one is used.
					ArrayList<String> text = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
					StringBuilder delText = new StringBuilder();
					for (String recognized : text) {
						delText.append(recognized + ", ");
					}
					folderField.setText(text.get(0));
				}
				break;
			case 13:

				if (resultCode == RESULT_OK && null != data) {
					ArrayList<String> text = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
					StringBuilder delText = new StringBuilder();
					for (String recognized : text) {
						delText.append(recognized + ", ");
					}
					subfolderField.setText(text.get(0));
				}
				break;

		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		Window window = getWindow();

		// Asks for a 32-bit RGBA surface for this window.
		window.setFormat(PixelFormat.RGBA_8888);
	}

	AutoCompleteTextView folderField;
	ImageButton mainfolderButton;
	ImageButton subfolderButton;
	ImageButton folderButton;
	ImageButton punchOutButton;
	ImageButton punchInButton;
	ImageButton shareSMSButton;
	/**
	 * Stays null until startLocationUpdates runs, which is why onPause and onStop check it before
	 * removing updates.
	 */
	LocationManager locationManager = null;
	LocationListener locationListener = null;
	/**
	 * A placeholder without a real fix, and "N/A" below, are what the report pages get until the
	 * listener delivers a location.
	 */
	Location lastLocation = new Location("dummyprovider");
	String lastLocationInfo = "N/A";
	/**
	 * Monitor and flag shared with the refresh thread; paused is changed only while holding
	 * pauseLock, and waiters are woken through it.
	 */
	private Object pauseLock;
	private boolean paused;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		String installerPackageName = null;
		try {
			installerPackageName = getPackageManager().getInstallerPackageName(getPackageName());
		} catch (Exception e) {
		}

		// BlackBerry devices get their own layout
		if (((Build.BRAND.toLowerCase().contains("blackberry") && Build.DEVICE.toLowerCase().contains("q")))
				|| ((Build.BRAND.toLowerCase().contains("blackberry") && Build.DEVICE.toLowerCase().contains("z"))) || ((Build.BRAND.toLowerCase().contains("blackberry") && Build.DEVICE.toLowerCase().contains("passport")))
				|| ((Build.BRAND.toLowerCase().contains("blackberry") && Build.DEVICE.toLowerCase().contains("classic")))) {
			setContentView(R.layout.activity_folder_bb);
		} else {
			setContentView(R.layout.activity_folder);
		}
		// The screen is fixed to landscape.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		// The site list comes from the "preferencename" file, while prefs is set to the default
		// preferences just after.
		mainfolders = loadFolderList("mainfolders", this);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Drop default folder from the list in autoCopy scenarios (switched off)
		Boolean autocopy = prefs.getBoolean("autoCopy", false);
		Boolean switchdefault = false;
		String newdefault = prefs.getString("defaultFolder", "null");
		if ((autocopy) && (switchdefault) && (!newdefault.equals("0"))) {
			List<String> list = new ArrayList<String>(Arrays.asList(mainfolders));
			list.remove(newdefault);
			mainfolders = new String[list.size()];
			mainfolders = list.toArray(mainfolders);
		}

		// Init top spinner with persisted main folders
		mainfolderFieldS = (Spinner) this.findViewById(R.id.spinnerMainfolders);
		ArrayAdapter<String> mainfolderadapter = new ArrayAdapter<String>(
				this,
				android.R.layout.simple_spinner_dropdown_item,
				mainfolders);
		mainfolderFieldS.setAdapter(mainfolderadapter);

		// The stored site, "main" if none, chooses both the spinner position and the first folder
		// suggestions.
		final String prefSite = prefs.getString("pref_site", "main");

		mainfolderFieldS.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Reload sub-level autocomplete each time main folder changes
				final String[] folderArray = loadFolderList("folderList_" + mainfolderFieldS.getSelectedItem(), ManageFolder.this);

				folderAdapter = new ArrayAdapter<String>(ManageFolder.this,
						android.R.layout.simple_dropdown_item_1line,
						folderArray);
				folderField.setThreshold(1);
				folderField.setMaxLines(1);
				folderField.setAdapter(folderAdapter);

			}

			public void onNothingSelected(AdapterView<?> parent) {

			}

		});


		subfolderButton = (ImageButton) this.findViewById(R.id.shortcutSubFolder);
		subfolderButton.setOnClickListener(subfolderlistClicker);
		subfolderButton.setOnLongClickListener(subfolderlistLongClick);

		folderButton = (ImageButton) this.findViewById(R.id.shortcutFolder);
		folderButton.setOnClickListener(folderlistClicker);

		mainfolderButton = (ImageButton) this.findViewById(R.id.shortcutMainFolder);
		mainfolderButton.setOnClickListener(mainfolderlistClicker);

		punchOutButton = (ImageButton) this.findViewById(R.id.btnFolderPunchOut);
		punchOutButton.setOnClickListener(punchOutClicker);
		punchOutButton.setOnLongClickListener(punchOutLongClick);

		punchInButton = (ImageButton) this.findViewById(R.id.btnFolderPunchIn);
		punchInButton.setOnClickListener(punchInClicker);
		punchInButton.setOnLongClickListener(punchInLongClick);

		shareSMSButton = (ImageButton) this.findViewById(R.id.sharesmsbtnfold);

		// If the stored site appears more than once, the last match wins; if it is absent, the
		// index stays 0 and the first site is selected.
		for (int i = 0; i < mainfolderadapter.getCount(); i++) {

			if (mainfolderadapter.getItem(i).equals(prefSite)) {
				mainFolderIndex = i;
			}
		}
		mainfolderFieldS.setSelection(mainFolderIndex);

		folderField = (AutoCompleteTextView) this.findViewById(R.id.autoCompleteFolder);
		// The folder and the bare subfolder ("sub_folder2", without the user suffix) are restored
		// as text.
		folderField.setText(prefs.getString("current_folder", "default"));
		String[] folderArray = loadFolderList("folderList_" + prefSite, ManageFolder.this);

		folderAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_dropdown_item_1line, folderArray);
		folderField.setSingleLine(true);

		folderField.setAdapter(folderAdapter);

		subfolderField = (AutoCompleteTextView) this.findViewById(R.id.AutoCompleteSubFolder);
		subfolderField.setSingleLine(true);
		subfolderField.setText(prefs.getString("sub_folder2", "default"));

		dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd_HH.mm_");
		punchDateFormat = new SimpleDateFormat("yyyy-MM-dd_HH.mm");

		// Seeds the shortcut words with the resource default when none are stored.
		if (prefs.getString("shortcut_word", "").equals("")) {
			prefs.edit().putString("shortcut_word", getString(R.string.shorcutWord_bodyShop)).commit();
		}

		shortcutWords = prefs.getString("shortcut_word", "").split(";");

		final String usersList = prefs.getString("userList", "");
		// The list always ends with a "---" entry for "no user": "" gives ["", "---"], and
		// "Ann;Bob" gives ["Ann", "Bob", "---"].
		userNames = (usersList + ";---").split(";");

		userWheel = (WheelView) findViewById(R.id.userWheel);

		// The pair ["", "---"] means no users are configured, so the wheel and its label are
		// hidden.
		if ((userNames.length == 2) && (userNames[0].isEmpty())) {
			userWheel.setVisibility(View.INVISIBLE);
			findViewById(R.id.TextViewUserWheel).setVisibility(View.INVISIBLE);
		} else {

			userWheel.setVisibleItems(userNames.length);

			kankan.wheel.widget.adapters.ArrayWheelAdapter<String> adapter = new kankan.wheel.widget.adapters.ArrayWheelAdapter<String>(
					this, userNames);
			adapter.setTextSize(18);
			userWheel.setViewAdapter(adapter);

			final int lastUser = prefs.getInt("lastUser", 0);

			// A stored index past the end, for example after the user list was shortened, falls
			// back to the first entry.
			if (lastUser <= userNames.length - 1) {
				userWheel.setCurrentItem(lastUser);
			} else {
				userWheel.setCurrentItem(0);
			}
		}

		Intent intentNFC = getIntent();

		// When an NDEF tag launched the activity, the folder field takes the tag's data.
		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intentNFC.getAction())) {
			folderField.setText(NFCWriter.extractTagData(intentNFC));
		}

		// Created before the thread starts and before onResume, both of which synchronize on it.
		pauseLock = new Object();
		paused = false;

		// Polls the current selection and updates the share button icon
		refreshThread = new Thread() {
			@Override
			public void run() {
				// Starting from "default/default/default" means a selection equal to that text is
				// not checked until it changes.
				String lastSharedStatus = "default/default/default";

				while (running) {
					try {
						sleep(3_000);
					} catch (Exception e) {
					}

					// Blocks here while paused; onResume and onDestroy clear the flag and call
					// notifyAll.
					synchronized (pauseLock) {
						while (paused) {
							try {
								pauseLock.wait();
							} catch (InterruptedException e) {
							}
						}


					}

					String folderName = StoragePaths.sanitizeFileName(folderField.getText().toString());
					String folderContentName = subfolderField.getText().toString();
					// Uses the same user-suffix rule and sanitizing as saveSelection, so the path
					// matches the stored names.
					if (!(userNames[userWheel.getCurrentItem()].isEmpty() || (userNames[userWheel.getCurrentItem()]).contains("---"))) {

						folderContentName += " (" + userNames[userWheel.getCurrentItem()] + ")";
					}
					folderContentName = StoragePaths.sanitizeFileName(folderContentName);

					String selMainFolderName = "default";
					if (mainfolders.length != 0) {
						selMainFolderName = mainfolderFieldS.getSelectedItem().toString();
					}

					Log.d("Status", "Check");
					// ShareUtils is asked only when the path has changed since the last pass. The
					// icon is swapped through runOnUiThread because views may only be changed on
					// the main thread.
					if (!lastSharedStatus.equals(selMainFolderName + "/" + folderName + "/" + folderContentName)) {
						if (ShareUtils.isFileShared(ManageFolder.this, selMainFolderName + "/" + folderName + "/" + folderContentName)) {
							runOnUiThread(new Runnable() {

								public void run() {
									shareSMSButton.setImageResource(R.drawable.new_shareround_i);
								}
							});
						} else {

							runOnUiThread(new Runnable() {

								public void run() {
									shareSMSButton.setImageResource(R.drawable.new_shareround);
								}
							});
						}
						lastSharedStatus = selMainFolderName + "/" + folderName + "/" + folderContentName;
					}
				}

			}
		};

		refreshThread.start();
	}

	public void onStop() {
		// The refresh loop reads running only at the top of each pass, so it ends after its
		// current sleep unless onResume sets the flag again first.
		super.onStop();
		if (locationManager != null)
			locationManager.removeUpdates(locationListener);
		running = false;
		// Hint the GC to clean up
		System.gc();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Wakes the refresh thread parked by onPause so that it sees running, cleared by onStop,
		// and ends.
		synchronized (pauseLock) {
			paused = false;
			pauseLock.notifyAll();
		}
	}

	@Override
	public void onPause() {
		// The refresh thread parks at its next pass once paused is set, and onResume wakes it.
		super.onPause();
		if (locationManager != null)
			locationManager.removeUpdates(locationListener);
		synchronized (pauseLock) {
			paused = true;
		}
	}

	private Thread refreshThread;
	/**
	 * Back checks for unsaved changes and leaves directly or after a save prompt; every other key
	 * gets the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d("key press", String.valueOf(event.getKeyCode()));
		boolean handled = false;


		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:

				String oldfolder = folderField.getText().toString();
				String oldsubfolder = subfolderField.getText().toString();
				// Append the selected user to the subfolder name


				if (!(userNames[userWheel.getCurrentItem()].isEmpty()) && !(userNames[userWheel.getCurrentItem()].contains("---"))) {
					oldsubfolder += "_"
							+ "("
							+ userNames[userWheel.getCurrentItem()] + ")";
				}

				String oldMainFolder = "default";
				if (mainfolders.length != 0) {
					oldMainFolder = mainfolderFieldS.getSelectedItem().toString();
				}

				// Leaves at once only when the stored folder, subfolder and site all equal what is
				// shown. Any difference asks first: yes saves with last set to true, which closes
				// the activity, and no closes without saving.
				if ((prefs.getString("current_folder", "default").equals(oldfolder))
						&& (prefs.getString("sub_folder", "default").equals(oldsubfolder))
						&& (prefs.getString("pref_site", "main").equals(oldMainFolder))) {
					finish();
				} else {
					AlertDialog.Builder alert = new AlertDialog.Builder(this);
					alert.setTitle(R.string.fold_saving);
					alert.setMessage(getText(R.string.fold_saving_p1) + oldfolder
							+ getText(R.string.fold_saving_p2) + oldsubfolder + "?");

					alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							saveSelection(true);

						}
					});
					alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							finish();
						}
					});
					alert.show();
				}

				handled = true;
				break;
			default:
				handled = super.onKeyDown(keyCode, event);
				break;
		}

		return handled;
	}

	kankan.wheel.widget.WheelView userWheel = null;

	@Override
	public void onResume() {
		super.onResume();
		// Restarts the location updates removed in onPause.
		startLocationUpdates();
		synchronized (pauseLock) {
			// Setting running back to true lets a thread still parked in wait continue after
			// onStop followed by a restart.
			running = true;
			paused = false;
			pauseLock.notifyAll();
		}
	}

	String[] shortcutWords;
	String[] userNames;

	/**
	 * Saves with last set to false so the activity stays open while the share options are offered.
	 */
	public void shareFolderSMS(View v){

		saveSelection(false);

		ShareUtils.showShareOptions(this);
	}

	/**
	 * Scans with the ZXing scanner's action under request code 10; if no app handles it, offers to
	 * install one.
	 */
	public void open_barcodeFolder(View v) {

		try {
			Intent intent = new Intent("com.google.zxing.client.android.SCAN");
			startActivityForResult(intent, 10);

		} catch (ActivityNotFoundException anfe) {

			showInstallScannerDialog(ManageFolder.this);

		}
	}

	public void open_barcodeSubFolder(View v) {

		try {
			Intent intent = new Intent("com.google.zxing.client.android.SCAN");
			startActivityForResult(intent, 11);

		} catch (ActivityNotFoundException anfe) {

			showInstallScannerDialog(ManageFolder.this);

		}
	}

	/**
	 * Request code 12 fills the folder field. Any exception, including a device without a speech
	 * recognizer, ends in the not-available toast.
	 */
	public void open_VoiceFolder(View v) {

		try {
			Intent speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

			speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			speechIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 4);
			speechIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.fold_vr_folder));

			startActivityForResult(speechIntent, 12);

		} catch (Exception e) {
			Toast.makeText(ManageFolder.this, R.string.notAvailableDevice, Toast.LENGTH_SHORT).show();
		}
	}

	public void open_VoiceSubFolder(View v) {

		try {
			Intent speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			speechIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 4);
			speechIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.fold_vr_subfolder));

			startActivityForResult(speechIntent, 13);
		} catch (Exception e) {

			Toast.makeText(ManageFolder.this, R.string.notAvailableDevice, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Sets the folder to the current time in the form yyyy-MM-dd_HH.mm.
	 */
	public void open_punchDate(View v) {
		String dateString = punchDateFormat.format(new java.util.Date());
		folderField.setText(dateString);
	}

	/**
	 * Replaces the stored "subfolderarray" list with a single "default" entry.
	 */
	public void open_resetHistory(View v) {

		historyItems = new String[]{};

		Toast.makeText(ManageFolder.this, R.string.fold_historyresetted, Toast.LENGTH_SHORT).show();

		saveHistory(appendIfAbsent(historyItems, "default"), "subfolderarray", this);

	}

	/**
	 * With "neverAskFolder" set and "overrideNeverAskFolder" unset, it saves without asking.
	 * Otherwise a dialog shows the folder and subfolder (with any user suffix) and offers yes, no
	 * and, when not overridden, yes-always.
	 */
	public void open_saveData(View v) {
		if ((prefs.getBoolean("neverAskFolder", false)) && !(prefs.getBoolean("overrideNeverAskFolder", false))) {
			saveSelection(true);
		} else {
			String oldfolder = folderField.getText().toString();
			String oldsubfolder = subfolderField.getText().toString();


			if (!(userNames[userWheel.getCurrentItem()].isEmpty()) && !(userNames[userWheel.getCurrentItem()].contains("---"))) {
				oldsubfolder += " ("
						+ userNames[userWheel.getCurrentItem()] + ")";
			}

			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.fold_saving);
			alert.setMessage(getText(R.string.fold_saving_p1) + oldfolder
					+ getText(R.string.fold_saving_p2) + oldsubfolder + "?");

			alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

					saveSelection(true);

				}
			});
			alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {


					// Called from a button, no just closes the dialog; a null view means the call
					// came from code, and the activity then closes.
					if (v == null) {
						finish();
					}
				}
			});
			if (!(prefs.getBoolean("overrideNeverAskFolder", false))) {
				alert.setNeutralButton(R.string.yesAlways, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Storing "neverAskFolder" makes later calls skip this dialog while the
						// override stays off.
						prefs.edit().putBoolean("neverAskFolder", true).commit();
						saveSelection(true);

					}
				});
			}

			alert.show();
		}
	}

	/**
	 * Offers to install the barcode scanner. On yes, it opens a store link chosen by the device
	 * brand test or by the installer package name, and otherwise the Play Store.
	 */
	public static AlertDialog showInstallScannerDialog(final Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.fold_noBarcodeTitle);
		builder.setMessage(R.string.fold_noBarcodeMsg);
		builder.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						String installerPackageName = null;
						try {
							installerPackageName = context
									.getPackageManager().getInstallerPackageName(
											context.getPackageName());
						} catch (Exception anfe) {
						}

						// A null installer becomes "" so the contains test below can run.
						if (installerPackageName == null) {
							installerPackageName = "";
						}

						if (((Build.BRAND.toLowerCase().contains("blackberry") && Build.DEVICE.toLowerCase().contains("q")))
								|| ((Build.BRAND.toLowerCase().contains("blackberry") && Build.DEVICE.toLowerCase().contains("z"))) || ((Build.BRAND.toLowerCase().contains("blackberry") && Build.DEVICE.toLowerCase().contains("passport")))
								|| ((Build.BRAND.toLowerCase().contains("blackberry") && Build.DEVICE.toLowerCase().contains("classic")))) {

							String url = "appworld://content/21747988";
							Intent installIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							context.startActivity(installIntent);

						} else {
							if (installerPackageName.contains("com.amazon")) {
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri
										.parse("amzn://apps/android?asin=B004R1FCII"));
								context.startActivity(intent);

							} else {
								// The market URI needs a store app; when none handles it, the
								// catch opens the Play Store web page instead.
								String url = "market://details?id=" + "com.google.zxing.client.android";
								Intent installIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
								try {
									context.startActivity(installIntent);
								} catch (ActivityNotFoundException anfe) {
									// market is not installed
									context.startActivity(new Intent(
											Intent.ACTION_VIEW,
											Uri.parse("http://play.google.com/store/apps/details?id="
													+ "com.google.zxing.client.android")));
								}
							}
						}

					}
				});
		builder.setNegativeButton(R.string.no,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
					}
				});
		return builder.show();
	}

	/**
	 * Receives network fixes while vendor-mode location updates run; the report writers read the
	 * fields it updates.
	 */
	public class GpsListener implements LocationListener {

		public void onLocationChanged(Location location) {

			if (location != null) {
				Log.d("LOCATION CHANGED", location.getLatitude() + "");
				Log.d("LOCATION CHANGED", location.getLongitude() + "");
				lastLocation = location;
				// The previous info text is passed along with the new fix to LocationFormatter.
				lastLocationInfo = LocationFormatter.formatLocation(ManageFolder.this, lastLocation,
						lastLocationInfo);
			}
		}

		public void onProviderDisabled(String provider) {
			Toast.makeText(ManageFolder.this, R.string.gps_error,
					Toast.LENGTH_LONG).show();
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}

	private int folderIndex = 0;
	/**
	 * Spinner position of the current site, set from "pref_site" in onCreate and by the site pick
	 * dialog.
	 */
	private int mainFolderIndex = 0;

	View.OnClickListener punchInClicker = new View.OnClickListener() {
		// Replaces the whole subfolder with the stamp, giving the form yyyy-MM-dd_HH.mm_IN.
		public void onClick(View v) {
			subfolderField.setText(dateTimeFormat.format(new Date()) + "IN");
		}
	};
	View.OnLongClickListener punchInLongClick = new View.OnLongClickListener() {

		// Keeps the other subfolder text and swaps any earlier punch stamp for a fresh IN stamp.
		// For example, "Roof yyyy-MM-dd_HH.mm_OUT" becomes "Roof <now>_IN", and an empty field
		// becomes just the stamp after the trim.
		public boolean onLongClick(View arg0) {

			String subfolderText = subfolderField.getText().toString();

			// Removes stamps of either kind, so the field holds at most the new one. The unescaped
			// "." matches any character between hour and minute.
			subfolderText = subfolderText.replaceAll("[0-9]{4,4}-[0-9]{2,2}-[0-9]{2,2}_[0-9]{2,2}.[0-9]{2,2}_(IN|OUT)", "");
			subfolderText = subfolderText.replaceAll("\\s+", " ");
			subfolderText = subfolderText.trim();
			subfolderText = subfolderText.concat(" " + dateTimeFormat.format(new Date()) + "IN");
			subfolderText = subfolderText.trim();
			subfolderField.setText(subfolderText);

			return true;
		}
	};

	View.OnClickListener punchOutClicker = new View.OnClickListener() {
		// Replaces the whole subfolder with the stamp, giving the form yyyy-MM-dd_HH.mm_OUT.
		public void onClick(View v) {
			subfolderField.setText(dateTimeFormat.format(new Date()) + "OUT");
		}
	};
	View.OnLongClickListener punchOutLongClick = new View.OnLongClickListener() {

		// Works like the punch-in long press, but appends an OUT stamp.
		public boolean onLongClick(View arg0) {

			String subfolderText = subfolderField.getText().toString();


			subfolderText = subfolderText.replaceAll("[0-9]{4,4}-[0-9]{2,2}-[0-9]{2,2}_[0-9]{2,2}.[0-9]{2,2}_(IN|OUT)", "");
			subfolderText = subfolderText.replaceAll("\\s+", " ");
			subfolderText = subfolderText.trim();
			subfolderText = subfolderText.concat(" " + dateTimeFormat.format(new Date()) + "OUT");
			subfolderText = subfolderText.trim();
			subfolderField.setText(subfolderText);
			return true;


		}
	};

	View.OnClickListener folderlistClicker = new View.OnClickListener() {
		public void onClick(View v) {

			// Reads the stored folders of the selected site, or of "default" when there are no
			// sites.
			String selectedFolder = "folderList_" + (mainfolders.length != 0 ? mainfolderFieldS.getSelectedItem().toString() : "default");

			final String[] folderArray = loadFolderList(selectedFolder, ManageFolder.this);

			final ArrayAdapter<String> folderAdapter = new ArrayAdapter<String>(ManageFolder.this,
					android.R.layout.simple_dropdown_item_1line, folderArray);

			// An empty list shows a toast instead of the dialog.
			if (folderAdapter.getCount() >= 1)

			{
				AlertDialog.Builder openAlert = new AlertDialog.Builder(ManageFolder.this);
				openAlert.setTitle(R.string.pleaseSelect);

				openAlert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				openAlert.setAdapter(folderAdapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String strName = folderAdapter.getItem(which);
						folderIndex = which;
						folderField.setText(strName);
					}
				});
				openAlert.show();
			} else {
				Toast.makeText(ManageFolder.this, R.string.nothing_to_show, Toast.LENGTH_SHORT).show();
			}

		}
	};
	View.OnLongClickListener folderlistLongClick = new View.OnLongClickListener() {

		// Clears the folder field and forces the soft keyboard up; returning false leaves the long
		// press unconsumed.
		public boolean onLongClick(View arg0) {
			folderField.setText("");
			folderField.requestFocus();
			InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			keyboard.showSoftInput(folderField, InputMethodManager.SHOW_FORCED);
			return false;
		}
	};

	View.OnClickListener subfolderlistClicker = new View.OnClickListener() {
		public void onClick(View v) {

			// Offers the shortcut words from "shortcut_word"; a pick replaces the subfolder text.
			if (shortcutWords.length >= 1) {

				AlertDialog.Builder openAlert = new AlertDialog.Builder(ManageFolder.this);
				openAlert.setTitle(R.string.pleaseSelect);

				final ArrayAdapter<String> subLevelAdapter = new ArrayAdapter<String>(
						ManageFolder.this, android.R.layout.simple_list_item_1, shortcutWords);
				openAlert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				openAlert.setAdapter(subLevelAdapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String strName = subLevelAdapter.getItem(which);
						folderIndex = which;

						subfolderField.setText(strName);
					}
				});
				openAlert.show();
			}
		}
	};
	View.OnLongClickListener subfolderlistLongClick = new View.OnLongClickListener() {

		// A long press loads the remote folder listing.
		public boolean onLongClick(View arg0) {
			fetchRemoteFolders();
			return true;
		}
	};

	View.OnClickListener mainfolderlistClicker = new View.OnClickListener() {
		public void onClick(View v) {

			// Offers the site list; picking one moves the spinner, whose listener then reloads the
			// folder suggestions.
			if (shortcutWords.length >= 1) {

				AlertDialog.Builder openAlert = new AlertDialog.Builder(ManageFolder.this);
				openAlert.setTitle(R.string.pleaseSelect);
				final ArrayAdapter<String> subLevelAdapter = new ArrayAdapter<String>(
						ManageFolder.this, android.R.layout.simple_list_item_1, mainfolders);
				openAlert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				openAlert.setAdapter(subLevelAdapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						mainFolderIndex = which;
						mainfolderFieldS.setSelection(mainFolderIndex);
					}
				});
				openAlert.show();
			}
		}
	};
	View.OnLongClickListener mainfolderlistLongClick = new View.OnLongClickListener() {

		public boolean onLongClick(View arg0) {
			if (shortcutWords.length >= 1) {
				// Steps to the next site and wraps after the last one, so with three sites index 2
				// goes to 0.
				mainFolderIndex = mainFolderIndex + 1;
				if (mainfolders.length <= mainFolderIndex) {
					mainFolderIndex = 0;
				}
				mainfolderFieldS.setSelection(mainFolderIndex);
			}
			return false;
		}
	};
}
