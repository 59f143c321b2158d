/*
 * Records microphone audio to an MPEG-4/AAC file, plays the latest recording back and deletes it
 * after a confirmation dialog. Shared state drives everything: a non-null recorder means
 * recording, the single MediaPlayer made in onCreate is reused for each playback, and outputPath
 * holds the file that play and delete act on. While recording or playing, a background thread adds
 * 500 ms to elapsedMillis per tick and posts updateTimer to the UI thread. The launching intent
 * supplies "Path", and optionally "AutoRec" and "QuitAtStop".
 */
package com.dalriren.cosmos_sync;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dalriren.cosmos_sync.util.StoragePaths;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class AudioRec extends Activity {

	ImageButton startButton;
	ImageButton stopButton;
	ImageButton deleteButton;
	TextView timeView;
	TextView folderText;
	/**
	 * Current or last recording; null means there is nothing to play or delete.
	 */
	String outputPath;
	private PowerManager.WakeLock wakeLock;
	/**
	 * Written by the ticker threads and read by updateTimer on the UI thread.
	 */
	long elapsedMillis = 0;
	String sourcePath = null;

	private MediaPlayer player = null;
	/**
	 * Non-null exactly while recording; the recording ticker loops until togglePlayback sets it to
	 * null.
	 */
	private MediaRecorder recorder = null;
	boolean unusedFlag = false;
	/**
	 * Alternates each tick so the record icon blinks.
	 */
	boolean blinkOn = false;
	/**
	 * When set, stopping a recording also closes the activity.
	 */
	boolean quitAtStop = false;

	/**
	 * Shows both error codes and releases the wake lock; the recorder itself is left for
	 * togglePlayback to stop and release.
	 */
	private MediaRecorder.OnErrorListener errorListener = new MediaRecorder.OnErrorListener() {
		public void onError(MediaRecorder mr, int what, int extra) {

			Toast.makeText(AudioRec.this,
					getString(R.string.error) + what + ", " + extra,
					Toast.LENGTH_SHORT).show();
			if (wakeLock.isHeld()) {
				wakeLock.release();
			}
		};
	};

	private MediaRecorder.OnInfoListener infoListener = new MediaRecorder.OnInfoListener() {
		public void onInfo(MediaRecorder mr, int what, int extra) {
		};
	};

	private View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnStart:
				AudioRec.this.toggleRecording();
				break;
			case R.id.btnStop:
				AudioRec.this.togglePlayback();
				break;
			case R.id.btnDelete:
				AudioRec.this.deleteRecording();
				break;
			}
		}
	};

	private void bindButtons() {
		startButton = (ImageButton) findViewById(R.id.btnStart);
		startButton.setOnClickListener(clickListener);
		stopButton = (ImageButton) findViewById(R.id.btnStop);
		stopButton.setOnClickListener(clickListener);
		deleteButton = (ImageButton) findViewById(R.id.btnDelete);
		deleteButton.setOnClickListener(clickListener);
	}

	/**
	 * Starts a recording only when idle; pressing it while recording or playing delegates to
	 * togglePlayback, which stops whichever is active.
	 */
	private void toggleRecording() {
		if (recorder == null && !player.isPlaying()) {
			try {
				if (sourcePath.equals("0")) {
					outputPath = newRecordingPath();
				} else {
					// Pick the first free name: base.mp4, base_00.mp4, base_01.mp4, ...
					int counter = -1;
					// For "/d/note.jpg" the first pass, with counter -1, tries "/d/note.mp4"; if
					// that exists, the next pass uses counter 0 and tries "/d/note_00.mp4".
					do {
						outputPath = sourcePath.substring(0,
								sourcePath.lastIndexOf("."))
								+ ".mp4";
						if (counter != -1) {
							String counterStr = String.format("%02d", counter);
							outputPath = outputPath.replace(".mp4", "_"
									+ counterStr + ".mp4");
						}
						counter++;
					} while (new File(outputPath).exists());

				}
				recorder = new MediaRecorder();
				recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

				// The preference defaults to true: 44.1 kHz at 64 kbps, otherwise 22.05 kHz at 40
				// kbps.
				if (PreferenceManager.getDefaultSharedPreferences(this)
						.getBoolean("audioCDQuality", true)) {
					recorder.setAudioSamplingRate(44100);
					recorder.setAudioEncodingBitRate(64000);
				} else {
					recorder.setAudioSamplingRate(22050);
					recorder.setAudioEncodingBitRate(40000);
				}
				recorder.setOutputFile(outputPath);
				recorder.setOnErrorListener(errorListener);
				recorder.setOnInfoListener(infoListener);
				// MediaRecorder needs every setter called before prepare, and prepare before
				// start.
				recorder.prepare();
				recorder.start();
				stopButton.setImageResource(R.drawable.stop);
				elapsedMillis = 0;
				// Acquired only after start succeeds, so a failed start leaves nothing to release;
				// it keeps the screen bright until the recording stops or errors.
				wakeLock.acquire();
				// The time is added after the sleep, so the first tick shows 00:00; once the loop
				// exits, the icon is reset in case the last blink left the light version.
				new Thread(new Runnable() {
					public void run() {
						while (recorder != null) {
							try {
								runOnUiThread(new Runnable() {
									public void run() {
										AudioRec.this.updateTimer();
										if (!blinkOn) {
											startButton
													.setImageResource(R.drawable.recordlight);
											blinkOn = true;
										} else {
											startButton
													.setImageResource(R.drawable.record);
											blinkOn = false;
										}
									}
								});
								Thread.sleep(500);
								elapsedMillis = elapsedMillis + 500;
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

						}
						runOnUiThread(new Runnable() {
							public void run() {
								startButton.setImageResource(R.drawable.record);
							}
						});
					}
				}).start();

			} catch (IllegalStateException e) {
				e.printStackTrace();
				recorder.release();
				recorder = null;
			} catch (IOException e) {
				e.printStackTrace();
				recorder.release();
				recorder = null;
			}
		} else {
			togglePlayback();
		}
	}

	/**
	 * Handles three cases in order: stop an active recording, start playback of outputPath, or
	 * stop playback that is running.
	 */
	private void togglePlayback() {
		if (recorder != null) {
			// stop, reset, release, then null; setting recorder to null is what ends the ticker
			// thread. stop() throws when no sound was recorded yet, and that file is not valid.
			try {
				recorder.stop();
			} catch (RuntimeException e) {
				new File(outputPath).delete();
			}
			recorder.reset();
			recorder.release();
			recorder = null;
			// The stop button now serves as play for the finished file.
			stopButton.setImageResource(R.drawable.play);
			elapsedMillis = 0;
			updateTimer();
			if (wakeLock.isHeld()) {
				wakeLock.release();
			}
			if (quitAtStop) {
				finish();
			}
		} else if (outputPath != null && !player.isPlaying()) {
			try {
				player.reset();
				player.setDataSource(outputPath);
				player.prepare();
				player.start();
				stopButton.setImageResource(R.drawable.stop);
				elapsedMillis = 0;
				// Runs until playback ends on its own or is stopped, then restores the play icon
				// and zeroes the timer.
				new Thread(new Runnable() {
					public void run() {
						while (player.isPlaying()) {
							try {
								Thread.sleep(500);
								elapsedMillis = elapsedMillis + 500;
								runOnUiThread(new Runnable() {
									public void run() {
										AudioRec.this.updateTimer();
									}
								});
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

						}
						runOnUiThread(new Runnable() {
							public void run() {
								stopButton.setImageResource(R.drawable.play);
								elapsedMillis = 0;
								updateTimer();
							}
						});
					}
				}).start();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if (outputPath != null && player.isPlaying()) {
			try {
				player.stop();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds the name from the folder tag, " audio_" and a timestamp to the second, then appends
	 * it to the user folder path.
	 */
	public String newRecordingPath() {
		SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss");
		String audioFileName = StoragePaths.buildFolderTag(this) + " audio_"
				+ dt.format(new Date()) + ".mp4";

		return StoragePaths.getUserFolderPath(this)
				+ audioFileName;
	}

	/**
	 * Minutes are not capped at 59. For 125000 ms, toMinutes gives 2 and the seconds are 125 - 120
	 * = 5, so the text is "02:05".
	 */
	public void updateTimer() {
		String hms = String.format(
				"%02d:%02d",
				TimeUnit.MILLISECONDS.toMinutes(elapsedMillis),
				TimeUnit.MILLISECONDS.toSeconds(elapsedMillis)
						- TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS
								.toMinutes(elapsedMillis)));
		timeView.setText(hms);
	}

	public void deleteRecording() {
		if (outputPath != null) {
			// Stops recording or playback first so the file is no longer in use when it is
			// deleted.
			if (recorder != null || player.isPlaying()) {
				togglePlayback();
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.deleting);
			builder.setMessage(R.string.audio_deletemessage);
			builder.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {
						// The file is removed only on Yes; clearing outputPath makes later play
						// and delete presses do nothing.
						public void onClick(DialogInterface dialog, int id) {
							File filetodel = new File(outputPath);
							filetodel.delete();
							Toast.makeText(AudioRec.this, R.string.filedeleted,
									Toast.LENGTH_SHORT).show();
							outputPath = null;
						}
					});
			builder.setNegativeButton(R.string.no, null);
			builder.show();
		} else {
			Toast.makeText(this, R.string.nothingdelete, Toast.LENGTH_SHORT)
					.show();
		}
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ac_audiorec);

		folderText = (TextView) findViewById(R.id.folder_textAudio);
		timeView = (TextView) findViewById(R.id.StatusTimeView);
		// The same instance serves every playback and is reset in onDestroy.
		player = new MediaPlayer(); // create only once
		bindButtons();

		TextView text = (TextView) findViewById(R.id.folder_textAudio);
		Bundle extras = getIntent().getExtras();
		// "0" means a new dated file in the user folder; any other value is a file whose name the
		// recording is derived from.
		sourcePath = extras.getString("Path");
		if (sourcePath.equals("0")) {
			text.setText(StoragePaths.getFolderPath(this));
		} else {
			File sourceFile = new File(sourcePath);
			// Spaces in the file name are shown as '/'.
			text.setText(getString(R.string.file)
					+ sourceFile.getName().replace(" ", "/"));
		}
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Created before the AutoRec check below, because toggleRecording acquires it.
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "CS_AUDIOREC");
		quitAtStop = extras.getBoolean("QuitAtStop", false);
		// Starts recording as soon as the views, player and wake lock are ready.
		if (extras.getBoolean("AutoRec", false)) {
			toggleRecording();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// An active recording is stopped so its file is finished and its ticker thread ends.
		if (recorder != null) {
			togglePlayback();
		}
		player.reset();
	}

	/**
	 * Opens the store page for an add-on, choosing the store by device brand or by the installer
	 * package; if no app handles the market link, it opens the web store page instead.
	 */
	public void vrec(View view) {
		String appStoreName = "";
		try {
			appStoreName = getPackageManager().getInstallerPackageName(
					getPackageName());
		} catch (Exception e) {
			// installer unknown, fall back to the default store
		}
		if (appStoreName == null) {
			appStoreName = "";
		}
		if (Build.BRAND.toLowerCase().contains("blackberry")) {
			Uri uri = Uri.parse("appworld://content/APPWORLD_APP_ID");
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(goToMarket);
		} else if (appStoreName.contains("com.amazon")) {
			Uri uri = Uri
					.parse("amzn://apps/android?asin=AMAZON_APP_ASIN");
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
			this.startActivity(goToMarket);
		} else {
			Uri uri = Uri
					.parse("market://details?id=com.example.voiceaddon");
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(goToMarket);
			} catch (ActivityNotFoundException e1) {
				goToMarket = new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("http://play.google.com/store/apps/details?id=com.example.voiceaddon"));
				startActivity(goToMarket);
			}
		}

	}

}
