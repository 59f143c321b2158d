/*
 * Runs a landscape camera screen that previews one camera, records MP4 video with MediaRecorder
 * and mirrors its state to connected wearable nodes. Taps, long presses, pinches, hardware keys
 * and watch messages all lead into toggleRecording, takeSnapshot, toggleFlash or a click on the
 * camera-switch button. These share the camera, cameraParams, recording and mediaRecorder fields.
 * While recording, a background thread ticks every 500 ms into timerHandler, which blinks the
 * record button, updates the time text and forwards state and time to the watch. Snapshot requests
 * only store time offsets; stopRecording extracts those frames as JPEGs once the MP4 is closed,
 * and the lifecycle and surface callbacks open and release the camera, wake lock, location updates
 * and folder-label scheduler.
 */
package com.dalriren.cosmos_sync;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalriren.cosmos_sync.util.StoragePaths;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Activity that is also its own surface callback, wearable connection callback and wearable
 * message listener.
 */
public class RecordVideo extends Activity implements SurfaceHolder.Callback, GoogleApiClient.ConnectionCallbacks, MessageApi.MessageListener {

    /**
     * Whole zoom step last sent to the camera; zoomFactor below keeps the fractional value a pinch
     * accumulates, and this is its truncation.
     */
    int zoomLevel=0;
    /**
     * Starts as a fix whose coordinates are 0, so a recording made before any location update is
     * tagged with latitude and longitude 0.
     */
    Location lastLocation = new Location("dummyprovider");
    Runnable autoFocusRunnable = null;
    /**
     * targetWidth and targetHeight are the size asked for in preferences; videoWidth and
     * videoHeight are the supported size chosen by chooseVideoSize and handed to MediaRecorder.
     */
    int targetWidth = 0;
    int videoWidth = 0;
    int targetHeight = 0;
    int videoHeight = 0;
    /**
     * Video encoding bit rate in bits per second, read from the video_bitrate preference with a
     * default of 3000000.
     */
    int bitRate = 0;
    /**
     * 0 or 1; changeCam flips it and every Camera.open uses it, so the chosen camera is reopened
     * after pause and resume.
     */
    private int cameraId = 0;
    ImageButton recordButton;
    ImageButton playButton;
    private TextView timeText;
    /**
     * Written by the timer thread in toggleRecording and read by timerHandler on the UI thread to
     * format the clock; maxDurationMs is the limit at which that thread stops ticking.
     */
    int elapsedMs;
    int maxDurationMs;
    private FaceOverlayView faceOverlay;
    ScheduledThreadPoolExecutor scheduler;
    Camera.Parameters cameraParams;
    private String videoPath = null;
    private SurfaceView cameraSurface;
    private SurfaceHolder surfaceHolder;
    public MediaRecorder mediaRecorder = null;
    private ImageButton flashButton = null;
    private Boolean smoothZoomEnabled = false;
    private Handler autoFocusHandler;
    /**
     * True from the moment toggleRecording starts a recording until stopRecording; the timer
     * thread polls it to know when to stop ticking.
     */
    private Boolean recording = false;
    private Boolean torchOn = false;
    /**
     * Which of the two record-button images is showing; it flips on each timer tick to make the
     * button blink.
     */
    private Boolean recordLedOn = false;
    /**
     * Set on a handled key press and cleared on key up, so auto-repeated key-down events while a
     * key is held do not repeat the action.
     */
    private Boolean keyHeld = false;
    /**
     * Gate for pinch zoom: onScaleBegin, onScaleEnd and each tap set it true, and onScale applies
     * zoom only after an earlier onScale has set it false, so the first scale event of a gesture
     * is skipped.
     */
    private Boolean scaling = true;
    /**
     * Cleared for 1500 ms by lockInputBriefly after each start or stop, so toggleRecording ignores
     * rapid repeat triggers.
     */
    private Boolean inputEnabled = true;
    /**
     * Set when the camera offers no continuous focus mode; the autofocus callback then re-runs
     * autofocus every 3000 ms instead of restoring a continuous mode.
     */
    private Boolean manualFocus = false;
    private ImageView flashIndicator;
    ScaleGestureDetector scaleDetector;
    float zoomFactor = 0;
    LocationManager locationManager = null;
    LocationListener locationListener = null;
    SharedPreferences prefs = null;
    private PowerManager.WakeLock wakeLock;
    /**
     * Millisecond offsets from recordStartTime, one per snapshot; each start makes a new list, so
     * only the current recording's snapshots are saved.
     */
    private List<Long> snapshotTimes = null;
    private long recordStartTime;
    private long lastSnapshotTime;
    private GoogleApiClient apiClient;    //Initialisation SmartWatch


    private Camera camera;

