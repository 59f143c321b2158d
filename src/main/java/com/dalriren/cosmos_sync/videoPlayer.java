/*
 * Plays a video file full screen in landscape; the path comes from the "Path" intent extra. A
 * button saves the frame at the current position as a JPEG next to the video. A non-cancelable
 * progress dialog covers the screen from onCreate until the VideoView reports it is prepared. That
 * callback seeks to resumePosition, starting playback from zero or staying paused when a position
 * was restored. The instance-state methods carry the position across recreation under
 * "videoPlayerPosition".
 */
package com.dalriren.cosmos_sync;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class videoPlayer extends Activity {
    private ProgressDialog progressDialog;

    // declare variable type VideoView
    private VideoView videoView;
    private MediaController mediaController;     
    /**
     * Position in milliseconds. Zero means a fresh start, and onPrepared uses it to choose between
     * start and pause.
     */
    private int resumePosition = 0;
    private Toast toast;
    /**
     * Counts snapshots saved by this instance only. It is not put in instance state, so it
     * restarts at zero after recreation.
     */
    private int snapshotCount = 0;
    private String videoPath;
     
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or Android rejects the request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.video_player);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        
        // intialize & set media controller, this is important to start & stop 
        // video, etc
        if (mediaController == null) {
            mediaController = new MediaController(this);
        }       

        // initialize a videoview variable and allocate the resources   
        // into the videoview variable from the GUI
        videoView = (VideoView) findViewById(R.id.video_view);
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.show();
         
        Bundle bundle = getIntent().getExtras();
        // The caller must supply the "Path" extra; without any extras getExtras returns null and
        // this line throws.
        videoPath=bundle.getString("Path");
        
        // set the path of the video to be played
        try {
            videoView.setMediaController(mediaController);
            videoView.setVideoPath(videoPath);
        } catch (Exception e) {
            Log.e("Error", e.getMessage());
            e.printStackTrace();
        }
        
        // One Toast is reused, so each click updates the same message with the running count.
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         
        // bind button to take a snapshot
        final ImageButton snapshotButton = (ImageButton) findViewById(R.id.videoPlayerSnapshot);
        snapshotButton.setOnClickListener(new View.OnClickListener() {
             
            @Override
            public void onClick(View view) {
                int currMediaPlayTime = videoView.getCurrentPosition();
                 
                try {                   
                    MediaMetadataRetriever mediaRetriever = new MediaMetadataRetriever();
                    mediaRetriever.setDataSource(videoPath);
                    //extract the frame at the current position
                    Bitmap bmp = mediaRetriever.getFrameAtTime((long)currMediaPlayTime * 1000, MediaMetadataRetriever.OPTION_CLOSEST);
                    mediaRetriever.release();
                    String fullPath = videoPath.replace(".mp4", ".jpg");
                    int counter=0;
                    String snapshotPath="";
                    // find the first free numbered file name next to the video
                    do {
                    	// Example: "/v/clip.mp4" becomes "/v/clip.jpg" and then "/v/clip_00.jpg".
                    	// If that exists, the loop tries "/v/clip_01.jpg" and so on. A non-mp4
                    	// path such as "/v/clip.avi" is cut at its last dot to give
                    	// "/v/clip_00.jpg".
                    	snapshotPath=fullPath.substring(0,fullPath.lastIndexOf("."))+".jpg";
                        if(counter!=-1)
                        	snapshotPath=snapshotPath.replace(".jpg", "_"+String.format("%02d", counter)+".jpg");
                    	counter++;
                    } while (new File(snapshotPath).exists()== true);
                    
                    File imageFile = new File(snapshotPath);
                    OutputStream fOut = new BufferedOutputStream(new FileOutputStream(imageFile));
                     
                    try {
                        // JPEG at quality 90. The finally block closes the stream even if compress
                        // throws.
                        bmp.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
                    } finally {
                        fOut.close();
                    }
                    bmp.recycle();                  
                     
                    snapshotCount++;
                    toast.setText(getString(R.string.snapshot)+":"+snapshotCount);
                    toast.show();
                } catch(Exception e) {
                    Log.v("EXCEPTION", e.getMessage());
                    toast.setText("Error while saving snapshots");
                    toast.show();
                }
                 
            }
        });      


        videoView.requestFocus();

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                progressDialog.dismiss();
                // The seek happens before start, so a restored position is kept rather than
                // replaced by playback from zero.
                videoView.seekTo(resumePosition);
                if (resumePosition == 0) {
                    videoView.start();
                } else {
                    // if we come from a resumed activity, video playback will
                    // be paused
                    videoView.pause();
                }
            }
        });
    }

    
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        resumePosition = savedInstanceState.getInt("videoPlayerPosition");
        videoView.seekTo(resumePosition);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The position is saved before pausing, so the stored value is where playback stopped.
        outState.putInt("videoPlayerPosition", videoView.getCurrentPosition());
        videoView.pause(); 
    }
}
