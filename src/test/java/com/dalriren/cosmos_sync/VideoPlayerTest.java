/*
 * Opens videoPlayer on an empty clip in the user folder and fires the VideoView callbacks by hand
 * through Robolectric's shadows. It checks that the path reaches the view and that playback starts
 * once prepared. It then takes a snapshot from a frame registered with the shadow metadata
 * retriever, and recreates the activity to check that the position comes back paused.
 */
package com.dalriren.cosmos_sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.VideoView;

import com.dalriren.cosmos_sync.util.StoragePaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(CosmosTestRunner.class)
public class VideoPlayerTest {

    @Test
    public void playsThePathSavesASnapshotAndKeepsThePositionAcrossRotation() throws Exception {
        String path = StoragePaths.getUserFolderPath(RuntimeEnvironment.getApplication())
                + "default default default video_2024-05-06_07.08.09.mp4";
        // Only an empty file is created; its content is never decoded, because the shadows supply
        // the prepare callback and the frame.
        new FileOutputStream(path).close();
        Intent open = new Intent(RuntimeEnvironment.getApplication(), videoPlayer.class).putExtra("Path", path);
        ActivityController<videoPlayer> screen = Robolectric.buildActivity(videoPlayer.class, open).setup();
        VideoView video = screen.get().findViewById(R.id.video_view);
        assertEquals(path, shadowOf(video).getVideoPath());
        // The shadow keeps the activity's listener, so preparation is simulated by calling it
        // directly with no player.
        shadowOf(video).getOnPreparedListener().onPrepared(null); // the clip is ready
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());

        video.seekTo(2000);
        // The frame time is in microseconds: 2000 ms × 1000 = 2,000,000, matching the seek
        // position, so the snapshot finds this frame.
        ShadowMediaMetadataRetriever.addFrame(path, 2000 * 1000L, Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888));
        screen.get().findViewById(R.id.videoPlayerSnapshot).performClick();
        // The snapshot is written beside the clip, named with ".mp4" replaced by "_00.jpg".
        assertTrue(new File(path.replace(".mp4", "_00.jpg")).length() > 0);
        // The toast adds the number of snapshots taken, here 1.
        assertEquals(screen.get().getString(R.string.snapshot) + ":1", ShadowToast.getTextOfLatestToast());

        // Recreation builds a new VideoView, which must be prepared again before the saved
        // position is applied.
        screen.recreate();
        VideoView turned = screen.get().findViewById(R.id.video_view);
        shadowOf(turned).getOnPreparedListener().onPrepared(null);
        assertEquals(2000, turned.getCurrentPosition());
        assertEquals(ShadowVideoView.PAUSE, shadowOf(turned).getCurrentVideoState());
    }
}