    /**
     * Created without a Looper, so it binds to the thread that builds the activity, the main
     * thread; the timer thread sends 201 on each 500 ms tick and 202 once when ticking ends.
     */
    Handler timerHandler = new Handler() {

        public void handleMessage(Message msg) {

            switch (msg.what) {
                // Each tick swaps the record button image and tells the watch REC_ON or REC_OFF,
                // so the button blinks with a one-second period and the watch follows it.
                case 201:
                    if (recordLedOn == false) {
                        recordButton.setImageResource(R.drawable.recordlight_vid);
                        recordLedOn = true;

                        //WATCH
                        new Thread(new Runnable() {

                            public void run() {
                                // await blocks until the result arrives, which is why every watch
                                // send here runs on its own thread rather than on the UI thread.
                                NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(apiClient).await();

                                for (Node node : nodes.getNodes()) {
                                    MessageApi.SendMessageResult result = Wearable.MessageApi.sendMessage(apiClient, node.getId(), "/message", "REC_ON".getBytes()).await();
                                }
                            }
                        }).start();

                    } else {
                        recordButton.setImageResource(R.drawable.record_vid);
                        recordLedOn = false;

                        new Thread(new Runnable() {

                            public void run() {
                                NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(apiClient).await();

                                for (Node node : nodes.getNodes()) {
                                    MessageApi.SendMessageResult result = Wearable.MessageApi.sendMessage(apiClient, node.getId(), "/message", "REC_OFF".getBytes()).await();
                                }
                            }
                        }).start();
                    }
                    // Keeps keyboard focus on the record button when idle and on the snapshot
                    // button while recording.
                    if (!recording) {
                        recordButton.requestFocus();
                    } else {
                        snapshotButton.requestFocus();
                    }
                    break;
                // Sent once after the tick loop ends: the button returns to its idle image, the
                // watch gets REC_OFF and elapsedMs is reset so the clock shows 00:00.
                case 202:
                    recordButton.setImageResource(R.drawable.record_vid);
                    recordLedOn = false;
                    elapsedMs = 0;

                    new Thread(new Runnable() {

                        public void run() {
                            NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(apiClient).await();

                            for (Node node : nodes.getNodes()) {
                                MessageApi.SendMessageResult result = Wearable.MessageApi.sendMessage(apiClient, node.getId(), "/message", "REC_OFF".getBytes()).await();
                            }
                        }
                    }).start();


                    if (!recording) {
                        recordButton.requestFocus();
                    } else {
                        snapshotButton.requestFocus();
                    }
                    break;
            }
            // Minutes and remaining seconds of elapsed and maximum time; elapsedMs 75500 gives 1
            // minute and 75 - 60 = 15 seconds, and maxDurationMs 600000 gives 10:00, so the text
            // reads 01:15/10:00.
            String timeStr = String.format("%02d:%02d/%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(elapsedMs),
                    TimeUnit.MILLISECONDS.toSeconds(elapsedMs) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(elapsedMs)),
                    TimeUnit.MILLISECONDS.toMinutes(maxDurationMs),
                    TimeUnit.MILLISECONDS.toSeconds(maxDurationMs) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(maxDurationMs)));
            timeText.setText(timeStr);

