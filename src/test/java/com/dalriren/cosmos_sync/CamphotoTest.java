/*
 * Robolectric tests of the Camphoto camera screen, run with native graphics so that real JPEGs are
 * decoded and their pixels checked. DeviceCamera replaces parts of Camera: takePicture returns the
 * JPEG built in setUp at once, and autoFocus only records the camera. Each test therefore calls
 * focus to answer the request and until to idle the main looper while worker threads save files.
 * Before each test, setUp declares a back and a front camera, their supported values, location
 * access and the first stored photo resolution; the test then starts the screen with start or
 * buildActivity.
 */
package com.dalriren.cosmos_sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.ListView;
import android.widget.TextView;

import com.dalriren.cosmos_sync.draw.DrawImage;
import com.dalriren.cosmos_sync.util.StoragePaths;

import org.apache.sanselan.Sanselan;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.constants.TiffConstants;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;

/**
 * Native graphics mode makes Bitmap, Canvas and BitmapFactory do real work, which the pixel checks
 * need; DeviceCamera replaces Camera in every test.
 */
@RunWith(CosmosTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CamphotoTest.DeviceCamera.class)
public class CamphotoTest {

    /** The device's part: takePicture delivers a real JPEG with EXIF; autofocus requests are kept to be answered. */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        /**
         * Static, so setUp sets all three fields again before every test.
         */
        static byte[] jpeg;
        /**
         * The last camera asked to autofocus, written where Camphoto calls autoFocus and polled
         * from the test thread by focus; volatile makes the write visible across threads.
         */
        static volatile Camera focusing;
        static boolean busy; // held by another app
        @RealObject Camera real;

        @Implementation
        protected static Camera open(int id) {
            // Thrown as Camera.open does when another app holds the camera;
            // cameraHeldByAnotherAppClosesTheScreen relies on it.
            if (busy) throw new RuntimeException("Fail to connect to camera service");
            return ShadowCamera.open(id);
        }

        @Override
        @Implementation
        protected void autoFocus(Camera.AutoFocusCallback callback) {
            // super keeps the callback for invokeAutoFocusCallback; nothing is answered until the
            // test calls focus.
            super.autoFocus(callback);
            focusing = real;
        }

