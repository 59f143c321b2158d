/*
 * Uploads files from a local user folder to a WebDAV server through the Sardine client, and pulls
 * folder lists, a signature text, a config file and a watermark from that server into shared
 * preferences. Each local file name is split on spaces into four fields, main, second, third and
 * name, which give the remote path main/second/third/name. startTransfer creates the remote
 * folders first, then runs a polling loop that starts uploadFile threads up to a preference limit
 * and retries failed files once. Worker threads reach the UI only by sending numbered messages to
 * messageHandler, which updates the views, plays sounds, releases the wake lock and shows dialogs
 * based on errorCode. Static flags are shared across activity instances: one limits auto-upload to
 * one run, one limits server config fetching to one run per transfer, and one makes status changes
 * appear as system notifications after the user leaves.
 */
package com.dalriren.cosmos_sync;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalriren.cosmos_sync.util.FileHelper;
import com.dalriren.cosmos_sync.util.HttpUtils;
import com.dalriren.cosmos_sync.util.SettingsCodec;
import com.dalriren.cosmos_sync.util.StoragePaths;

import de.aflx.sardine.DavResource;
import de.aflx.sardine.Sardine;
import de.aflx.sardine.SardineFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class TransfertWebDAV extends Activity implements View.OnClickListener {

    /**
     * Overall progress in files: message 5 sets its max to the number of files in the transfer
     * folder, and message 6 sets its progress to uploadedPictures.
     */
    ProgressBar progressBar;
    /**
     * Progress of the current file in KB: uploadFile sets its max to 1.05 times the file size in
     * KB, and message 13 sets its progress from arg1.
     */
    ProgressBar fileProgressBar;

    /**
     * Shown while a connection test or upload runs; hidden by messageHandler when it receives any
     * code other than 5, 6, 13 or 14.
     */
    ProgressBar spinner;
    /**
     * Built on demand in showNotification, which only posts anything once exitRequested is true.
     */
    NotificationManager notificationManager;
    Notification.Builder notificationBuilder;

    // Basic Info
	private Context baseContext = null;
	/**
	 * Created lazily by loadSounds on a background thread and released in onPause, onStop and
	 * onDestroy, so it can be null when a handler sound thread runs; that thread's catch block
	 * absorbs the failed play call.
	 */
	private SoundPool soundPool;
	private int successSoundId;
	private int errorSoundId;
	/**
	 * Created in onCreate. startTransfer and the connection-test button acquire it; messageHandler
	 * and the worker threads release it only after an isHeld check.
	 */
	private PowerManager.WakeLock wakeLock;
	/**
	 * Ratio of the current music stream volume to its maximum, passed as both left and right
	 * volume; for example 7 of 15 gives about 0.47.
	 */
	private float volumeLevel;
	/**
	 * Set to true after onCreate triggers the automatic upload, and reset by message 8. While it
	 * stays true, recreating the activity does not start another automatic upload.
	 */
	static Boolean autoUploadStarted = false;
	/**
	 * Guards retrieveFolders so that folders and server config are fetched once per transfer. It
	 * is reset by message 8 and by onCreate before an automatic upload.
	 */
	static Boolean serverConfigFetched = false;
	/**
	 * Set to true when the back key closes the activity or when it is launched with the "auto"
	 * extra; from then on showNotification mirrors each status text as a system notification.
	 */
	static Boolean exitRequested = false;
	/**
	 * Local folder whose files are uploaded. It is static so that messageHandler can read the
	 * first remaining file name for the status line.
	 */
	static File transferFolder = null;
	/**
	 * Reset with System.nanoTime() when each upload put starts, and when the activity is created;
	 * message 13 divides the transferred KB by the time elapsed since then.
	 */
	private long startTime;


	// Layout
	private View firstButton;
	private View secondButton;
	private TextView dataRateText;
	private TextView statusText;


	// Transfer data
	private int uploadedPictures = 0;
	private int pendingCount = 0;
	/**
	 * Number of running upload threads. The scheduler loop in startTransfer increments it after
	 * starting each one, and each uploadFile thread decrements it once at its end, whether the
	 * upload succeeded or failed.
	 */
	private final AtomicInteger activeThreads = new AtomicInteger();
	/**
	 * Candidate site names offered by message 12: none gives an error, one is stored directly as
	 * "pref_site", and several are shown as a list to pick from.
	 */
	List<String> sites = new ArrayList<>();
	/**
	 * Counts and KB totals of uploaded files; they are updated under a lock on the activity by
	 * concurrent upload threads, reported by message 8 and then zeroed.
	 */
	private long uploadedCount;
	private long uploadedKb;
	/**
	 * Specific error to report: 0 means none, an HTTP status comes from parseErrorCode, and -10
	 * means createRemoteFolders made a new main folder. showErrorDialog shows it and resets it to
	 * 0; while it is non-zero, the generic error dialogs in messages 7, 9 and 10 are not shown.
	 */
	int errorCode = 0;
	/**
	 * Name of the last main folder that createRemoteFolders created on the server; it is shown
	 * next to the -10 message.
	 */
	String errorPath = "";
	/**
	 * When not empty, replaces the second field of every file name, so all files go into that
	 * second-level folder; it is set from the dialog in startTransferWithBypass.
	 */
	String bypassFolder = "";
	/**
	 * Synchronized list created in onCreate, because several upload threads append failed paths at
	 * the same time while startTransfer reads it.
	 */
	private List<String> failedFiles = null;

    /**
     * Runs on a new thread and performs two independent steps: first it lists the root and, if
     * present, the "Shared/" folder and saves the valid directory names under "mainfolders"; then
     * it checks whether the "empty forms" folder exists and refreshes the signature, config and
     * watermark when their modified dates differ from the dates last stored. Each step has its own
     * try, so a failure in one does not stop the other. The finally block then passes the saved
     * list to retrieveSubfolders.
     */
    public static void retrieveFolders(final String login, final String password, final String url, final Context c) {
        Thread myThread = new Thread(new Runnable() {
            @Override
            public void run() {
                String[] folderList = null;
                try {
                    Log.i("Folder Retrieve", "Try login");
                    Sardine sardine = SardineFactory.begin();
                    sardine.setCredentials(login, password);

                    List<DavResource> resources = sardine.list(url);
                    List<DavResource> sharedResources = null;
                    // This matches on the text form of the whole listing, so any entry whose text
                    // contains "Shared" triggers the second listing.
                    if (resources.toString().contains("Shared")) {
                        sharedResources = sardine.list(url + "Shared/");
                    }
                    Log.i("Folder Retrieve", "Logued");
                    List<String> userArray = new ArrayList<>();
                    userArray.clear();
                    for (DavResource res : resources) {
                        // The regex matches any name containing a character outside letters,
                        // digits, underscore and hyphen, and is negated: "Site_01" is kept, while
                        // "My Site" is dropped because of its space.
                        if (res.isDirectory() && !res.getName().contains("webdav") && !res.getName().contains("Shared") && !res.getName().matches("^.*[^a-zA-Z0-9_-].*$")) {
                            userArray.add(res.getName());
                        }
                    }
                    if(sharedResources!=null) {
                        for (DavResource res : sharedResources) {
                            if (res.isDirectory() && !res.getName().contains("webdav") && !res.getName().contains("Shared") && !res.getName().matches("^.*[^a-zA-Z0-9_-].*$")) {
                                // The prefix encodes the nested path in a flat name;
                                // retrieveSubfolders, uploadFile and createRemoteFolders turn
                                // "Shared_" back into "Shared/" when building URLs.
                                userArray.add("Shared_" + res.getName());
                            }
                        }
                    }
                    folderList = new String[userArray.size()];
                    userArray.toArray(folderList);
                    // Stored as a size entry plus one entry per index; see saveStringArray.
                    saveStringArray(folderList, "mainfolders", c);
                    Log.i("Folder Retrieve", "Done");

                } catch (Exception e) {
                    e.printStackTrace();
                }
                //Preferences
                try {
                    // A fresh client for the second try block, so this step does not depend on the
                    // listing step having succeeded.
                    Sardine sardine = SardineFactory.begin();
                    sardine.setCredentials(login, password);
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);

                    // "%20" is the URL-encoded space, so this checks the folder named "empty
                    // forms".
                    preferences.edit().putBoolean("empty_forms_exist",sardine.exists(url+"empty%20forms")).apply();

                    // Update signature text if different
                    if(preferences.getBoolean("configFromServer",true)&&sardine.exists(url+"signature.txt")) {
                        List<DavResource> resources = sardine.list(url+"signature.txt");
                        if (!resources.get(0).getModified().toString().equals(preferences.getString("signature_change", "null"))) {
                            //Update signature text
                            InputStream fis = sardine.get(url + "signature.txt");
                            String signatureText = FileHelper.readStreamAsText(fis);
                            // commit writes synchronously, so the new signature is stored before
                            // the date below marks it as current.
                            preferences.edit().putString("signatureText", signatureText).commit();
                            Log.i("Folder Retrieve", "Signature updated");
                            // Save modified date
                            preferences.edit().putString("signature_change", resources.get(0).getModified().toString()).apply();
                        } else {
                            Log.i("Folder Retrieve", "Signature Already updated");
                        }
                    }

                    // Update config file if different
                    if(preferences.getBoolean("configFromServer",true)&&sardine.exists(url+"config.txt")) {
                        List<DavResource> resources = sardine.list(url + "config.txt");
                        if (!resources.get(0).getModified().toString().equals(preferences.getString("config_change", "null"))) {
                            InputStream fis = sardine.get(url + "config.txt");
                            // On a malformed numeric value, applyConfigFile throws into the catch
                            // below, so config_change is not updated and the file is read again on
                            // the next fetch.
                            applyConfigFile(fis,c);
                            Log.i("Folder Retrieve", "Config updated");
                            // Save modified date
                            preferences.edit().putString("config_change", resources.get(0).getModified().toString()).apply();
                        } else {
                            Log.i("Folder Retrieve", "Config Already updated");
                        }
                    }

                    // Update watermark
                    if(preferences.getBoolean("configFromServer",true)&&sardine.exists(url+"watermark.png")) {
                        List<DavResource> resources = sardine.list(url + "watermark.png");
                        Log.i("Folder Watermark",resources.get(0).getModified().toString());
                        if (!resources.get(0).getModified().toString().equals(preferences.getString("watermark_change", "null"))) {
                            //Update watermark.png
                            File watermarkFile = new File(StoragePaths.getHiddenFolderPath(c) + "watermark.png");
                            InputStream in = sardine.get(url + "watermark.png");
                            OutputStream out = new FileOutputStream(watermarkFile);
                            // Copies in 1 KB chunks until read returns -1 at the end of the
                            // stream.
                            byte[] buf = new byte[1024];
                            int len;
                            while ((len = in.read(buf)) != -1) {
                                out.write(buf, 0, len);
                            }
                            Log.i("Folder Retrieve", "Watermark updated " +  watermarkFile.canWrite());
                            out.close();
                            in.close();
                            // Save modified date
                            preferences.edit().putString("watermark_change", resources.get(0).getModified().toString()).apply();
                        } else {
                            Log.i("Folder Watermark", "Already updated");
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally{
                    // Placed in finally so that subfolders are still listed when the signature,
                    // config or watermark step throws.
                    retrieveSubfolders(login,password,url,c,folderList); // Retrieve subfolders
                }
            }
        });
        myThread.start();
    }

    /**
     * On a new thread, lists each main folder and saves the names of its valid subdirectories
     * under "folderList_" plus the main folder name as given. Because each iteration shares one
     * try, an error in any listing stops the remaining folders.
     */
    public static void retrieveSubfolders(final String login, final String password, final String url, final Context c, final String[] folderList) {
        Thread myThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.i("Folders Retrieved", "Try login");
                    Sardine sardine = SardineFactory.begin();
                    sardine.setCredentials(login, password);

                    List<DavResource> resources = null;
                    for(String mainFolder : folderList) {
                        String urlFolder = mainFolder;
                        // Only the "Shared_" prefix is turned back: "Shared_A_B" becomes "Shared/A_B".
                        if(mainFolder.startsWith("Shared_")) urlFolder = mainFolder.replace("Shared_","Shared/");
                        // The URL is formed by plain concatenation, so url must already end with a
                        // slash.
                        resources = sardine.list(url + urlFolder);


                        List<String> userArray = new ArrayList<>();
                        userArray.clear();
                        for (DavResource res : resources) {
                            // The listing includes the folder itself, which is excluded by its last name part.
                            // Dots are removed before the character check, so "v1.2" is kept.
                            if (res.isDirectory() && !res.getName().contains("webdav") && !res.getName().equals(urlFolder.substring(urlFolder.lastIndexOf("/") + 1))
                                    && !res.getName().replace(".","").matches("^.*[^a-zA-Z0-9_-].*$")) {
                                userArray.add(res.getName());
                            }
                        }
                        String[] subfolders = new String[userArray.size()];
                        userArray.toArray(subfolders);
                        // The key keeps the flat form of the name, for example
                        // "folderList_Shared_Team" for the folder "Shared/Team".
                        saveStringArray(subfolders, "folderList_"+mainFolder, c);
                    }
                    Log.i("Folders Retrieved", "Done");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        myThread.start();
    }

    // Notifications
	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
                String onloadName ="";

                // retrieve settings

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(TransfertWebDAV.this);

				// An empty name is shown when there is no folder yet or it holds no files;
				// otherwise the first file is shown with its spaces turned into slashes and its
				// size added.
				if (TransfertWebDAV.transferFolder == null||TransfertWebDAV.transferFolder.listFiles().length == 0) {
                    onloadName ="";
                } else {
                    onloadName =TransfertWebDAV.transferFolder.listFiles()[0].getName().replace(" ","/") + " ("
                            + FileHelper.formatFileSize(TransfertWebDAV.transferFolder.listFiles()[0].length(),true) +")";
                }

				AlertDialog.Builder errors = new AlertDialog.Builder(TransfertWebDAV.this);
				switch (msg.what) {
				// Sent by startTransfer once the login listing succeeds; it lists the folder again
				// to size the overall bar.
				case 5:
					statusText.setText(getText(R.string.transfert_begin) + "\n\n" + getText(R.string.transfert_onload) + onloadName);

					TransfertWebDAV.transferFolder = new File(StoragePaths.getUserFolderPath(getBaseContext()));
					File[] files = TransfertWebDAV.transferFolder.listFiles();
					int nbFiles = files.length;
					progressBar.setMax(nbFiles);
					break;
				case 6:
					// Sent by each upload thread that finished successfully.
					uploadedPictures = uploadedPictures + 1;
					statusText.setText(String.valueOf(uploadedPictures) + getText(R.string.transfert_pict_on) + progressBar.getMax() + "\n\n" +  getText(R.string.transfert_onload) + onloadName);
					progressBar.setProgress(uploadedPictures);
					break;
				// Sent by startTransfer when it catches a NullPointerException or an
				// ExceptionInInitializerError.
				case 7:
					// The sound plays on its own thread, so reading the audio service and the pool
					// does not block the handler.
					Thread myThread = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
									SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(TransfertWebDAV.this);
								if( preferences.getBoolean("volume", true)) {
									AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
									float volume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
									float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
									volumeLevel = volume / maxVolume;
									soundPool.play(errorSoundId, volumeLevel, volumeLevel, 1, 0, 1F);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					myThread.start();
					statusText.setText(getText(R.string.transfert_error));
					errors.setTitle(getText(R.string.error));
					errors.setMessage(getText(R.string.transfert_error));
					errors.setPositiveButton(getText(R.string.ok), null);
					// The generic dialog appears only when no specific code is pending;
					// showErrorDialog then shows the specific one, if any, and clears it.
					if(errorCode==0) errors.show();
					showErrorDialog();
					break;
				// Sent once both upload passes in startTransfer are finished; the status text
				// depends on whether any file is still in failedFiles.
				case 8:
					if (failedFiles.isEmpty()) {
						statusText.setText(getText(R.string.transfert_complete));
					} else {
                        statusText.setText(getText(R.string.transfert_completeError));
                    }
					// The use log is sent only when at least one file, with a non-zero KB total,
					// was uploaded.
					if(uploadedCount!=0&&uploadedKb!=0) {
						validate.sendUseLog(TransfertWebDAV.this, uploadedCount, uploadedKb);
					}
					uploadedCount = 0;
					uploadedKb = 0;
					// Both flags are cleared, so the next launch may auto-upload again and the
					// next transfer fetches server config again.
					autoUploadStarted = false;
					serverConfigFetched = false;

					Thread myThread2 = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
									SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(TransfertWebDAV.this);
								if( preferences.getBoolean("volume", true)) {
									AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
									float volume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
									float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
									volumeLevel = volume / maxVolume;
									soundPool.play(successSoundId, volumeLevel, volumeLevel, 1, 0, 1F);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					myThread2.start();
					// Both bars are filled to their max regardless of how many files actually
					// succeeded.
					progressBar.setProgress(progressBar.getMax());
					fileProgressBar.setProgress(fileProgressBar.getMax());
					showErrorDialog();
					break;
				case 9:
					Thread myThread3 = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
									SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(TransfertWebDAV.this);
								if( preferences.getBoolean("volume", true)) {
									AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
									float volume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
									float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
									volumeLevel = volume / maxVolume;
									soundPool.play(errorSoundId, volumeLevel, volumeLevel, 1, 0, 1F);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					myThread3.start();
					statusText.setText(getText(R.string.transfert_error));
					errors.setTitle(getText(R.string.transfert_error));
					errors.setMessage(getText(R.string.transfert_corrupt));
					errors.setPositiveButton(getText(R.string.ok), null);
					if(errorCode==0) errors.show();
					showErrorDialog();
					break;
				// Sent for connection failures and IO errors, and also when the user cancels a
				// dialog, because as a terminal code it re-enables the buttons.
				case 10:
					Thread myThread4 = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
									SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(TransfertWebDAV.this);
								if( preferences.getBoolean("volume", true)) {
									AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
									float volume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
									float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
									volumeLevel = volume / maxVolume;
									soundPool.play(errorSoundId, volumeLevel, volumeLevel, 1, 0, 1F);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					myThread4.start();
					statusText.setText(getText(R.string.transfert_connect_fail));
					errors.setTitle(getText(R.string.transfert_server));
					errors.setMessage(getText(R.string.transfert_connect_fail));
					errors.setPositiveButton(getText(R.string.ok), null);
					if(errorCode==0) errors.show();
					showErrorDialog();
					break;
				// Result of the connection-test button; unlike the error cases, this dialog is
				// shown whatever errorCode holds.
				case 11:
					Thread myThread5 = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
									SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(TransfertWebDAV.this);
								if( preferences.getBoolean("volume", true)) {
									AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
									float volume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
									float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
									volumeLevel = volume / maxVolume;
									soundPool.play(successSoundId, volumeLevel, volumeLevel, 1, 0, 1F);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					myThread5.start();
					statusText.setText(getText(R.string.transfert_connect_success));
					errors.setTitle(getText(R.string.transfert_server));
					errors.setMessage(getText(R.string.transfert_connect_success));
					errors.setPositiveButton(getText(R.string.ok), null);
					errors.show();
					break;
				// Offers the content of sites: an empty list plays the error sound, a single entry
				// is saved as "pref_site" directly, and a longer list opens a picker that saves
				// the chosen entry.
				case 12:
					if (sites.isEmpty()) {
						Thread myThread6 = new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(TransfertWebDAV.this);
									if( preferences.getBoolean("volume", true)) {
										AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
										float volume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
										float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
										volumeLevel = volume / maxVolume;
										soundPool.play(errorSoundId, volumeLevel, volumeLevel, 1, 0, 1F);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
						myThread6.start();
						statusText.setText(getText(R.string.transfert_no_site));
						errors.setTitle(getText(R.string.transfert_no_site));
						errors.setMessage(getText(R.string.transfert_no_site_question));
						errors.setPositiveButton(getText(R.string.ok), null);
						errors.show();
					} else if (sites.size() == 1) {
						Thread myThread7 = new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(TransfertWebDAV.this);
									if( preferences.getBoolean("volume", true)) {
										AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
										float volume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
										float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
										volumeLevel = volume / maxVolume;
										soundPool.play(successSoundId, volumeLevel, volumeLevel, 1, 0, 1F);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
						myThread7.start();
						statusText.setText(getText(R.string.transfert_the_site) + sites.get(0) + getText(R.string.transfert_has_been_found));
						preferences.edit().putString("pref_site", sites.get(0)).commit();
						errors.setTitle(getText(R.string.transfert_one_site));
						errors.setMessage(getText(R.string.transfert_the_site) + sites.get(0) + getText(R.string.transfert_site_in_pref));
						errors.setPositiveButton(getText(R.string.ok), null);
						errors.show();
					} else {
						CharSequence[] cs = sites.toArray(new CharSequence[sites.size()]);
						AlertDialog.Builder builder = new AlertDialog.Builder(TransfertWebDAV.this);
						builder.setTitle(getText(R.string.transfert_choose_site));
						builder.setItems(cs, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(TransfertWebDAV.this);
								preferences.edit().putString("pref_site", sites.get(which)).commit();

								Toast.makeText(TransfertWebDAV.this, getText(R.string.transfert_the_site) + sites.get(which) + getText(R.string.transfert_site_in_pref), Toast.LENGTH_SHORT).show();
							}
						});
						AlertDialog alert = builder.create();
						alert.show();
					}
					break;
				// Progress of the current upload: arg1 is the KB transferred, and the rate is arg1
				// divided by the seconds since startTime; for example 512 after 2,000,000,000 ns
				// shows "256.0 kb/s".
				case 13:
					double speed;
					Log.d("Transfer", msg.arg1 + "kB");

					Long tsLong = System.nanoTime();
					if (tsLong - startTime > .3) {
                        int transferred = msg.arg1;
                        fileProgressBar.setProgress(transferred);
						speed = transferred / ((float) (tsLong - startTime) / 1000000000);
						String speedS = String.format("%.1f", speed) + " kb/s";
						dataRateText.setText(speedS);
					}
					break;
				default:
				}
				// Codes 5, 6, 13 and 14 only report progress; any other code ends the action, so
				// the buttons come back, the spinner and rate text are cleared, and the wake lock
				// is released if it is still held.
				if (msg.what!=6&&msg.what!=5&&msg.what!=13&&msg.what!=14){
					firstButton.setEnabled(true);
					secondButton.setEnabled(true);
					spinner.setVisibility(View.INVISIBLE);
					dataRateText.setText("");
					if (TransfertWebDAV.this.wakeLock.isHeld()) {
						TransfertWebDAV.this.wakeLock.release();
					}
				}
				// Runs for every message; the notification is posted only after exitRequested is
				// set.
				showNotification(statusText.getText().toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

    /**
     * On a new thread, matches each rule in the "smsNotification" preference against the folder
     * keys created for this transfer and sends one text per phone number listing a link for each
     * matching folder. Rules are lower-cased, separated by commas, and have the form
     * "pattern:number1;number2".
     */
    private void sendSmsNotifications(final ArrayList<String> folders) {
        Thread sendSmsThread = new Thread(){
            @Override
            public void run() {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(TransfertWebDAV.this);
                String allRules = preferences.getString("smsNotification", "").toLowerCase();
                Map<String,String> smsNotifications  = new HashMap<String,String>();

                if(!allRules.isEmpty()){
                    String[] splittedRule = allRules.split(",");

                    for (String rule: splittedRule) {
                        String targetPattern = rule.split(":")[0];
                        for (String folder: folders) {
                            // A folder matches when its lower-cased key contains the pattern; for
                            // example the rule "site:111;222" matches "SiteA Bob Room" and adds
                            // its link to both numbers.
                            if(folder.toLowerCase().contains(targetPattern)){
                                String[] splittednumber = rule.split(":")[1].split(";");
                                for(String number :splittednumber) {
                                    String newVal = smsNotifications.get(number);
                                    if(newVal==null) newVal="";
                                    String link = "http://setfolder.filehub.example/" + folder.replace(" ", "/")+" ";
                                    // Any existing copy of the link is removed before it is
                                    // appended, so two rules that match the same folder for the
                                    // same number still give that number one link.
                                    newVal = newVal.replace(link,"");
                                    newVal +=  link;

                                    smsNotifications.put(number,newVal);
                                }
                            }
                        }
                    }
                    // One request per number, carrying all of its links in one text.
                    for(Map.Entry<String,String> sms :smsNotifications.entrySet()){
                        String number = sms.getKey();
                        String links = sms.getValue();

                        //Init var
                        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                        nvps.add(new BasicNameValuePair("api_key", "YOUR_API_KEY"));
                        nvps.add(new BasicNameValuePair("api_secret", "YOUR_API_SECRET"));
                        nvps.add(new BasicNameValuePair("from", "15550000000"));
                        nvps.add(new BasicNameValuePair("to", number));
                        nvps.add(new BasicNameValuePair("text","Notification: "+ links));
                        try{
                            // Posts the form over HTTPS to the SMS REST endpoint and inspects the
                            // body it returns as text.
                            String smsResponse = HttpUtils.postHttps("https://rest.nexmo.com/sms/json",null,nvps);
                            // While the service reports its throughput limit, the same request is
                            // sent again after waiting 1250 ms.
                            while(smsResponse.contains("Throughput Rate Exceeded - please wait")){
                                Log.d("NotificationSMS", "Retry"+smsResponse);
                                sleep(1250);
                                smsResponse = HttpUtils.postHttps("https://rest.nexmo.com/sms/json",null,nvps);
                            }
                            Log.d("NotificationSMS", "Success"+smsResponse);
                        } catch(Exception e) {
                            e.printStackTrace();
                            Log.d("NotificationSMS", "Fail");
                        }

                        // Also waits 1250 ms between numbers, which spaces out requests to the
                        // rate-limited service.
                        try {
                            sleep(1250);
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };
        sendSmsThread.start();

    }

    /**
     * Stores the array in the private preferences file "preferencename" as a "name_size" entry
     * plus one "name_i" entry per index, and returns the result of the synchronous commit. Entries
     * left from an earlier, longer array are not removed, but they lie beyond the new size.
     */
    public static boolean saveStringArray(String[] array, String arrayName, Context c) {
        SharedPreferences prefs = c.getSharedPreferences("preferencename", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(arrayName + "_size", array.length);
        for (int i = 0; i < array.length; i++) editor.putString(arrayName + "_" + i, array[i]);
        return editor.commit();
    }

    /**
     * Shows a dialog pre-filled with the stored login and password. OK saves both fields and the
     * back key cannot dismiss it; the dialog does not restart the transfer itself.
     */
    private void showLoginDialog(){
        LayoutInflater li = LayoutInflater.from(this);
        View promptsView = li.inflate(R.layout.loginprompt, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(promptsView);

        final EditText loginInput = (EditText) promptsView
                .findViewById(R.id.login_name);
        final EditText passwordInput = (EditText) promptsView
                .findViewById(R.id.login_password);


        //Retrieve login
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(TransfertWebDAV.this);

        String login = preferences.getString("login", "default");
        String password = preferences.getString("password", "default");

        loginInput.setText(login);
        passwordInput.setText(password);

        alertDialogBuilder.setTitle(getText(R.string.transfert_loginDialog));

        // set dialog message
        alertDialogBuilder.setCancelable(false).setPositiveButton(getText(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        preferences.edit().putString("login",loginInput.getText().toString()).commit();
                        preferences.edit().putString("password",passwordInput.getText().toString()).commit();
                    }
                });
        alertDialogBuilder.setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        loginInput.requestFocus();
    }

    /**
     * Reads key=value lines and copies the known keys into the default preferences. A line is used
     * only when splitting it on "=" gives exactly two parts, so "a=b=c" and "a=" are both skipped.
     * A numeric value that is not a number throws NumberFormatException out of this method, which
     * stops the remaining lines.
     */
    private static void applyConfigFile(InputStream fis, Context c) throws IOException {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = preferences.edit();
        String s;
        BufferedReader br = new BufferedReader(new InputStreamReader(fis));
        while ((s = br.readLine()) != null) {
            // Handle lines
            if(s.split("=").length==2) {
                if(s.startsWith("predefsubfolder=")) {
                    editor.putString("shortcut_word",s.split("=")[1]);
                    editor.apply();
                } else if(s.startsWith("predefdrawtext=")) {
                    editor.putString("drawShortcutWords",s.split("=")[1]);
                    editor.apply();
                } else if(s.startsWith("predef360template=")){
                    editor.putString("tmpl360",s.split("=")[1]);
                    editor.apply();
                } else if(s.startsWith("predefuserlist=")){
                    editor.putString("userList",s.split("=")[1]);
                    editor.apply();
                } else if(s.startsWith("manageFolderQuestionsToAnswer=")){
                    editor.putString("manageFolderQuestionsToAnswer",s.split("=")[1]);
                    editor.apply();

                } else if(s.startsWith("watermarkOpacity=")){
                    int wtmkOpacity = Integer.parseInt(s.split("=")[1]);
                    // Opacity and width are kept only in the range 1 to 100; other numbers leave
                    // the earlier value in place.
                    if(wtmkOpacity>0&&wtmkOpacity<=100) {
                        editor.putInt("watermarkOpacity", wtmkOpacity);
                    }
                    editor.apply();
                } else if(s.startsWith("watermarkWidth=")){
                    int wtmkWidth = Integer.parseInt(s.split("=")[1]);
                    if(wtmkWidth>0&&wtmkWidth<=100) editor.putInt("watermarkWidth", wtmkWidth);
                    editor.apply();
                } else if(s.startsWith("watermarkPosition=")){
                    editor.putString("watermarkPosition",s.split("=")[1]);
                    editor.apply();
                } else if(s.startsWith("jpegQuality=")){
                    int jpegQuality = Integer.parseInt(s.split("=")[1]);
                    // Quality must be a multiple of 10 from 10 to 100, and it is stored as the
                    // original text, for example "80".
                    if(jpegQuality%10==0 && jpegQuality>0 && jpegQuality<=100) {
                        editor.putString("pict_qjpg",s.split("=")[1]);
                    }
                    editor.apply();
                } else if(s.startsWith("photoQuality=")){
                    int photoIndex = Integer.parseInt(s.split("=")[1]);
                    // The index is zero-padded to two digits before it is passed on, so 3 becomes
                    // "03"; zero or a negative value is ignored.
                    if(photoIndex>0) SettingsCodec.selectPhotoResolution(String.format("%02d", photoIndex),c);
                } else if(s.startsWith("smsNotification=")) {
                    editor.putString("smsNotification", s.split("=")[1]);
                    editor.apply();
                } else if(s.startsWith("smsText=")) {
                    editor.putString("smsText", s.split("=")[1]);
                    editor.apply();
                } else if(s.startsWith("ignoreExtension=")) {
                    editor.putString("ignoreExtension", s.split("=")[1]);
                    editor.apply();
                }
            }
        }
        fis.close();
    }

    /**
     * Posts s as a notification only after the user left or the activity was started for an
     * automatic upload. The id is fixed, so each new status replaces the previous notification.
     */
    private void showNotification(String s) {
        if (TransfertWebDAV.exitRequested) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationBuilder = new Notification.Builder(this);
            notificationBuilder
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(s)
                    .setSmallIcon(R.mipmap.ic_launcher);

            notificationManager.notify(123412, notificationBuilder.build());
        }
    }

    /**
     * Returns true when any network of type MOBILE reports itself connected, whatever the state of
     * Wi-Fi.
     */
    private boolean isMobileDataConnected() {
        boolean ret = false;
        final ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        for (NetworkInfo ni : netInfo) {
            if (ni.getTypeName().equalsIgnoreCase("WIFI")) {
                if (ni.isConnected()) {
                }
            }
            if (ni.getTypeName().equalsIgnoreCase("MOBILE")) {
                if (ni.isConnected()) {
                    ret = true;
                }
            }
        }
        return ret;
    }
    /**
     * On a new thread, creates the pool and loads both sounds, but only when the "volume"
     * preference is on and no pool exists yet. It is called again in onResume because the pool is
     * released on pause and stop.
     */
    private void loadSounds() {
        Thread loadSounds= new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(TransfertWebDAV.this);
                    if( preferences.getBoolean("volume", true)) {
                        if(soundPool==null) {

                            soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);

                            successSoundId = soundPool.load(TransfertWebDAV.this, R.raw.tada, 1);
                            errorSoundId = soundPool.load(TransfertWebDAV.this, R.raw.error, 1);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        loadSounds.start();
    }

	/**
	 * Shows a dialog for the pending errorCode, choosing the message by code; a 401 also opens the
	 * login dialog so the user can correct the stored credentials. The code is reset to 0 in every
	 * case, so the same error is not shown twice.
	 */
	public void showErrorDialog() {
		if(errorCode!=0) {
			AlertDialog.Builder errorDialog = new AlertDialog.Builder(this);
			switch (errorCode) {
				case 500:
				case 501:
				case 502:
				case 503:
				case 504:
					errorDialog.setMessage(getString(R.string.transfert_defError) + errorCode);
					break;
				case -10:
					errorDialog.setMessage(getString(R.string.transfert_m10) + errorPath);
					break;
				case 401:
					errorDialog.setMessage(getString(R.string.transfert_401));
					showLoginDialog();
					break;
				case 403:
					errorDialog.setMessage(getString(R.string.transfert_403));
					break;
				case 507:
					errorDialog.setMessage(getString(R.string.transfert_507));
					break;
				default:
					errorDialog.setMessage(getText(R.string.error) + String.valueOf(errorCode));
					break;
			}
			errorDialog.setTitle(getText(R.string.error));
			errorDialog.setPositiveButton(getText(R.string.ok), null);
			errorDialog.show();
		}
		errorCode=0;
	}

	/**
	 * Searches the exception text for status numbers in this fixed order, and the first match
	 * wins; a text containing both "507" and "401" gives 507. Text with no match leaves errorCode
	 * unchanged.
	 */
	public void parseErrorCode(String e){
		if(e.contains("507")) errorCode=507;
		else if(e.contains("401")) errorCode=401;
		else if(e.contains("403")) errorCode=403;
		else if(e.contains("404")) errorCode=404;
		else if(e.contains("408")) errorCode=408;
		else if(e.contains("504")) errorCode=504;
		else if(e.contains("503")) errorCode=503;
		else if(e.contains("502")) errorCode=502;
		else if(e.contains("501")) errorCode=501;
		else if(e.contains("500")) errorCode=500;
	}

    /**
     * Uploads every file in the user folder, together with extra copies to any auto-copy folders.
     * It needs onCreate to have run first, since it uses wakeLock and failedFiles. On the caller's
     * thread it resets the counters and works out the copy folders; a background thread then
     * checks the login, creates the folders, starts uploads in parallel, retries failures once and
     * sends message 8.
     */
    public void startTransfer(final String login, final String password, final String url, final SharedPreferences preferences) {

        wakeLock.acquire();

        uploadedPictures = 0;
        uploadedCount = 0;
        uploadedKb = 0;
        failedFiles.clear();

        TransfertWebDAV.transferFolder = new File(
                StoragePaths.getUserFolderPath(getBaseContext())
        );

        // This snapshot fixes the set of files for the whole run; files added to the folder later
        // wait for the next transfer.
        final File[] files = TransfertWebDAV.transferFolder.listFiles();
        final String site = preferences.getString("pref_site", "");

        Boolean autoCopySetting = preferences.getBoolean("autoCopy", false);

        final Set<String> copyFolderSet = new HashSet<>();
        Set<String> copyFolderList = preferences.getStringSet("defaultFolderList", new HashSet<String>());

        // A single default folder takes priority over the list; list entries are kept only if they
        // appear in the saved "mainfolders" list, so deleted server folders are skipped.
        if (autoCopySetting && !(preferences.getString("defaultFolder", "0").equals("0"))) {
            copyFolderSet.add(preferences.getString("defaultFolder", "null"));
        }
        else if (autoCopySetting && !(copyFolderList.isEmpty())) {
            String[] userArray;
            userArray = ManageFolder.loadFolderList("mainfolders", TransfertWebDAV.this);
            for (String s : copyFolderList){
                if(Arrays.asList(userArray).contains(s)) copyFolderSet.add(s) ;
            }

        }

        // Create a thread to hande the transfer
        Thread myThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int nbFiles = files.length;
                int processedFiles= 0;
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(TransfertWebDAV.this);
                Boolean keepFile =preferences.getBoolean("keepFile",false);
                // Both settings are stored as strings: filePrefix picks the name prefix mode, and
                // nbMaxUpload caps the number of parallel uploads, 3 by default.
                int filePrefix = Integer.parseInt(preferences.getString("filePrefix","0"));
                int nbMaxUpload = Integer.parseInt(preferences.getString("nbMaxUpload", "3"));

				try {
                    Log.i("Resources", "Try login");
                    Sardine sardine = SardineFactory.begin();
                    sardine.setCredentials(login, password);
                    // Serves as a login check: if it throws, control reaches the catch blocks
                    // before any folder is created or file uploaded.
                    List<DavResource> dirList = sardine.list(url);
                    Message msg = TransfertWebDAV.this.messageHandler.obtainMessage(5);
                    TransfertWebDAV.this.messageHandler.sendMessage(msg);
                    Log.i("Resources", "Logued");

                    // Runs on this thread and returns before the loop below, so every target
                    // folder exists before any upload starts.
                    createRemoteFolders(files, login, password, url, site,copyFolderSet);

                    if(serverConfigFetched == false) {
                        retrieveFolders(login,password,url,TransfertWebDAV.this);
                        serverConfigFetched= true;
                    }

					// Every 200 ms, starts at most one new upload while below the limit, and keeps
					// looping until all files are started and all threads finished; with a limit
					// of 3 and 10 files, at most 3 run at once and at most 5 start per second.
					while (nbFiles!=processedFiles || activeThreads.get()!=0) {

						if (activeThreads.get() < nbMaxUpload && nbFiles!=processedFiles) {
							//Initializing upload
                            uploadFile(files[processedFiles].toString(), login, password, url,site,keepFile,filePrefix,copyFolderSet);
                            processedFiles++;
                            activeThreads.incrementAndGet();

						}

                        try {
                            Thread.sleep(200);
                        } catch(InterruptedException es) {
                            es.printStackTrace();
                        }
					}

                    // Retries only the paths that failed in the first pass, with a fixed limit of
                    // 4 parallel uploads; a file that fails again is appended after the first
                    // nbErroredFiles entries.
                    int nbErroredFiles = failedFiles.size();
                    processedFiles= 0;

                    while (nbErroredFiles!=processedFiles || activeThreads.get()!=0) {

                        if (activeThreads.get() < 4 && nbErroredFiles!=processedFiles) {
                            //Initializing upload
                            uploadFile(failedFiles.get(processedFiles), login, password, url,site,keepFile,filePrefix,copyFolderSet);
                            processedFiles++;
                            activeThreads.incrementAndGet();

                        }
                        // Sleep
                        try {
                            Thread.sleep(200);
                        } catch(InterruptedException es) {
                            es.printStackTrace();
                        }
                    }
                    // Files that succeeded on retry leave the list; those that failed again stay.
                    failedFiles.subList(0, nbErroredFiles).clear();
                    Log.i("Transfert", "Done");
                    Message msg2 = TransfertWebDAV.this.messageHandler.obtainMessage(8);
                    TransfertWebDAV.this.messageHandler.sendMessage(msg2);
                    // The handler also releases the lock for message 8; the isHeld check matters
                    // because Android wake locks are reference-counted by default and throw when
                    // released more times than acquired.
                    if (TransfertWebDAV.this.wakeLock.isHeld()) {
                        TransfertWebDAV.this.wakeLock.release();
                    }
                } catch (ExceptionInInitializerError e) {
                    e.printStackTrace();
                    Message msg2 = TransfertWebDAV.this.messageHandler.obtainMessage(7);
                    TransfertWebDAV.this.messageHandler.sendMessage(msg2);
                    TransfertWebDAV.this.parseErrorCode(e.toString());
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    Message msg2 = TransfertWebDAV.this.messageHandler.obtainMessage(7);
                    TransfertWebDAV.this.messageHandler.sendMessage(msg2);
                    TransfertWebDAV.this.parseErrorCode(e.toString());
                } catch (IllegalStateException e2) {
                    e2.printStackTrace();
                    Log.d("TransfertWebDav", "Connection failed");
                    Message msg = TransfertWebDAV.this.messageHandler.obtainMessage(10);
                    TransfertWebDAV.this.messageHandler.sendMessage(msg);
                    TransfertWebDAV.this.parseErrorCode(e2.toString());
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.d("TransfertWebDav", "Connection failed");
                    Message msg = TransfertWebDAV.this.messageHandler.obtainMessage(10);
                    TransfertWebDAV.this.messageHandler.sendMessage(msg);
                    TransfertWebDAV.this.parseErrorCode(e.toString());
                }
            }
        });
			myThread.start();
	}

	/**
	 * On a new thread, uploads one file to its folder and to each extra copy folder, checks that
	 * the last target exists on the server, and then deletes the local file or moves it into a
	 * local folder named second-third. Any exception adds the path to failedFiles and sends
	 * message 14. activeThreads is decremented at the end in both cases.
	 */
	public void uploadFile(final String path, final String login, final String password, final String url, final String site, final Boolean keepFile, final int filePrefix, final Set<String>  dirList) {
		Thread uploadThread = new Thread(new Runnable() {
			@Override
			public void run() {
                boolean success = false;
				File file = new File(path);
				try {
					Log.i("Resources", "Try login");
					Sardine sardine = SardineFactory.begin();
					sardine.setCredentials(login, password);
					InputStream fis;
					String[] fields;
					String remoteFullPath = "";
                    String fileName = file.getName();
					fields = fileName.split(" ");
					if (!TransfertWebDAV.this.bypassFolder.isEmpty()) fields[1] = TransfertWebDAV.this.bypassFolder;
					String[] dirListArray = dirList.toArray(new String[dirList.size()]);

                    // Copy folders are stored in the flat "Shared_" form, so they are turned into
                    // URL paths here.
                    for(int k = 0; k < dirListArray.length; k++){
                        if(dirListArray[k].contains("Shared_")) {
                            dirListArray[k] = dirListArray[k].replace("Shared_", "Shared/");
                        }
                    }

                    // Leaves 5% headroom over the size in KB; a 2,000,000-byte file gives a max of
                    // 2050.
                    fileProgressBar.setMax((int)(file.length()*1.05/1024.0));
                    int dirListIndex = 0;
                    // The first field is remembered so that the copy loop does not upload to the
                    // file's own folder a second time.
                    String startFolder = fields[0];

                    //Copy loop
                    do{
                        // Only names with exactly four space-separated fields are uploaded;
                        // otherwise the loop just moves on through the copy folders.
                        if (fields.length == 4) {
                            if(fields[0].contains("Shared_")) {
                                fields[0] = fields[0].replace("Shared_", "Shared/");
                            }
                            fis = new FileInputStream(file);
                            String extension = MimeTypeMap.getFileExtensionFromUrl(fields[3].substring(fields[3].lastIndexOf(".")));
                            MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                            startTime = System.nanoTime();

                            //filePrefix
                            String prefix="";

                            // Prefix modes: 1 second field, 2 third, 3 main, 4 second-third, 5
                            // main-second-third; any other value adds no prefix. For "Main Team
                            // Room a.jpg", mode 4 gives "Team-Room_a.jpg".
                            switch (filePrefix) {
                                case 1:
                                    prefix = fields[1] + "_";
                                    break;
                                case 2:
                                    prefix = fields[2] + "_";
                                    break;
                                case 3:
                                    prefix = fields[0] + "_";
                                    break;
                                case 4:
                                    prefix = fields[1] + "-" + fields[2] + "_";
                                    break;
                                case 5:
                                    prefix = fields[0] + "-" + fields[1] + "-" + fields[2] + "_";
                                    break;
                            }

                            // For the same example with mode 4, the path is url +
                            // "Main/Team/Room/Team-Room_a.jpg".
                            remoteFullPath = url + fields[0] + "/" + fields[1] + "/" + fields[2] + "/" + prefix + fields[3];
                            try {
                                sardine.put(remoteFullPath, fis, null, file.length(), messageHandler);
                            } finally {
                                fis.close();
                            }
                            Log.i("Transfert", "FILE:" + fields[3]);
                        }
                        // Picks the next copy folder, skipping the one equal to the start folder,
                        // and uses "null" to end the loop; with copy folders [A, B] and start A,
                        // the file goes to A, then to B, then the loop stops. A copy folder
                        // literally named "null" also ends the loop.
                        if(dirListArray.length>dirListIndex) {
                            fields[0]= dirListArray[dirListIndex];
                            if(dirListArray[dirListIndex].equals(startFolder)) {
                                dirListIndex++;
                                if(dirListArray.length>dirListIndex) {
                                    fields[0] = dirListArray[dirListIndex];
                                } else {
                                    fields[0] = "null";
                                }
                            }
                            dirListIndex++;
                        } else {
                            fields[0] = "null";
                        }
                    } while (!fields[0].equals("null"));

                    // test integrity
                    long size = file.length()/1024;
                    if(size < 1) {size =1;}
                    // Only the last remoteFullPath written is checked, that is the last copy
                    // folder if there were any.
                    if(!keepFile && sardine.exists(remoteFullPath)) success = true;

                    if(success) {
                        synchronized (TransfertWebDAV.this) {
                            uploadedCount++;
                            uploadedKb =uploadedKb+size;
                        }
                        file.delete();
                    } else if(sardine.exists(remoteFullPath)) {
                        synchronized (TransfertWebDAV.this) {
                            uploadedCount++;
                            uploadedKb =uploadedKb+size;
                        }
                        if (!TransfertWebDAV.this.bypassFolder.isEmpty())
                            fields[1] = TransfertWebDAV.this.bypassFolder;
                        String folderName = StoragePaths.getLocalFolderPath(TransfertWebDAV.this) + fields[1] + "-" + fields[2];
                        File folder  = new File(folderName);
                        folder.mkdirs();
                        file.renameTo(new File(folderName+"/"+fields[3]));
                    } else throw new IOException("File is not uploaded on the server");


                    Message msg = TransfertWebDAV.this.messageHandler.obtainMessage(6);
                    TransfertWebDAV.this.messageHandler.sendMessage(msg);

                } catch (Exception e) {
                    e.printStackTrace();

                    Message msg = TransfertWebDAV.this.messageHandler.obtainMessage(14);
                    msg.obj = path;
                    TransfertWebDAV.this.failedFiles.add(path);
                    TransfertWebDAV.this.messageHandler.sendMessage(msg);
                    TransfertWebDAV.this.parseErrorCode(e.toString());
                }
				// This is outside the try, so the count drops after both success and failure;
				// otherwise the scheduler loop in startTransfer would never end.
				activeThreads.decrementAndGet();
			}
		});
		uploadThread.start();
	}


	/**
	 * Collects the unique "main second third" keys from four-field file names and from each copy
	 * folder paired with each file's second and third fields, then creates each missing level on
	 * the server. Levels are created in order because a WebDAV folder can only be created inside
	 * an existing one. Afterwards it sends the SMS notifications for those keys. Any exception
	 * sends message 10 and returns normally, so startTransfer still starts the uploads.
	 */
	public void createRemoteFolders(File[] files, String login, String password, String url,String site, Set<String> copyFolderSet) {
		try {
            try {
                Log.i("Resources", "Try login");
                Sardine sardine = SardineFactory.begin();
                sardine.setCredentials(login, password);
                Log.i("Resources", "Logued");

                ArrayList<String> folders = new ArrayList<String>();
                for (int j = 0; j < files.length; j++) {
                    String[]  fields = files[j].getName().split(" ");
                    if (fields.length == 4) {
                        if (!TransfertWebDAV.this.bypassFolder.isEmpty()){
                            fields[1] = TransfertWebDAV.this.bypassFolder;
                        }
                        if (!(folders.contains(fields[0] + " " + fields[1] + " " + fields[2]))){
                            folders.add(fields[0] + " " + fields[1] + " " + fields[2]);
                        }
                        // Each copy folder gets the same second and third levels as the file, so
                        // extra copies land at matching paths.
                        String[] dirListArray = copyFolderSet.toArray(new String[copyFolderSet.size()]);
                        for(int k = 0; k < dirListArray.length; k++){
                            if (!TransfertWebDAV.this.bypassFolder.isEmpty()){
                                fields[1] = TransfertWebDAV.this.bypassFolder;
                            }
                            if (!(folders.contains(dirListArray[k] + " " + fields[1] + " " + fields[2]))) {
                                folders.add(dirListArray[k] + " " + fields[1] + " " + fields[2]);
                            }
                        }


                    }
                }

                for(String dir : folders){
                    String[] fields;
                    fields = dir.split(" ");
                    if(fields.length==3) {
                        if(fields[0].contains("Shared_")) {
                            fields[0] = fields[0].replace("Shared_", "Shared/");
                        }
                        // Creating a new main folder sets errorCode to -10 together with the
                        // folder name, so the user later sees a message naming the folder that was
                        // created.
                        if (!(sardine.exists(url + fields[0]))) {
                            sardine.createDirectory(url + fields[0]);
                            errorPath = fields[0];
                            errorCode=-10;
                        }
                        if (!TransfertWebDAV.this.bypassFolder.isEmpty())
                            fields[1] = TransfertWebDAV.this.bypassFolder;
                        if (!(sardine.exists(url + fields[0] + "/" + fields[1]))) {
                            sardine.createDirectory(url + fields[0] + "/" + fields[1]);
                            // Polls every 100 ms, with no limit, until the server reports the new
                            // folder, so the next level is not created inside a folder the server
                            // does not yet report.
                            while (!(sardine.exists(url + fields[0] + "/" + fields[1]))) {
                                try {
                                    Thread.sleep(100);
                                } catch(InterruptedException es) {
                                    es.printStackTrace();
                                }
                            }
                        }
                        if (!(sardine.exists(url + fields[0] + "/" + fields[1] + "/" + fields[2]))) {
                            sardine.createDirectory(url + fields[0] + "/" + fields[1] + "/" + fields[2]);
                            while (!(sardine.exists(url + fields[0] + "/" + fields[1] + "/" + fields[2]))) {
                                try {
                                    Thread.sleep(100);
                                } catch(InterruptedException es) {
                                    es.printStackTrace();
                                }
                            }

                            //Check for case collision
                            List<DavResource> dirList = sardine.list(url + fields[0]);
                            for (DavResource resource : dirList) {
                                if (resource.isDirectory()&&resource.getName().toLowerCase().equals(fields[1].toLowerCase())&&!resource.getName().equals(fields[1])) {
                                    sardine.move(url + fields[0] + "/" + resource.getName(), url + fields[0] + "/" + fields[1]);
                                    Log.i("Renamed Dir", "Dir:" + resource.getName() + " to " + fields[1]);
                                }
                            }
                            //Check for case collision
                            dirList = sardine.list(url + fields[0] + "/" + fields[1]);
                            for (DavResource resource : dirList) {
                                if (resource.isDirectory()&&resource.getName().toLowerCase().equals(fields[2].toLowerCase())&&!resource.getName().equals(fields[2])) {
                                    sardine.move(url + fields[0] + "/" + fields[1] + "/" + resource.getName(), url + fields[0] + "/" + fields[1] + "/" + fields[2]);
                                    Log.i("Renamed Dir", "Dir:" + resource.getName() + " to " + fields[2]);
                                }
                            }
                        }
                        Log.i("Create Dir", "Dir:" + fields[0] + "/" + fields[1] + "/" + fields[2]);

                    }
                }
                // Sent only after every folder was handled, using keys such as "Main Team Room".
                sendSmsNotifications(folders);
            } catch (Exception e) {
                e.printStackTrace();
                Message msg2 = TransfertWebDAV.this.messageHandler.obtainMessage(10);
                TransfertWebDAV.this.messageHandler.sendMessage(msg2);
            }
        } finally {
		}
	}

	/**
	 * Asks for a folder name that replaces the second field of every file. An empty entry shows an
	 * error with Retry, which reopens this prompt, or Cancel; a non-empty entry is sanitized,
	 * stored in bypassFolder and starts the transfer. Cancelling in either dialog sends message
	 * 10, which re-enables the buttons that onClick disabled.
	 */
	public void startTransferWithBypass(final String login, final String password, final String url, final SharedPreferences preferences) {
        LayoutInflater li = LayoutInflater.from(getBaseContext());
        View promptsView = li.inflate(R.layout.bypassfolderprompt, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(TransfertWebDAV.this);
        alertDialogBuilder.setView(promptsView);

        final EditText userInput = (EditText) promptsView
                .findViewById(R.id.userInputPass);

        // set dialog message
        alertDialogBuilder.setCancelable(false).setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String temp = userInput.getText().toString();
                        if (temp.isEmpty()) {
                            AlertDialog.Builder badFolder = new AlertDialog.Builder(TransfertWebDAV.this);
                            badFolder.setTitle(R.string.error);
                            badFolder.setMessage(R.string.prompt_badBypassFolder);
                            badFolder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog1, int which) {
                                    Message msg2 = TransfertWebDAV.this.messageHandler.obtainMessage(10);
                                    TransfertWebDAV.this.messageHandler.sendMessage(msg2);
                                }
                            });
                            badFolder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startTransferWithBypass(login,password,url,preferences);
                                }
                            });
                            AlertDialog badFile = badFolder.create();
                            badFile.show();
                        } else {
                            TransfertWebDAV.this.bypassFolder = StoragePaths.sanitizeFileName(temp);
                            startTransfer(login, password, url, preferences);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Message msg2 = TransfertWebDAV.this.messageHandler.obtainMessage(10);
                        TransfertWebDAV.this.messageHandler.sendMessage(msg2);
                        dialog.dismiss();
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        // show it
        alertDialog.show();

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Forces the soft keyboard open so the user can type the folder name at once.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }


	/**
	 * Reads the stored credentials and server, disables both buttons and shows the spinner, then
	 * runs either a connection test or an upload. Every path must end in a message that re-enables
	 * the buttons. A server value without "http" is wrapped into a full https WebDAV address; one
	 * that starts with "http" is used as is.
	 */
	@Override
	public void onClick(View button) {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(TransfertWebDAV.this);
        final String login = preferences.getString("login", "default");
        final String password = preferences.getString("password", "default");
        String url = preferences.getString("server", "default");
        if (!url.startsWith("http")) {
             url = "https://" + url + ".filehub.example/remote.php/webdav/"; // Change url if needed
        }
		firstButton.setEnabled(false);
		secondButton.setEnabled(false);
		spinner.setVisibility(View.VISIBLE);

		switch (button.getId()) {
			case R.id.button1ftp:
                wakeLock.acquire();
                // An effectively final copy of url, since the anonymous Runnable cannot capture
                // the reassigned variable.
                String finalUrl = url;
                Thread myThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Log.i("Resources", "Try login");
                                Sardine sardine = SardineFactory.begin();
                                sardine.setCredentials(login, password);
                                List<DavResource> dirList = sardine.list(finalUrl);
                                Log.i("Resources", "Logued");
                                for (DavResource resource : dirList) {
                                    Log.i("Resources", resource.getName());
                                }
                                Log.i("Resources", "Done");
                                // A successful test also starts fetching folders and config, once
                                // per transfer, and sends message 11; any failure sends 10 and
                                // records a status code.
                                if (serverConfigFetched == false) {
                                    retrieveFolders(login, password, finalUrl, TransfertWebDAV.this);
                                    serverConfigFetched = true;
                                }
                                Message msg = TransfertWebDAV.this.messageHandler.obtainMessage(11);
                                TransfertWebDAV.this.messageHandler.sendMessage(msg);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.d("TransfertWebDav", "Connection failed");
                                Message msg = TransfertWebDAV.this.messageHandler.obtainMessage(10);
                                TransfertWebDAV.this.messageHandler.sendMessage(msg);
                                TransfertWebDAV.this.parseErrorCode(e.toString());
                            }
                            if (TransfertWebDAV.this.wakeLock.isHeld()) {
                                TransfertWebDAV.this.wakeLock.release();
                            }
                        }
                    });
                    myThread.start();
			break;

			case R.id.button2ftp:
                // On mobile data, asks before uploading unless the user earlier chose "yes
                // always", which sets "warningMobile".
                if ((preferences.getBoolean("warningMobile", false) == false) && isMobileDataConnected()) {
                    AlertDialog.Builder mobileWarning = new AlertDialog.Builder(TransfertWebDAV.this);
                    mobileWarning.setTitle(R.string.transfert_mobiledataTitle);
                    mobileWarning.setMessage(R.string.transfert_mobiledataMessage);
                    mobileWarning.setNegativeButton(getText(R.string.no), new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Choosing No sends a terminal message only to restore the buttons and
                            // spinner.
                            Message msg2 = TransfertWebDAV.this.messageHandler.obtainMessage(10);
                            TransfertWebDAV.this.messageHandler.sendMessage(msg2);
                        }
                    });
                    //Add yes always button
                    String finalUrl1 = url;
                    mobileWarning.setNeutralButton(getText(R.string.yesAlways), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(TransfertWebDAV.this);
                            preferences.edit().putBoolean("warningMobile", true).commit();
                            if (preferences.getBoolean("folderBypass", false))
                                startTransferWithBypass(login, password, finalUrl1, preferences);
                            else startTransfer(login, password, finalUrl1, preferences);
                        }
                    });

                    //Add yes button
                    mobileWarning.setPositiveButton(getText(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(TransfertWebDAV.this);
                            if (preferences.getBoolean("folderBypass", false))
                                startTransferWithBypass(login, password, finalUrl1, preferences);
                            else startTransfer(login, password, finalUrl1, preferences);
                        }
                    });
                    mobileWarning.show();
                } else if (preferences.getBoolean("folderBypass", false)) {
                    startTransferWithBypass(login, password, url, preferences);
                } else {
                    startTransfer(login, password, url, preferences);
                }
            break;

		}
	}

	/**
	 * Sets up the views, the wake lock and failedFiles before anything can start a transfer. With
	 * the "auto" extra it starts startTransfer on a new thread and finishes at once, so progress
	 * then appears as notifications. Otherwise, when the "autoUpload" preference is on (true by
	 * default) and no auto-upload ran yet, it clicks the upload button itself.
	 */
	@Override
	protected void onCreate(final Bundle state) {
        super.onCreate(state);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        loadSounds();
        startTime = System.nanoTime();
		this.baseContext = getBaseContext();

        // Created before any click handler can run, because startTransfer clears this list and
        // upload threads append to it.
        failedFiles = Collections.synchronizedList(new ArrayList<String>());

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_transfert);

		this.firstButton = findViewById(R.id.button1ftp);
		this.firstButton.setOnClickListener(this);

		this.secondButton = findViewById(R.id.button2ftp);
		this.secondButton.setOnClickListener(this);

		this.statusText = (TextView) this.findViewById(R.id.textViewftp);
        this.dataRateText = (TextView) this.findViewById(R.id.TextViewDataRate);
		this.progressBar = ((ProgressBar) this.findViewById(R.id.progressBarftp));
		this.fileProgressBar = ((ProgressBar) this.findViewById(R.id.progressBarFile));

		this.spinner = ((ProgressBar) this.findViewById(R.id.spinnerftp));
		this.spinner.setVisibility(View.INVISIBLE);

        // A screen-dim wake lock keeps the screen on, dimmed, while a transfer runs.
        this.wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,"My Tag");
        TransfertWebDAV.exitRequested = false;

        if(this.getIntent().hasExtra("auto")) {
            //Automatically start transfert
            String finalUrl;
            String url = prefs.getString("server", "default");
            final String login = prefs.getString("login", "default");
            final String password = prefs.getString("password", "default");

            if (!url.startsWith("http")) {
                finalUrl = "https://" + url + ".filehub.example/remote.php/webdav/"; // Change url if needed
            } else{
                finalUrl = url;
            }

            Thread myThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Set before the transfer, so its status messages become notifications once
                    // the activity has finished.
                    TransfertWebDAV.exitRequested = true;
                    startTransfer(login,password, finalUrl, prefs);
                }
            });
            myThread.start();
            finish();

        } else if (prefs.getBoolean("autoUpload", true) && !TransfertWebDAV.autoUploadStarted) {
            TransfertWebDAV.serverConfigFetched = false;
            // Goes through onClick as an upload press, including the mobile data warning and the
            // bypass prompt.
            this.secondButton.performClick();
            TransfertWebDAV.autoUploadStarted = true;
        }


	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(soundPool != null){
			this.soundPool.release();
			this.soundPool = null;
		}
	}

	/**
	 * Back marks exitRequested so that later status changes appear as notifications, then finishes
	 * the activity; running upload threads are not stopped.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		boolean consume;
		Log.d("key press", String.valueOf(keyEvent.getKeyCode()));
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
                TransfertWebDAV.exitRequested = true;
                // Close activity
                super.finish();
				consume = true;
				break;

			default:
				consume = super.onKeyDown(keyCode, keyEvent);
		}
		return consume;
	}

	/**
	 * The sound pool is released whenever the activity is paused and is rebuilt by loadSounds in
	 * onResume.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if(soundPool != null){
			this.soundPool.release();
			this.soundPool = null;
		}
	}

	/**
	 * Restores the status text that onSaveInstanceState stored under "Status".
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		this.statusText.setText(savedInstanceState.getString("Status"));
	}

	@Override
	public void onResume() {
		super.onResume();
		loadSounds();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString("Status", this.statusText.getText().toString());
	}

	/**
	 * Releases the sound pool and asks the runtime for a garbage collection.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if(soundPool != null){
			this.soundPool.release();
			this.soundPool = null;
		}
		System.gc();
	}
}