            // send the timer to the watch
            new Thread(new Runnable() {
                public void run() {
                    NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(apiClient).await();

                    for (Node node : nodes.getNodes()) {

                        // Sends the formatted clock on its own path so the watch can show the same
                        // time text.
                        MessageApi.SendMessageResult result = Wearable.MessageApi.sendMessage(apiClient, node.getId(), "/UPDATE_TIMER", timeStr.getBytes()).await();
                    }
                }
            }).start();
        }
    };

    //Auto focus callback
    Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        // Runs after each autofocus attempt, whatever its result.
        public void onAutoFocus(boolean success, Camera camera) {
            if (manualFocus) {
                // On manual-focus cameras this schedules the next autofocus, which calls back here
                // again, so focusing repeats every 3000 ms.
                autoFocusHandler.postDelayed(autoFocusRunnable, 3000);
            } else {
                // Back to continuous focus 3000 ms after a tap's focus ends, if the camera is
                // still open.
                autoFocusHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (RecordVideo.this.camera == null) return;
                        if (cameraParams.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                            cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                            RecordVideo.this.camera.setParameters(cameraParams);
                        } else if (cameraParams.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                            cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                            RecordVideo.this.camera.setParameters(cameraParams);
                        }
                    }
                }, 3000);
            }
        }
    };
    ImageButton snapshotButton;
    private Toast toast;
    private Camera.FaceDetectionListener faceListener = new Camera.FaceDetectionListener() {
        @Override
        public void onFaceDetection(Camera.Face[] faces, Camera camera) {
            // Hands each set of detected faces to the overlay view that onCreate lays over the
            // preview.
            faceOverlay.setFaces(faces);
        }
    };
    ImageButton camSwitchButton;

    /**
     * Returns the entry of choices matching w by h exactly; failing that, the entry whose height
     * is nearest h, ignoring width. With heights 480, 720 and 1080 and a target of 1280x800 there
     * is no exact match, and 720 wins with a distance of 80 against 280 and 320. Returns null when
     * choices is null.
     */
    private android.hardware.Camera.Size chooseVideoSize(List<android.hardware.Camera.Size> choices, int w, int h) {
        Camera.Size r = null;
        double targetRatio = (double) w / h;
        if (choices != null) {
            // Attempt to find a size with an exact match to the target dimensions
            if (r == null) {
                for (Camera.Size size : choices) {

                    if ((size.width == w) && size.height == h) {
                        r = size;
                    }
                }
            } else {
            }
            // Otherwise pick the size with the closest height
            if (r == null) {
                double minDif = Double.MAX_VALUE;
                for (Camera.Size size : choices) {

                    // Strict less-than keeps the earliest entry when two heights are equally near.
                    if (Math.abs(size.height - h) < minDif) {
                        r = size;
                        minDif = Math.abs(size.height - h);

                    }
                }
            } else {
            }
        }
        return r;
    }


    /**
     * Turns pinch gestures into camera zoom steps between 0 and the camera's maximum zoom.
     */
    public class ZoomGestureListener extends
            ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scaleFactor = detector.getScaleFactor();
            if (scaling == false) {
                if (cameraParams.isZoomSupported()) {
                    int maxZoom = cameraParams.getMaxZoom();
                    if (scaleFactor >= 1) {
                        // Each 0.1 of scale change moves zoom by maxZoom / 10 in integer division;
                        // with maxZoom 30, a scale factor of 1.1 adds 0.1 * 10 * 3 = 3 steps. For
                        // maxZoom below 10 the quotient is 0, and the pinch leaves zoomFactor as
                        // it is.
                        zoomFactor += (scaleFactor - 1) * 10 * (maxZoom / 10);
                    } else {
                        zoomFactor -= (1 - scaleFactor) * 10 * (maxZoom / 10);
                    }

                    // Clamps to the range setZoom accepts, 0 to maxZoom.
                    if (zoomFactor < 0) {
                        zoomFactor = 0;
                    } else if (zoomFactor > maxZoom) {
                        zoomFactor = maxZoom;
                    }
                    zoomLevel = (int) (zoomFactor);
                    if (smoothZoomEnabled) {
                        camera.startSmoothZoom(zoomLevel);
                    } else {
                        cameraParams.setZoom(zoomLevel);
                        camera.setParameters(cameraParams);
                    }

                    Log.d("Scale", "Current:" + scaleFactor + " Zoom: " + zoomFactor + " int:" + zoomLevel);
                }
            }
            // Arms the next onScale of this gesture; onScaleBegin and onScaleEnd set scaling back
            // to true.
            scaling = false;
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            scaling = true;
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            scaling = true;
        }
    }


    // Wear communication
    private void sendWearMessage(final String action, final String data) {
        // Sends action as the message path and data as bytes to each connected node, off the UI
        // thread because both calls block with await.
        new Thread(new Runnable() {
            public void run() {
                NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(apiClient).await();

                for (Node node : nodes.getNodes()) {

                    MessageApi.SendMessageResult result = Wearable.MessageApi.sendMessage(apiClient, node.getId(), action, data.getBytes()).await();
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });

            }
        }).start();

    }

    //save snapshots as jpeg files from video
    private void saveSnapshots() {
        try {
            int appendVal = 0;
            // Snapshot offsets are in milliseconds but getFrameAtTime takes microseconds, hence
            // the factor 1000; OPTION_CLOSEST asks for the frame nearest that time rather than the
            // nearest key frame.
            for (Long sTime : snapshotTimes) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(videoPath);
                Bitmap bitmap = retriever.getFrameAtTime(sTime * 1000, MediaMetadataRetriever.OPTION_CLOSEST);
                retriever.release();
                // Names come from the video name with .jpg and a two-digit counter. The counter
                // keeps counting across snapshots and skips names that exist, so a.mp4 gives
                // a_00.jpg, then a_01.jpg and so on.
                String saveLocation = videoPath.replace(".mp4", ".jpg");
                File f = null;
                do {
                    String saveLocation2 = saveLocation.substring(0, saveLocation.lastIndexOf(".")) + ".jpg";
                    if (appendVal != -1) {
                        saveLocation2 = saveLocation2.replace(".jpg", "_" + String.format("%02d", appendVal) + ".jpg");
                    }
                    appendVal++;
                    f = new File(saveLocation2);
                } while (f.exists());

                // Quality 90 JPEG; closing in finally flushes and closes the buffered stream even
                // if compress throws.
                FileOutputStream fos = new FileOutputStream(f);
                BufferedOutputStream os = new BufferedOutputStream(fos);
                try {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
                } finally {
                    os.close();
                }
                bitmap.recycle();

            }

        } catch (Exception ex) {
            // Any failure, including a frame that cannot be read, stops the remaining snapshots
            // and shows one error toast.
            Log.v("EXCEPTION", ex.getMessage());
            toast.setText("Error while saving snapshots");
            toast.show();
        }

    }

    //records the time of a snapshot; the frames are saved when recording stops
    private void takeSnapshot() {

        // Only counts while a recording is running; the offset is measured from the moment start()
        // returned in startRecording.
        if (mediaRecorder != null && recording) {
            lastSnapshotTime = System.currentTimeMillis();
            snapshotTimes.add(lastSnapshotTime - recordStartTime);
            toast.setText(getString(R.string.snapshot) + ":" + snapshotTimes.size());
            toast.show();
        }

    }

    /**
     * Does nothing when the gps_on preference is false (default true). Updates come from the
     * network provider, hinted at no more than every 100 ms and only after 10 m of movement; any
     * failure is only logged.
     */
    public void startLocationUpdates() {
        if (prefs.getBoolean("gps_on", true)) {
            try {
                locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
                locationListener = new GpsLocationListener();
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 100, 10, locationListener);
            } catch (Exception ex) {
                Log.d("CamPhotoGPS", ex.getMessage());
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Called once the wearable client connects: announces this screen to the watch on
     * /start_CosmosSync and starts listening for watch messages.
     */
    @Override
    public void onConnected(Bundle bundle) {
        sendWearMessage("/start_CosmosSync", "");
        Wearable.MessageApi.addListener(apiClient, this);
    }

    @Override
    public void onMessageReceived(final MessageEvent messageEvent) {
        // Messages arrive off the UI thread, and every action here touches views or the camera, so
        // the handling is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // /message carries commands: CHANGE_LED toggles the torch, RECORD_VIDEO starts or
                // stops recording, and CHANGE_CAM clicks the switch button only when more than one
                // camera exists.
                if (messageEvent.getPath().equalsIgnoreCase("/message")) {
                    String received_message = new String(messageEvent.getData());
                    if (received_message.equals("CHANGE_LED")) {
                        toggleFlash();
                    } else if (received_message.equals("RECORD_VIDEO")) {
                        toggleRecording();
                    } else if (received_message.equals("CHANGE_CAM")) {
                        if (Camera.getNumberOfCameras() != 1)
                            camSwitchButton.performClick();
                    }
                } else if (messageEvent.getPath().equalsIgnoreCase("/start_CosmosSync")) {
                    String s = new String(messageEvent.getData());
                    // UPLOAD_ALL opens TransfertWebDAV with the extra auto set, as a new task.
                    if (s.equalsIgnoreCase("UPLOAD_ALL")) {
                        Intent i = new Intent(RecordVideo.this, TransfertWebDAV.class);
                        i.putExtra("auto", "auto");
                        i.addFlags((Intent.FLAG_ACTIVITY_NEW_TASK));

                        startActivity(i);
                    }
                }
            }
        });
    }

    //starts the actual video recording
    protected void startRecording(String PATH) throws IOException {
        // A second call while a recorder exists does nothing.
        if (mediaRecorder == null) {
            mediaRecorder = new MediaRecorder();
            // The camera must be unlocked before MediaRecorder may take it over through setCamera.
            camera.unlock();

            mediaRecorder.setCamera(camera);
            mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());

            // Step 2: Set sources
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            if (!prefs.getBoolean("disableAudioInVideo", false)) {
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            }

            // MediaRecorder accepts these calls only in this order: sources, then output format,
            // then size, rate, encoders and output file, then prepare and start; reordering throws
            // IllegalStateException.
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setVideoFrameRate(30);
            mediaRecorder.setVideoSize(videoWidth, videoHeight);
            // On one device model the back camera gets a 180 degree hint, matching the 180 degree
            // preview rotation that changeCam sets for it.
            if (Build.MODEL.equalsIgnoreCase("nexus 5x") && cameraId == 0) {
                mediaRecorder.setOrientationHint(180);
            }
            mediaRecorder.setVideoEncodingBitRate(bitRate);

            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            // Checks the same preference as the audio source above, so audio is either fully set
            // up (44.1 kHz, 128 kbit/s AAC) or left out.
            if (!prefs.getBoolean("disableAudioInVideo", false)) {
                mediaRecorder.setAudioSamplingRate(44100);
                mediaRecorder.setAudioEncodingBitRate(128000);
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            }
            // Tags the file with the latest fix from GpsLocationListener, or 0, 0 when none has
            // arrived.
            mediaRecorder.setLocation((float) lastLocation.getLatitude(), (float) lastLocation.getLongitude());

            mediaRecorder.setOutputFile(PATH);
            // Step 6: Prepare configured MediaRecorder
            mediaRecorder.prepare();
            mediaRecorder.start();
            // Fresh snapshot list and time base for this recording, set only after start() has
            // succeeded.
            snapshotTimes = new ArrayList<Long>();
            recordStartTime = System.currentTimeMillis();
            snapshotButton.requestFocus();
        }
    }

    /**
     * Vibrates on a background thread if the vibration preference is on (default true). Callers
     * run it after toggleRecording has changed recording, so a start gives two 300 ms pulses 200
     * ms apart and a stop gives one 1000 ms pulse.
     */
    public void vibrateFeedback() {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                prefs = PreferenceManager.getDefaultSharedPreferences(RecordVideo.this);
                if (prefs.getBoolean("vibration", true)) {
                    Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    long[] patternStart = {0, 300, 200, 300};
                    long[] patternStop = {0, 1000};

                    // The '-1' here means to vibrate once, as '-1' is out of bounds in the pattern array
                    if (recording) {
                        v.vibrate(patternStart, -1);
                    } else {
                        v.vibrate(patternStop, -1);
                    }
                }
            }
        });
        thread.start();
    }

    //stops the video recording
    protected void stopRecording() {
        // Does nothing when no recorder exists, which lets onPause, onStop, deleteVideo, replay
        // and the timer thread call it without checking.
        if (mediaRecorder != null) {
            if (wakeLock.isHeld()) {
            }
            // stop() finalizes the MP4; the snapshot frames below can only be read from the
            // finished file.
            mediaRecorder.stop();
            mediaRecorder.release();

            mediaRecorder = null;
            recording = false;
            recordButton.requestFocus();
            playButton.setImageResource(R.drawable.play_vid);
            // Shows the text after the last space of the path, which for names from
            // buildOutputPath is the video_ part of the file name.
            String[] parts = videoPath.split(" ");
            toast.setText(getString(R.string.file_saved) + parts[parts.length - 1]);
            toast.show();

            // Runs on the calling thread and decodes each frame synchronously, so a long snapshot
            // list delays the return.
            saveSnapshots();

        }
    }

    /**
     * Stops any recording, closes the current camera and opens the other id; the face overlay is
     * mirrored for camera 1.
     */
    public void changeCam(View view) {
        //Stops any recording in progress
        if (recording) {
            stopRecording();
        }

        if (cameraId == 0) {
            cameraId = 1;
            faceOverlay.setMirror(true);
        } else {
            cameraId = 0;
            faceOverlay.setMirror(false);
        }

        // Face detection and preview are stopped and the camera released before Camera.open is
        // called on the other id.
        if (camera != null) {
            try {
                camera.stopFaceDetection();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            camera.stopPreview();
            camera.release();
            camera = null;
            // Hiding the SurfaceView and showing it again at the end rebuilds its surface, and
            // surfaceCreated then attaches the new camera to the preview and restarts face
            // detection.
            cameraSurface.setVisibility(SurfaceView.INVISIBLE);
        }
        try {
            if (camera == null) {
                camera = Camera.open(cameraId);
            }
        } catch (Exception ex) {
            Log.d("Recordvideo", "onCreate7: " + ex.getMessage());
            Toast.makeText(RecordVideo.this, getString(R.string.photo_cam_error), Toast.LENGTH_SHORT).show();
            finish();
        }

        if (camera != null) {
            try {
                // On one device model the back camera's preview and saved image rotation are
                // turned 180 degrees, and the overlay is mirrored to match.
                if (Build.MODEL.equalsIgnoreCase("nexus 5x") && cameraId == 0) {
                    camera.setDisplayOrientation(180);
                    cameraParams = camera.getParameters();
                    cameraParams.setRotation(180);
                    camera.setParameters(cameraParams);
                    faceOverlay.setMirror(true);
                }
                camera.startPreview();
                // Parameters are re-read for the new camera, since sizes, zoom, focus and flash
                // modes differ between cameras, and the recording size is chosen again for the
                // same target.
                cameraParams = camera.getParameters();

                Camera.Size videoSize = chooseVideoSize(cameraParams.getSupportedVideoSizes(), targetWidth, targetHeight);
                videoWidth = videoSize.width;
                videoHeight = videoSize.height;
                Log.d("Resolution", videoWidth + ":" + videoHeight);
            } catch (Exception ex) {
                ex.printStackTrace();
                Toast.makeText(RecordVideo.this, getString(R.string.photo_preview_error), Toast.LENGTH_SHORT).show();
                finish();
            }
        }
        cameraSurface.setVisibility(SurfaceView.VISIBLE);
    }

    /**
     * Builds the user folder path followed by "<folder tag> video_<yyyy-MM-dd_HH.mm.ss>.mp4"; the
     * space between tag and video_ is what stopRecording splits on for its toast.
     */
    public String buildOutputPath() {
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss");
        String moduleTag = StoragePaths.buildFolderTag(this);
        String videoFilename = moduleTag + " video_" + dateFormat.format(new Date()) + ".mp4";
        return StoragePaths.getUserFolderPath(this) + videoFilename;
    }

    public void deleteVideo(View view) {
        // Nothing is deleted when no recording exists or the disableDelete preference is set.
        boolean noDelete = prefs.getBoolean("disableDelete", false);
        if (videoPath == null || noDelete) {
            toast.setText(R.string.video_nothingdelete);
            toast.show();
        } else {
            // Stops first so the file is closed before the dialog offers to delete it.
            stopRecording();
            AlertDialog.Builder builder = new AlertDialog.Builder(RecordVideo.this);
            builder.setTitle(R.string.deleting);
            builder.setMessage(R.string.video_deletefilequestion);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Deletes the last recording only, and its snapshot JPEGs stay. videoPath is
                    // cleared so that replay and a second delete find nothing.
                    File tempVideo = new File(videoPath);
                    tempVideo.delete();
                    toast.setText(R.string.video_filedeleted);
                    toast.show();
                    videoPath = null;
                }
            });
            builder.setNegativeButton(R.string.no, null);
            builder.show();
        }
    }

    /**
     * Starts or stops recording; both branches are skipped while inputEnabled is false, so a
     * trigger within 1500 ms of the previous one is dropped.
     */
    public void toggleRecording() {
        if (recording && inputEnabled) {
            lockInputBriefly();
            stopRecording();
        } else if (!recording && inputEnabled) {
            lockInputBriefly();
            // The wake lock is not reference counted, so acquiring it again while onResume's
            // acquire still holds it only keeps it held.
            wakeLock.acquire();
            // recording is set before startRecording so the timer thread below starts ticking; on
            // failure it is reset and that thread exits at once.
            this.recording = true;
            playButton.setImageResource(R.drawable.stop_vid);
            elapsedMs = 0;
            // Ten minutes, 10 * 60 * 1000 = 600000 ms.
            maxDurationMs = 10 * 60 * 1000;
            try {
                // A new file name for each recording; replay, deleteVideo and saveSnapshots use
                // videoPath afterwards.
                videoPath = buildOutputPath();
                startRecording(videoPath);
            } catch (Exception ex) {
                Log.i(null, "Problem Start" + ex.getMessage());
                mediaRecorder.release();
                mediaRecorder = null;
                recording = false;
                videoPath = null;
                Toast.makeText(this, R.string.video_errorcapture, Toast.LENGTH_LONG).show();

            }
            // One timer thread for each start.
            Thread thread = new Thread(new Runnable() {

                public void run() {

                    // Ticks every 500 ms while recording is true and elapsedMs is at most 600000,
                    // so a full-length recording ends after the tick that takes elapsedMs to
                    // 600500.
                    while (recording == true && elapsedMs <= (maxDurationMs)) {

                        try {
                            Thread.sleep(500);
                            elapsedMs = elapsedMs + 500;
                            Message msg = timerHandler.obtainMessage(201);
                            timerHandler.sendMessage(msg);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    }
                    Message msg = timerHandler.obtainMessage(202);
                    timerHandler.sendMessage(msg);
                    // Stops on the UI thread, since stopping touches views and the toast. After a
                    // manual stop, mediaRecorder is already null, so this does nothing.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            stopRecording();
                        }
                    });
                }

            });
            thread.start();


        }
    }

    /**
     * Switches between torch and off, or auto where off is not listed, but only on cameras that
     * list torch. getSupportedFlashModes returns null on cameras without flash, and the empty
     * catch turns that into a no-op.
     */
    public void toggleFlash() {
        try {
            if (cameraParams.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                if (torchOn) {
                    if (cameraParams.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_OFF)) {
                        cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    } else {
                        cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                    }
                    torchOn = false;
                    flashButton.setImageResource(R.drawable.light_off);

                    //Watch
                    sendWearMessage("/message", "LED_OFF");
                } else {
                    cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    torchOn = true;
                    flashButton.setImageResource(R.drawable.light_on);

                    //Watch
                    sendWearMessage("/message", "LED_ON");
                }
                // The change reaches the camera only here, after the flag, the button image and
                // the watch message have been updated.
                camera.setParameters(cameraParams);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Blocks recording toggles for 1500 ms, using a thread that sleeps and then re-enables input.
     */
    void lockInputBriefly() {
        inputEnabled = false;
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(1500);

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                inputEnabled = true;
            }
        });
        thread.start();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Connects to the wearable API asynchronously; onConnected runs once the connection is
        // ready.
        apiClient = new GoogleApiClient.Builder(this).addApi(Wearable.API).addConnectionCallbacks(this).build();
        apiClient.connect();
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        // requestWindowFeature only takes effect when called before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_recordvideo);
        // The face overlay is added on top of the layout and fills the screen, so it draws over
        // the camera preview.
        faceOverlay = new FaceOverlayView(RecordVideo.this);
        addContentView(faceOverlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        recordButton = (ImageButton) findViewById(R.id.RecButtonVideo);
        playButton = (ImageButton) findViewById(R.id.PlayButtonVideo);
        timeText = (TextView) findViewById(R.id.StatusTimeViewVideo);
        flashButton = (ImageButton) findViewById(R.id.ledButtonVideo);
        flashIndicator = (ImageView) findViewById(R.id.videoFlashTop);
        snapshotButton = (ImageButton) findViewById(R.id.videoSnapshot);
        camSwitchButton = (ImageButton) findViewById(R.id.btnCamSwitch);
        // One shared toast is reused through setText, so a new message replaces the one on screen
        // instead of queuing behind it.
        toast = Toast.makeText(RecordVideo.this, "", Toast.LENGTH_SHORT);
        try {
            if (camera == null)
                camera = Camera.open(cameraId);
        } catch (Exception ex) {
            Log.d("Recordvideo", "onCreate1: " + ex.getMessage());
            Toast.makeText(RecordVideo.this, getString(R.string.photo_cam_error), Toast.LENGTH_SHORT).show();
            finish();
        }

        try {
            cameraParams = camera.getParameters();
        } catch (Exception ex) {
            Log.d("Recordvideo", "onCreate2: " + ex.getMessage());
            Toast.makeText(RecordVideo.this, getString(R.string.photo_cam_error), Toast.LENGTH_SHORT).show();
            finish();
        }

        // With a single camera the switch button is hidden; otherwise the separate flash indicator
        // is hidden.
        if (Camera.getNumberOfCameras() == 1) {
            camSwitchButton.setVisibility(ImageButton.GONE);
        } else {
            flashIndicator.setVisibility(ImageView.GONE);
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // video_res is an index into sizes stored in the preferencename file; with index 2 the
        // target is read from VideoResolution_w_2 and VideoResolution_h_2, and both are 0 when
        // absent.
        int resolution = Integer.parseInt(prefs.getString("video_res", "0"));
        bitRate = Integer.parseInt(prefs.getString("video_bitrate", "3000000"));

        final PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // Keeps the screen on and bright while this screen is in use.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "CS_VIDEO");
        // Not reference counted: onCreate, onResume and each recording acquire it, one release frees it.
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();
        SharedPreferences settings = getSharedPreferences("preferencename", MODE_PRIVATE);
        targetWidth = (int) (settings.getLong("VideoResolution_w_" + resolution, 0));
        targetHeight = (int) (settings.getLong("VideoResolution_h_" + resolution, 0));
        try {
            // With a 0 by 0 target there is no exact match, and the nearest height to 0 is the
            // smallest supported height. The 640x480 fallback below is set after this call, so it
            // only affects the size chosen again in changeCam.
            Camera.Size videoSize = chooseVideoSize(cameraParams.getSupportedVideoSizes(), targetWidth, targetHeight);
            videoWidth = videoSize.width;
            videoHeight = videoSize.height;
            Log.d("Resolution", videoWidth + ":" + videoHeight);
            if (targetWidth == 0 && targetHeight == 0) {
                targetWidth = 640;
                targetHeight = 480;
            }
        } catch (Exception ex) {
            Log.d("Recordvideo", "onCreate3: " + ex.getMessage());
            Toast.makeText(RecordVideo.this, getString(R.string.photo_cam_error), Toast.LENGTH_SHORT).show();
            finish();
        }
        try {
            // Hides the torch button and indicator when torch is not listed or the flash mode list
            // is null.
            if (!(cameraParams.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH))) {
                flashButton.setVisibility(ImageButton.GONE);
                ImageView flashIndicator = (ImageView) findViewById(R.id.videoFlashTop);
                flashIndicator.setVisibility(ImageView.GONE);
            }
        } catch (Exception ex) {
            flashButton.setVisibility(ImageButton.GONE);
            ImageView flashIndicator = (ImageView) findViewById(R.id.videoFlashTop);
            flashIndicator.setVisibility(ImageView.GONE);
        }
        cameraSurface = (SurfaceView) findViewById(R.id.surface_camera);
        surfaceHolder = cameraSurface.getHolder();
        surfaceHolder.addCallback(this);
        // Push-buffer type is the setting a camera preview needs on old platform versions; newer
        // versions ignore it.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // Pinch events reach the detector only through ACTION_MOVE in the touch listener below.
        scaleDetector = new ScaleGestureDetector(this, new ZoomGestureListener());
        cameraSurface.setOnTouchListener(new View.OnTouchListener() {

            //Clicking will autofocus
            //Long clicking will start recording
            long downTime = 0, duration = 0;
            // Per-press state: when the first finger went down, whether this press already toggled
            // recording, and whether a second finger appeared.
            boolean longPressed = false, pinched = false;

            public boolean onTouch(final View v, MotionEvent event) {
                switch (event.getAction()) {
                    // A one-finger press longer than 1600 ms toggles recording. This is checked
                    // both while moving and on release, and longPressed keeps it to one toggle per
                    // press; a second finger (a pinch zoom) rules it out. A shorter press starts an
                    // autofocus.
                    case MotionEvent.ACTION_DOWN:
                        downTime = System.currentTimeMillis();
                        longPressed = false;
                        pinched = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        scaleDetector.onTouchEvent(event);
                        // Once more than one pointer is seen, the press can no longer become a
                        // long press.
                        pinched |= event.getPointerCount() > 1;
                        duration = System.currentTimeMillis() - downTime;
                        if (!longPressed && !pinched && duration > 1600) {
                            System.out.println("LOOONG CLICK!!");
                            longPressed = true;
                            toggleRecording();
                            vibrateFeedback();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        duration = System.currentTimeMillis() - downTime;
                        if (!longPressed && !pinched && duration > 1600) {
                            System.out.println("LOOONG CLICK!!");
                            longPressed = true;
                            toggleRecording();
                            vibrateFeedback();
                        }
                        // A short press switches to auto focus mode and focuses once;
                        // autoFocusCallback later restores a continuous mode, or keeps refocusing
                        // on manual-focus cameras.
                        if (!longPressed) {
                            try {
                                if (cameraParams.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                                    cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                                }
                                camera.setParameters(cameraParams);

                                // The focus handler and runnable are made once and shared with
                                // surfaceCreated and autoFocusCallback.
                                if (autoFocusHandler == null) {
                                    autoFocusHandler = new Handler();
                                    autoFocusRunnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            if (camera != null) {
                                                camera.autoFocus(autoFocusCallback);
                                            }
                                        }
                                    };
                                }
                                if (camera != null) {
                                    camera.autoFocus(autoFocusCallback);
                                }
                                // Resets the zoom gate so the next pinch starts fresh.
                                scaling = true;
                            } catch (Exception ex) {
                            }
                        }
                        break;
                }
                // Consuming every event keeps MOVE and UP events coming to this listener.
                return true;
            }
        });

        final TextView foldertext = (TextView) findViewById(R.id.show_folderVideo);
        // Refreshes the folder label every 2 seconds from a single background thread, posting the
        // text change to the UI thread; onPause and onStop shut the scheduler down.
        scheduler = new ScheduledThreadPoolExecutor(1);
        scheduler.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        foldertext.setText(StoragePaths.getFolderPath(RecordVideo.this));
                    }
                });
            }
        }, 0, 2, TimeUnit.SECONDS);

        try {
            // The click handler is attached only when torch is supported; a null flash mode list
            // falls into the empty catch.
            if (cameraParams.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                flashButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleFlash();
                    }
                });
            }
        } catch (Exception ex) {
        }

        snapshotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takeSnapshot();
            }
        });

        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleRecording();
            }
        });

        // Long press opens the folder picker, backed by ModuleDirectFolder, a semicolon-separated
        // list of folder names; returning true stops the press from also counting as a click.
        recordButton.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                SharedPreferences prfs = PreferenceManager.getDefaultSharedPreferences(RecordVideo.this);
                String d = prfs.getString("ModuleDirectFolder", "");
                final String[] dirs = d.split(";");
                AlertDialog.Builder builder = new AlertDialog.Builder(RecordVideo.this);
                builder.setTitle(R.string.fold_folder);
                final ArrayAdapter adapter = new ArrayAdapter(RecordVideo.this, android.R.layout.simple_list_item_1, dirs);
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // Add asks for a name, offering completions from the folder list saved for the
                // current pref_site, which defaults to "default".
                builder.setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        final AlertDialog.Builder alert2 = new AlertDialog.Builder(RecordVideo.this);

                        alert2.setTitle(R.string.fold_folder);
                        final AutoCompleteTextView input = new AutoCompleteTextView(RecordVideo.this);
                        SharedPreferences prfs = PreferenceManager.getDefaultSharedPreferences(RecordVideo.this);
                        String site = prfs.getString("pref_site", "default");
                        String listFolder = "folderList_" + site;
                        String[] folder = ManageFolder.loadFolderList(listFolder, RecordVideo.this);
                        ArrayAdapter<String> adapterFolder = new ArrayAdapter(getBaseContext(), android.R.layout.simple_dropdown_item_1line, folder);

                        input.setSingleLine(true);
                        input.setThreshold(1);
                        input.setAdapter(adapterFolder);
                        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
                        alert2.setView(input);

                        alert2.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The name is sanitized, and an empty result is not stored. The
                                // first name is stored alone and later ones after a semicolon, so
                                // adding b to a gives a;b.
                                String folder_name = StoragePaths.sanitizeFileName(input.getText().toString());
                                if (!folder_name.isEmpty()) {
                                    SharedPreferences prfs = PreferenceManager.getDefaultSharedPreferences(RecordVideo.this);
                                    if (prfs.getString("ModuleDirectFolder", "").equals("")) {
                                        prfs.edit().putString("ModuleDirectFolder", folder_name).commit();
                                    } else {
                                        prfs.edit().putString("ModuleDirectFolder", prfs.getString("ModuleDirectFolder", "") + ";" + folder_name).commit();
                                    }
                                }
                                // Reopens the picker so the updated list shows.
                                recordButton.performLongClick();
                            }
                        });

                        alert2.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Canceled.
                            }
                        });
                        alert2.show();
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        // Forces the soft keyboard up for the text field.
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    }
                });

                // Listening to Reset button
                builder.setNeutralButton(R.string.reset, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences prfs = PreferenceManager.getDefaultSharedPreferences(RecordVideo.this);
                        // Reset empties the list; current_folder is left as it was.
                        prfs.edit().putString("ModuleDirectFolder", "").commit();
                    }
                });

                // With an empty list the dialog shows only its buttons, since splitting an empty
                // string would give one empty entry.
                if (!d.equals("")) {
                    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String folder = (String) adapter.getItem(which);
                            // Choosing an entry stores it, sanitized, as current_folder and
                            // refreshes the label at once rather than waiting for the scheduler.
                            PreferenceManager.getDefaultSharedPreferences(RecordVideo.this).edit().putString("current_folder", StoragePaths.sanitizeFileName(folder)).commit();
                            foldertext.setText(StoragePaths.getFolderPath(RecordVideo.this));
                        }
                    });
                }
                final AlertDialog dialog = builder.create();

                // add a listener for long clicks
                if (!d.equals("")) {
                    // The dialog's list view is ready once the dialog is shown, so the long-click
                    // handler is attached in onShow.
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface arg0) {
                            dialog.getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                                @Override
                                public boolean onItemLongClick(AdapterView<?> parent, View v, final int position, long id) {
                                    SharedPreferences prfs = PreferenceManager.getDefaultSharedPreferences(RecordVideo.this);
                                    String folder = prfs.getString("ModuleDirectFolder", "");
                                    String[] dirs = folder.split(";");
                                    String sep = "";
                                    String newdirs = "";
                                    // Rebuilds the list without the entry at position, putting a
                                    // semicolon after each kept entry unless it is the last;
                                    // removing the last entry leaves a trailing semicolon, which
                                    // is cut below. For a;b;c, removing position 2 gives a;b; and
                                    // then a;b, and removing position 0 gives b;c.
                                    for (int i = 0; i < dirs.length; i++) {
                                        if (i != position) {
                                            newdirs += sep + dirs[i];
                                            if (dirs.length - 1 != i) {
                                                newdirs += ";";
                                            }
                                        }
                                    }
                                    try {
                                        if (newdirs.endsWith(";")) {
                                            newdirs = newdirs.substring(0, newdirs.length() - 1);
                                        }
                                    } catch (Exception ex) {
                                    }
                                    prfs.edit().putString("ModuleDirectFolder", newdirs).commit();
                                    Log.d("Long Click!", "List Item #" + position + "was long clicked");
                                    dialog.dismiss();
                                    // Closes and reopens the picker so it lists the shortened
                                    // folder list.
                                    recordButton.performLongClick();
                                    return true;
                                }
                            });

                        }
                    });
                }

                dialog.show();

                return true;
            }
        });


        // Initial focus follows the same rule as the timer handler: record button when idle,
        // snapshot button while recording.
        if (!recording) {
            recordButton.requestFocus();
        } else {
            snapshotButton.requestFocus();
        }

        //Triggered by watch button?
        if (getIntent().getBooleanExtra("FromWear", false)) {
            // Started from the watch: clicks the camera-switch button when more than one camera
            // exists.
            if (Camera.getNumberOfCameras() != 1) {
                camSwitchButton.performClick();
            }
        }
    }

    /**
     * Disconnects the wearable client and releases the wake lock if it is still held.
     */
    public void onDestroy() {
        super.onDestroy();
        apiClient.disconnect();
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }

    }

    /**
     * Volume up, the camera key and key code 275 take a snapshot while recording and otherwise
     * start one; volume down toggles recording; back finishes. Returning true for these keys keeps
     * the system from also acting on them, such as changing the volume.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        Log.d("key press", String.valueOf(event.getKeyCode()));
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_CAMERA:
            case 275:
                // keyHeld lets only the first key-down of a press act; auto-repeat events are
                // ignored until onKeyUp.
                if (!keyHeld) {
                    if (recording) {
                        takeSnapshot();
                    } else {
                        toggleRecording();
                    }
                    keyHeld = true;
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (!keyHeld)
                    toggleRecording();
                keyHeld = true;
                break;
            case KeyEvent.KEYCODE_BACK:
                finish();
                break;
            default: {
                result = super.onKeyDown(keyCode, event);
                break;
            }
        }

        return result;
    }

    /**
     * Clears keyHeld for every key that sets it, and for the focus key as well.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_CAMERA:
            case 275:
                keyHeld = false;
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_FOCUS:
                keyHeld = false;
                break;
            default: {
                result = super.onKeyUp(keyCode, event);
                break;
            }
        }
        return result;
    }


    // Pause
    @Override
    public void onPause() {
        // Stops and finalizes any recording, releases the wake lock and the camera so other apps
        // can open it, and stops the folder-label scheduler.
        super.onPause();
        stopRecording();
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
            cameraSurface.setVisibility(SurfaceView.INVISIBLE);
        }

        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler = null;
        }
    }

    // Resume
    @Override
    public void onResume() {
        // Reopens the camera with the last cameraId and restarts location updates, preview and the
        // wake lock; if the camera cannot be opened, the activity finishes and nothing after that
        // runs.
        super.onResume();
        cameraSurface.setVisibility(SurfaceView.VISIBLE);
        try {
            if (camera == null) {
                camera = Camera.open(cameraId);
            }
        } catch (Exception ex) {
            Log.d("Recordvideo", "onCreate6: " + ex.getMessage());
            Toast.makeText(RecordVideo.this, getString(R.string.photo_cam_error), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        startLocationUpdates();
        camera.startPreview();
        wakeLock.acquire();

    }


    // Stop
    @Override
    public void onStop() {
        // Same cleanup as onPause, plus removing location updates. Each step checks for null or
        // for a held lock first, so running after onPause finds nothing left to do.
        super.onStop();
        stopRecording();
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
            cameraSurface.setVisibility(SurfaceView.INVISIBLE);
        }
        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler = null;
        }
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
        System.gc();
    }

    // Replay the video

    public void replay(View view) {
        //Stops any recording in progress
        if (recording) {
            // While recording, the play button only stops the recording; otherwise it plays the
            // last recording.
            stopRecording();
        } else {
            //Plays the video that was just taken
            if (videoPath != null) {
                stopRecording();
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
                // extVideoPlayer hands the file to any external player through ACTION_VIEW;
                // otherwise the in-app videoPlayer starts with the path as its Path extra.
                if (prefs.getBoolean("extVideoPlayer", false)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // A file:// URI may not leave the app from API 24; the app's FileProvider
                    // (as the image pager uses) hands the file on with a read grant.
                    intent.setDataAndType(androidx.core.content.FileProvider.getUriForFile(this,
                            getPackageName() + ".cosmossync.provider", new File(videoPath)), "video/mp4");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getBaseContext(), videoPlayer.class);
                    intent.putExtra("Path", videoPath);
                    startActivity(intent);
                }
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Nothing to do here
    }

    /**
     * Opens the camera if needed or reconnects one already held, attaches it to the new surface,
     * starts face detection where supported and picks a focus mode.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The Surface has been created, acquire the camera and tell it where
        // to draw.
        try {
            if (camera == null)
                camera = Camera.open(cameraId);
            else {
                camera.reconnect();
            }
        } catch (Exception ex) {
            Log.d("Recordvideo", "onCreate4: " + ex.getMessage());
            Toast.makeText(RecordVideo.this, getString(R.string.photo_cam_error), Toast.LENGTH_SHORT).show();
            finish();
        }
        try {
            if (holder != null) {
                surfaceHolder = holder;
                camera.setPreviewDisplay(surfaceHolder);
                // Face detection starts only when the camera reports it can detect at least one
                // face.
                if (camera.getParameters().getMaxNumDetectedFaces() > 0) {
                    camera.setFaceDetectionListener(faceListener);
                    camera.startFaceDetection();
                }
            }
        } catch (Exception ex) {

            // If the preview cannot be attached, the camera is released and the activity closes.
            if (camera != null)
                camera.release();
            camera = null;
            Log.d("Recordvideo", "onCreate5: " + ex.getMessage());
            Toast.makeText(RecordVideo.this, getString(R.string.photo_cam_error), Toast.LENGTH_SHORT).show();
            finish();
        }
        try {
            // Prefers continuous video focus, then continuous picture focus. With neither, auto
            // focus is set, and manualFocus makes each tap start a repeating 3000 ms autofocus
            // cycle.
            if (cameraParams.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                camera.setParameters(cameraParams);
            } else if (cameraParams.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(cameraParams);
            } else {
                if (cameraParams.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                }
                camera.setParameters(cameraParams);
                manualFocus = true;
                if (autoFocusHandler == null) {
                    autoFocusHandler = new Handler();
                    autoFocusRunnable = new Runnable() {
                        @Override
                        public void run() {
                            if (camera != null) {
                                camera.autoFocus(autoFocusCallback);
                            }
                        }
                    };
                }
            }
        } catch (Exception ex) {
        }
    }


    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Surface will be destroyed when we return, so stop the preview
        // and release the camera.
        if (camera != null) {
            // Stops the preview and releases the camera when the surface goes away, as when
            // changeCam hides the view or the activity leaves the screen.
            camera.stopPreview();
            camera.release();
        }
    }

    //Location listener
    private class GpsLocationListener implements LocationListener {
        /**
         * Keeps the latest non-null fix for startRecording to stamp into the next file.
         */
        public void onLocationChanged(Location loc) {
            if (loc != null) {
                Log.d("LOCATION CHANGED", "" + loc.getLatitude());
                Log.d("LOCATION CHANGED", "" + loc.getLongitude());
                lastLocation = loc;
            }
        }

        /**
         * A disabled or enabled provider and any status change all show the same GPS message.
         */
        public void onProviderDisabled(String provider) {
            Toast.makeText(RecordVideo.this, R.string.gps_error, Toast.LENGTH_LONG).show();
        }

        public void onProviderEnabled(String provider) {
            Toast.makeText(RecordVideo.this, R.string.gps_error, Toast.LENGTH_LONG).show();
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
            Toast.makeText(RecordVideo.this, R.string.gps_error, Toast.LENGTH_LONG).show();
        }
    }

}