        @Override
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpegCallback) {
            // Delivers at once on the calling thread and never calls the shutter or raw callbacks.
            jpegCallback.onPictureTaken(jpeg, real);
        }
    }

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void setUp() throws Exception {
        DeviceCamera.busy = false;
        // Back camera id 0 at orientation 90, front camera id 1 at 270.
        camera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        camera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        // Both cameras list two white balances, two scene modes and two preview fps ranges; a
        // later test expects the wider range, (7500, 30000), to be chosen.
        for (int id = 0; id < 2; id++) {
            set(id, "whitebalance-values", "auto,daylight", "scene-mode-values", "auto,barcode",
                    "preview-fps-range-values", "(15000,30000),(7500,30000)");
        }
        DeviceCamera.jpeg = jpeg(320, 240);
        DeviceCamera.focusing = null;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Resolution 0 is stored as 320 x 240, the size of the delivered JPEG.
        app.getSharedPreferences("preferencename", 0).edit()
                .putLong("PhotoResolution_w_0", 320).putLong("PhotoResolution_h_0", 240).commit();
    }

    @Test
    public void photoButtonSavesThePictureAndEachEnhanceVariantWithWatermarkAndGpsExif() throws Exception {
        // This pictEnhance value makes two extra files, _1 equalized and _2 sharpened, as asserted
        // below.
        prefs.edit().putString("pictEnhance", "12").putString("pict_qjpg", "95").putInt("watermarkOpacity", 100)
                .putInt("watermarkWidth", 40).putString("watermarkPosition", "tl").commit();
        // A codename holding "z" on a device that is no BlackBerry still focuses before the shot.
        ShadowBuild.setDevice("zerolte");
        Camphoto a = start();
        Bitmap mark = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        mark.eraseColor(Color.BLUE);
        // watermark.png in the hidden folder is 100 x 50 solid blue, so watermarked pixels are
        // plainly blue.
        try (FileOutputStream out = new FileOutputStream(StoragePaths.getHiddenFolderPath(a) + "watermark.png")) {
            mark.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The network fix is in place before the shot, so every saved file carries it in its GPS
        // EXIF.
        locate(48.8566, 2.3522);

        a.findViewById(R.id.but_photo).performClick();
        // The click only asks for focus; the picture is taken when focus answers it.
        assertNotNull(DeviceCamera.focusing);
        focus(true);
        until(() -> a.findViewById(R.id.imageView).getVisibility() == View.VISIBLE);

        // Once sorted, the original comes first: in base.jpg and base_1.jpg, '.' sorts before '_'.
        String[] names = pictures(a);
        assertEquals(Arrays.toString(names), 3, names.length);
        String base = names[0].substring(0, names[0].length() - 4);
        assertTrue(base, base.matches("default default default pict_\\d{4}-\\d\\d-\\d\\d_\\d\\d\\.\\d\\d\\.\\d\\d"));
        assertEquals(base + "_1.jpg", names[1]);
        assertEquals(base + "_2.jpg", names[2]);
        assertTrue(ShadowToast.showedToast(a.getString(R.string.pict_taken) + names[0]));
        Bitmap original = decode(a, names[0]);
        Bitmap equalized = decode(a, names[1]);
        Bitmap sharpened = decode(a, names[2]);
        // the watermark, 40 % of the width, opaque, top left
        int marked = original.getPixel(70, 40);
        assertTrue(Integer.toHexString(marked), Color.blue(marked) > 200 && Color.red(marked) < 60);
        assertTrue(Color.blue(equalized.getPixel(70, 40)) > 200);
        // (20, 200) lies in the dark half, clear of the mark, and keeps about 80, within 6 for
        // JPEG loss.
        assertEquals(80, Color.green(original.getPixel(20, 200)), 6);
        // equalized: the dark half is lifted to the middle of the range
        assertTrue(Color.green(equalized.getPixel(20, 200)) > 110);
        // blur variant: unsharp mask then tone curve, so the dark side darkens next to the edge
        int far = Color.green(sharpened.getPixel(20, 200));
        // 157 is three pixels left of the edge at x = 160, on the dark side right next to it.
        int nearEdge = Color.green(sharpened.getPixel(157, 200));
        assertTrue(far + " vs " + nearEdge, nearEdge < far - 10);
        for (String name : names) {
            assertEquals(48.8566, gps(a, name).getLatitudeAsDegreesNorth(), 1e-3);
            assertEquals(2.3522, gps(a, name).getLongitudeAsDegreesEast(), 1e-3);
        }
        // shown for pict_time_shown (1000 ms), then hidden
        until(() -> a.findViewById(R.id.imageView).getVisibility() == View.GONE);
    }

    @Test
    public void lastPictureStartsTheNoteScreensWithItsPath() throws Exception {
        // A long display time keeps the picture shown while the later steps run.
        prefs.edit().putString("pict_time_shown", "99999").commit();
        Camphoto a = start();
        String path = takePicture(a);

        a.findViewById(R.id.but_annotate).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(DrawImage.class.getName(), next.getComponent().getClassName());
        // DrawImage receives the path under the image loader's extra key, and editText receives it
        // under "Path".
        assertEquals(path, next.getStringExtra("com.nostra13.example.universalimageloader.IMAGES"));
        a.findViewById(R.id.but_text).performClick();
        next = shadowOf(a).getNextStartedActivity();
        assertEquals(editText.class.getName(), next.getComponent().getClassName());
        assertEquals(path, next.getStringExtra("Path"));

        // Robolectric reports no microphone feature until one is set, so the first click only
        // shows a toast.
        a.findViewById(R.id.but_mike).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(a.getString(R.string.main_no_mic), ShadowToast.getTextOfLatestToast());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        a.findViewById(R.id.but_mike).performClick();
        next = shadowOf(a).getNextStartedActivity();
        // The external recorder gets the .mp3 companion path, the file name with spaces shown as
        // "/", and a sample rate of 44100.
        String audio = path.replace(".jpg", ".mp3");
        assertEquals("com.dalriren.vrec", next.getAction());
        assertEquals(audio, next.getStringExtra("Path"));
        assertEquals(44100, next.getIntExtra("sampleRate", 0));
        assertEquals(new File(audio).getName().replace(" ", "/"), next.getStringExtra("nameShown"));
        assertTrue(next.getBooleanExtra("QuitAtStop", false));
        // no voice recorder app installed: the built-in one
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With no activity for the recorder action, starting it throws, and Camphoto falls back to
        // AudioRec, passing the .jpg path itself.
        a.findViewById(R.id.but_mike).performClick();
        next = shadowOf(a).getNextStartedActivity();
        assertEquals(AudioRec.class.getName(), next.getComponent().getClassName());
        assertEquals(path, next.getStringExtra("Path"));
        assertTrue(next.getBooleanExtra("QuitAtStop", false));
    }

    @Test
    public void deleteAsksFirstThenRemovesTheLastPicture() throws Exception {
        prefs.edit().putString("pict_time_shown", "99999").commit();
        Camphoto a = start();
        String path = takePicture(a);
        View delete = a.findViewById(R.id.but_delete);
        assertEquals(View.VISIBLE, delete.getVisibility());

        delete.performClick();
        // Negative leaves the file; only positive deletes it.
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(new File(path).exists());
        delete.performClick();
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertFalse(new File(path).exists());
        assertEquals(a.getString(R.string.pict_deleted), ShadowToast.getTextOfLatestToast());
        // After deletion the shown picture hides, annotating is disabled and the shutter is
        // enabled again.
        assertEquals(View.GONE, a.findViewById(R.id.imageView).getVisibility());
        assertFalse(a.findViewById(R.id.but_annotate).isEnabled());
        assertTrue(a.findViewById(R.id.but_photo).isEnabled());
    }

    @Test
    public void series360NamesEachShotByTheTemplateOfTheChosenSet() throws Exception {
        // As the assertions read it, sets are separated by ";;" and shots by ";", each shot
        // written as set!!label?file word; here Car has Front and Back, and Van has Side.
        prefs.edit().putString("tmpl360", "Car!!Front?front;Car!!Back?back;;Van!!Side?side").commit();
        Camphoto a = Robolectric.buildActivity(Camphoto.class,
                new Intent(app, Camphoto.class).putExtra("mode360", "true")).setup().get();
        // Mode 360 first asks which set to shoot.
        AlertDialog sets = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Car", sets.getListView().getAdapter().getItem(0));
        assertEquals("Van", sets.getListView().getAdapter().getItem(1));
        shadowOf(sets).clickOnItem(0);
        // This activity was built without start, so surface is called only after the set is
        // chosen.
        surface(a);
        TextView label = a.findViewById(R.id.camText);
        assertEquals("Front", label.getText().toString());

        // the camera key focuses, then shoots
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CAMERA));
        focus(true);
        until(() -> a.findViewById(R.id.imageView).getVisibility() == View.VISIBLE);
        String[] names = pictures(a);
        assertEquals(1, names.length);
        // The shot's file word, front, takes the place of pict in the name.
        assertTrue(names[0], names[0].matches("default default default front_[-_.0-9]+\\.jpg"));
        // The label advances to the set's next shot.
        assertEquals("Back", label.getText().toString());

        // Tapping the label reopens the shot list so any shot can be picked again.
        label.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("Front", label.getText().toString());
    }

    @Test
    public void punchTakesBackThenFrontShotAndCombinesThemWithTheStrip() throws Exception {
        // userList gives the users; the first, Ann, is passed in the intent.
        prefs.edit().putString("userList", "Ann;Bob").commit();
        punchMode punch = Robolectric.setupActivity(punchMode.class);
        // The punch button has no id, so it is found by its text.
        click(punch, R.string.punch_photo, View.FIND_VIEWS_WITH_TEXT);
        Intent intent = shadowOf(punch).getNextStartedActivity();
        assertEquals(Camphoto.class.getName(), intent.getComponent().getClassName());
        assertEquals("true", intent.getStringExtra("modePunch"));
        assertEquals("Ann", intent.getStringExtra("user"));
        assertEquals("punch_", intent.getStringExtra("typePunch"));
        Camphoto a = Robolectric.buildActivity(Camphoto.class, intent).setup().get();
        locate(45.5, -73.6);
        surface(a);
        // After the first answer the back camera (0) takes the shot; the next autofocus request
        // comes from the front camera (1), opened in turn.
        focus(true);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        focus(true);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // Saving and combining end with the screen finishing, which until waits for.
        until(a::isFinishing);

        String[] names = pictures(a);
        assertEquals(Arrays.toString(names), 1, names.length);
        assertTrue(names[0], names[0].matches("default default default punch_\\d{4}-\\d\\d-\\d\\d_\\d\\d\\.\\d\\d\\.\\d\\d\\.jpg"));
        Bitmap combined = decode(a, names[0]);
        // first shot on top, the strip as high as the second shot scaled to a third of the width
        assertEquals(320, combined.getWidth());
        assertEquals(240 + 80, combined.getHeight());
        assertEquals(45.5, gps(a, names[0]).getLatitudeAsDegreesNorth(), 1e-3);
        assertEquals(-73.6, gps(a, names[0]).getLongitudeAsDegreesEast(), 1e-3);
    }

    @Test
    public void previewSizeFollowsTheAspectAndPictureSizeTheChosenResolution() {
        set(0, "preview-size-values", "640x480,1920x1080,1280x720,800x600",
                "picture-size-values", "640x480,4000x3000,1920x1080");
        // Resolution 0 is 2560 x 1440 (16:9), 1 is 1920 x 1080, and 2 is the square 700 x 700.
        app.getSharedPreferences("preferencename", 0).edit()
                .putLong("PhotoResolution_w_0", 2560).putLong("PhotoResolution_h_0", 1440)
                .putLong("PhotoResolution_w_1", 1920).putLong("PhotoResolution_h_1", 1080)
                .putLong("PhotoResolution_w_2", 700).putLong("PhotoResolution_h_2", 700).commit();
        // Only camera 0 lists these sizes; its 16:9 previews are 1920 x 1080 and 1280 x 720.
        Camphoto a = start();
        // 16:9 sizes only, closest height; no exact picture size: the last one at least as large
        assertSize(1920, 1080, params(0).getPreviewSize());
        assertSize(4000, 3000, params(0).getPictureSize());
        // the widest frame rate range
        int[] fps = new int[2];
        params(0).getPreviewFpsRange(fps);
        // (7500, 30000) spans more than (15000, 30000).
        assertEquals("7500-30000", fps[0] + "-" + fps[1]);
        prefs.edit().putString("pict_res", "1").commit();
        // surface applies the parameters again with the new pict_res.
        surface(a);
        // Resolution 1 has an exact 1920 x 1080 picture size.
        assertSize(1920, 1080, params(0).getPictureSize());
        // no size of that aspect: closest height of all
        prefs.edit().putString("pict_res", "2").commit();
        surface(a);
        // Against 700, height 480 is 220 away, 1080 is 380, 720 is 20 and 600 is 100, so 1280 x
        // 720 is chosen.
        assertSize(1280, 720, params(0).getPreviewSize());
    }

    @Test
    public void flashButtonCyclesTheSupportedModesAndSwitchButtonTheCameras() {
        Camphoto a = start();
        View flash = a.findViewById(R.id.but_flash);
        assertEquals(View.VISIBLE, flash.getVisibility());
        assertEquals("auto", params(0).getFlashMode());
        flash.performClick();
        assertEquals("on", params(0).getFlashMode());
        // getInt's default of 9 is none of the stored values, so the assertion proves the value
        // was written.
        assertEquals(1, prefs.getInt("flashMode", 9));
        // no torch on this camera: on to off
        flash.performClick();
        assertEquals("off", params(0).getFlashMode());
        assertEquals(-1, prefs.getInt("flashMode", 9));
        flash.performClick();
        assertEquals("auto", params(0).getFlashMode());

        a.findViewById(R.id.btnCamSwitch).performClick();
        // The switch button alternates between camera ids 1 and 0, opening each anew.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        a.findViewById(R.id.btnCamSwitch).performClick();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void tapFocusesOnTheTouchedAreaAndPinchZooms() throws Exception {
        set(0, "zoom-supported", "true", "max-zoom", "30");
        // Camera 0 now supports zoom with steps 0 to 30.
        Camphoto a = start();
        View preview = a.findViewById(R.id.surfpreview);
        // Layout during setup gave the preview a real size, so taps land inside it.
        assertTrue(preview.getWidth() > 200);
        float cx = preview.getWidth() / 2f, cy = preview.getHeight() / 2f;

        // the first tap runs a plain autofocus, later ones focus on the touched area
        preview.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, cx, cy));
        focus(true);
        assertNull(params(0).getFocusAreas());
        preview.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, cx, cy));
        focus(true);
        Rect area = params(0).getFocusAreas().get(0).rect;
        // A tap at the view's center maps to an area around the camera's (0, 0), inside
        // -1000..1000.
        assertTrue(area.toString(), area.contains(0, 0) && area.left > -1000 && area.right < 1000);

        // The first two events, at span 300, start and hold the gesture; the third, at 450, scales
        // by 1.5.
        preview.dispatchTouchEvent(pinch(cx, cy, 300));
        preview.dispatchTouchEvent(pinch(cx, cy, 300));
        preview.dispatchTouchEvent(pinch(cx, cy, 450));
        // a span 1.5 times wider: half of max zoom (30 / 10 steps per 0.1)
        assertEquals(15, params(0).getZoom());
    }

    @Test
    public void eachTapFocusesOnABackCameraWithoutAutoFocusMode() {
        set(0, "focus-mode-values", "fixed");
        // A back camera that lists only fixed focus.
        Camphoto a = start();
        for (int i = 0; i < 2; i++) {
            a.findViewById(R.id.surfpreview).dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100, 100));
            assertNotNull("tap " + i, DeviceCamera.focusing);
            // Answered at once and cleared, so the next tap's request is seen as new.
            shadowOf(DeviceCamera.focusing).invokeAutoFocusCallback(true, DeviceCamera.focusing);
            DeviceCamera.focusing = null;
        }
    }

    @Test
    public void cameraHeldByAnotherAppClosesTheScreen() {
        // Every open now throws, as when another app holds the camera.
        DeviceCamera.busy = true;
        Camphoto a = start();
        assertTrue(a.isFinishing());
        assertTrue(ShadowToast.showedToast(a.getString(R.string.photo_cam_error)));
    }

    @Test
    public void shutterIconTurnsWithTheDevice() {
        prefs.edit().putBoolean("autoRotationPhoto", true).commit();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Added before start, so it exists when the screen starts.
        shadowOf(sensors).addSensor(accelerometer);
        Camphoto a = start();
        // held upright in portrait, turned a quarter to the right: device orientation 90
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[] {-9.8f, 0, 0}).build());
        assertEquals(180, a.lastRotation);
        // The turn is animated on the shutter button.
        assertTrue(a.findViewById(R.id.but_photo).getAnimation() instanceof RotateAnimation);
    }

    @Test
    public void longPressOnTheShutterPicksAddsAndRemovesQuickFolders() {
        prefs.edit().putString("ModuleDirectFolder", "Yard;Dock").commit();
        Camphoto a = start();
        View shutter = a.findViewById(R.id.but_photo);
        shutter.performLongClick();
        // Item 1 of "Yard;Dock" is Dock, which becomes the current folder and is shown as the
        // middle of three levels.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("Dock", prefs.getString("current_folder", ""));
        assertEquals("default/Dock/default", ((TextView) a.findViewById(R.id.show_folder)).getText().toString());

        shutter.performLongClick();
        // The list's positive button opens a text dialog for adding a folder.
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) shadowOf(add).getView()).setText("North gate");
        press(add, AlertDialog.BUTTON_POSITIVE);
        // The space becomes an underscore, and the name is appended.
        assertEquals("Yard;Dock;North_gate", prefs.getString("ModuleDirectFolder", ""));

        // the list opens again; a long press removes an entry
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // Long-pressing item 0 removes Yard.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertEquals("Dock;North_gate", prefs.getString("ModuleDirectFolder", ""));
    }

    @Test
    public void infoTextFromAShortcutNamesAndStampsThePicture() throws Exception {
        prefs.edit().putBoolean("pictInfoStamp", true).putBoolean("pictInfoPrefix", true)
                .putBoolean("pictTimestamp", true).putString("ModuleTextOnPicture", "Left wall;Roof").commit();
        Camphoto a = start();
        TextView info = a.findViewById(R.id.camText);
        // "---" is what the info text shows while it is empty.
        assertEquals("---", info.getText().toString());
        info.performClick();
        // the shortcut list opens over the editor
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // The editor opened first, so it is second to last among the shown dialogs, under the
        // list.
        press((AlertDialog) shown.get(shown.size() - 2), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Roof", info.getText().toString());

        String path = takePicture(a);
        // With pictInfoPrefix on, the info text takes the place of pict in the name.
        assertTrue(path, new File(path).getName().matches("default default default Roof_[-_.0-9]+\\.jpg"));
        Bitmap b = BitmapFactory.decodeFile(path);
        // info text white at the bottom left, time stamp red at the bottom right
        assertTrue(any(b, 10, 190, 120, 224, px -> Color.red(px) > 200 && Color.blue(px) > 200));
        assertTrue(any(b, 240, 200, 320, 226, px -> Color.red(px) > 180 && Color.blue(px) < 90));
    }

    @Test
    public void folderQuestionAsksWhenTheFolderIsTheLastUsedOne() {
        // The last used folder equals the current default folder, which triggers the question.
        prefs.edit().putString("lastFoldersUsedInPicture", "default/default/default").commit();
        Robolectric.buildActivity(Camphoto.class).setup();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.photo_checkFolder) + "default/default/default ?",
                shadowOf(question).getMessage().toString());
        // Neutral means never ask again, which is stored in neverAskCamFolder.
        press(question, AlertDialog.BUTTON_NEUTRAL);
        assertTrue(prefs.getBoolean("neverAskCamFolder", false));
        // Cleared so that a dialog from the previous start is not mistaken for a new one.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(Camphoto.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // asked again when the setting overrides it; No goes to the folder screen
        prefs.edit().putBoolean("overrideNeverAskFolder", true).commit();
        Camphoto a = Robolectric.buildActivity(Camphoto.class).setup().get();
        question = ShadowAlertDialog.getLatestAlertDialog();
        // With the override on, the never-ask button is hidden.
        assertEquals(View.GONE, question.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
        press(question, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(a.isFinishing());
        assertEquals(ManageFolder.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void uploadNowWaitsForTheLicence() {
        Camphoto a = start();
        // The upload button is found by its content description.
        click(a, R.string.cam_upload, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // no licence server here: refused, nothing uploads
        assertNull(shadowOf(a).getNextStartedActivity());
        // autoUpdateTime stays at 0 because nothing was uploaded.
        assertEquals(0, prefs.getLong("autoUpdateTime", 0));
        assertEquals(app.getString(R.string.validate_errorTitle), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    private static void camera(int id, int facing, int orientation) {
        // Registers the camera's info with ShadowCamera so that open can find the id.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** A camera JPEG: dark left half, light right half, with the EXIF a device writes. */
    private static byte[] jpeg(int w, int h) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(170, 170, 170));
        Canvas c = new Canvas(b);
        // Clipping to the left half makes drawColor paint only x < w / 2: gray 80 on the left and
        // 170 on the right, with the edge at 160 for w = 320.
        c.clipRect(0, 0, w / 2, h);
        c.drawColor(Color.rgb(80, 80, 80));
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 100, plain);
        TiffOutputSet exif = new TiffOutputSet();
        exif.getOrCreateRootDirectory().add(TiffOutputField.create(TiffConstants.TIFF_TAG_MAKE, exif.byteOrder, "Test"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The EXIF is added without re-encoding, so the pixels stay as compressed at quality 100.
        new ExifRewriter().updateExifMetadataLossless(plain.toByteArray(), out, exif);
        return out.toByteArray();
    }

    /**
     * Calls the SurfaceHolder callbacks directly, as a real surface would when created and sized,
     * here to 1280 x 720.
     */
    private void surface(Camphoto a) {
        SurfaceView preview = a.findViewById(R.id.surfpreview);
        a.surfaceCreated(preview.getHolder());
        a.surfaceChanged(preview.getHolder(), PixelFormat.RGBA_8888, 1280, 720);
    }

    /** Photo button, focus, save: the final path of the picture. */
    private static String takePicture(Camphoto a) throws Exception {
        // Assumes the user folder holds no other JPEG; the single file's full path is returned.
        a.findViewById(R.id.but_photo).performClick();
        focus(true);
        until(() -> a.findViewById(R.id.imageView).getVisibility() == View.VISIBLE);
        String[] names = pictures(a);
        assertEquals(Arrays.toString(names), 1, names.length);
        return StoragePaths.getUserFolderPath(a) + names[0];
    }

    private void locate(double lat, double lon) {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Idling delivers the fix to listeners registered on the main looper.
        idle();
    }

    private static TiffImageMetadata.GPSInfo gps(Context c, String name) throws Exception {
        return ((JpegImageMetadata) Sanselan.getMetadata(new File(StoragePaths.getUserFolderPath(c) + name)))
                .getExif().getGPS();
    }

    /** What the device's camera supports: parameter keys and values. */
    private static void set(int id, String... keysAndValues) {
        // Parameters written to this opened instance are what Camphoto later reads from its own
        // open of the same id.
        Camera c = Camera.open(id);
        Camera.Parameters p = c.getParameters();
        // keysAndValues alternates key and value; an odd count throws at the last index.
        for (int i = 0; i < keysAndValues.length; i += 2) p.set(keysAndValues[i], keysAndValues[i + 1]);
        c.setParameters(p);
        c.release();
    }

    private static Camera.Parameters params(int id) {
        Camera c = Camera.open(id);
        Camera.Parameters p = c.getParameters();
        c.release();
        return p;
    }

    private static void assertSize(int w, int h, Camera.Size size) {
        assertEquals(w + "x" + h, size.width + "x" + size.height);
    }

    private static MotionEvent touch(int action, float x, float y) {
        // A single pointer at (x, y), with zero times and no meta state.
        return MotionEvent.obtain(0, 0, action, x, y, 0);
    }

    private static MotionEvent pinch(float cx, float cy, float span) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Fingers sit at cx - span / 2 and cx + span / 2, so their distance is span: span 300
            // at cx 500 puts them at 350 and 650.
            coords[i].x = cx + (i == 0 ? -span : span) / 2;
            coords[i].y = cy;
        }
        // A two-pointer move, the form a scale detector reads pinches from; successive calls
        // change the span.
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static boolean any(Bitmap b, int left, int top, int right, int bottom, IntPredicate test) {
        // Half-open rectangle: x runs from left to right - 1 and y from top to bottom - 1; the
        // method returns at the first match.
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                if (test.test(b.getPixel(x, y))) return true;
            }
        }
        return false;
    }

    private Camphoto start() {
        return start(new Intent(app, Camphoto.class));
    }

    private Camphoto start(Intent intent) {
        Camphoto a = Robolectric.buildActivity(Camphoto.class, intent).setup().get();
        surface(a);
        return a;
    }

    /** Answers the pending autofocus request, as the camera does when focus settles. */
    private static void focus(boolean success) throws InterruptedException {
        // Waits for a request first, since autoFocus may be called from a posted step.
        until(() -> DeviceCamera.focusing != null);
        Camera c = DeviceCamera.focusing;
        // Cleared before answering, so a request made in response, such as punch mode's second
        // camera, is seen as new.
        DeviceCamera.focusing = null;
        shadowOf(c).invokeAutoFocusCallback(success, c);
    }

    private static String[] pictures(Context c) {
        // Sorted so that the order does not depend on the file system.
        String[] names = new File(StoragePaths.getUserFolderPath(c)).list((d, n) -> n.endsWith(".jpg"));
        Arrays.sort(names);
        return names;
    }

    private static Bitmap decode(Context c, String name) {
        return BitmapFactory.decodeFile(StoragePaths.getUserFolderPath(c) + name);
    }

    /** Clicks the view that shows a text or content description (views with no id). */
    private static void click(Activity a, int text, int flag) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, a.getString(text), flag);
        // Only the first matching view is clicked.
        found.get(0).performClick();
    }

    /** A dialog button: its click reaches the listener through the main looper. */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper for what worker threads post, until done holds. */
    private static void until(BooleanSupplier done) throws InterruptedException {
        // A 30 s deadline; each round sleeps 40 ms so worker threads can progress, then idles so
        // that what they posted runs.
        long end = System.currentTimeMillis() + 30000;
        // Idled before the first check so that work already posted counts.
        idle();
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(40);
            idle();
        }
    }
}
