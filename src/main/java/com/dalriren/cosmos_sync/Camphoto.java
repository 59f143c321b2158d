/*
 * Runs a full-screen landscape capture screen on the legacy android.hardware.Camera API and saves
 * each shot with optional overlays and GPS EXIF data. Touch, hardware keys and the shutter button
 * share the flags focusBusy, takingPicture, pendingShot and focusRequested: a request either
 * captures at once or starts autofocus, and autoFocusCallback then calls capturePhoto if a shot is
 * still pending. capturePhoto hands the JPEG bytes to a background thread that writes one file per
 * enhancement variant, stamps it, runs addGpsExif and re-enables the buttons on the UI thread. In
 * punch mode, startCountdown takes one shot with each camera and combine merges them into one
 * captioned image. The surface callbacks configure and start the preview, and onPause and onStop
 * release the camera, location updates and sound pool.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalriren.cosmos_sync.draw.DrawImage;
import com.dalriren.cosmos_sync.util.LocationFormatter;
import com.dalriren.cosmos_sync.util.StoragePaths;
import com.dalriren.image.filter.AddWeightedFilter;
import com.dalriren.image.filter.BezierCurveFilter;
import com.dalriren.image.filter.HistogramEqualizeFilter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.ImageWriteException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;

public class Camphoto extends Activity implements SurfaceHolder.Callback {

	
	private SurfaceView preview;
	private ImageView pictureView;
	private ImageButton photoButton;
	private ImageButton deleteButton;
	private ImageButton annotateButton;
	private ImageButton micButton;
	private ImageButton textButton;
	private ImageButton flashButton;
	private ImageButton camSwitchButton;
	private ImageView focusImage;
	private ImageView guideImage;
	private ImageView bottomCamImage;
	/**
	 * Gets only ACTION_MOVE events from the preview's touch listener, so pinch zoom is driven from
	 * move events alone.
	 */
	ScaleGestureDetector scaleDetector;
	private Camera camera;
	/**
	 * When true, zoom changes go through startSmoothZoom; otherwise through setZoom followed by
	 * setParameters.
	 */
	private Boolean smoothZoom=false;
	/**
	 * True while an autofocus or a capture is in flight. It is cleared by autoFocusCallback, by
	 * the saving thread after a shot, and by surfaceChanged. Every entry point that starts focus
	 * checks it first.
	 */
	private Boolean focusBusy=false;
	/**
	 * Set just before takePicture and cleared by the saving thread. startCountdown polls it to
	 * know when a shot is fully written.
	 */
	private Boolean takingPicture=false;
	/**
	 * True while a shutter or focus key is held down. It stops touch focus and repeated key focus
	 * until onKeyUp clears it.
	 */
	private Boolean keyFocusHeld=false;
	/**
	 * False after centerFocusRing. The first tap then runs plain autofocus and sets it, so later
	 * taps on the back camera focus on the tapped point.
	 */
	private Boolean focusAreaEnabled=false;
	/**
	 * A capture has been asked for and waits for autofocus; autoFocusCallback reads it to decide
	 * whether to shoot.
	 */
	private Boolean pendingShot=false;
	/**
	 * Focus was already run on request, so the next shutter press captures at once without
	 * focusing again.
	 */
	private Boolean focusRequested=false;
	/**
	 * Set while the delete dialog is open; scheduleHidePicture waits on it so the picture stays
	 * visible behind the dialog.
	 */
	private Boolean deleteInProgress=false;
	/**
	 * True while the punch sequence in startCountdown runs. Touch focus, key input and changeCam
	 * calls with a view are ignored during it.
	 */
	private Boolean countdownRunning=false;
	private Boolean mode360=false;
	private Boolean modePunch=false;
	/**
	 * Reset at the start and end of each pinch and on finger lift. onScale changes the zoom only
	 * when this is false, which skips the first scale callback of each gesture.
	 */
	private Boolean zoomIgnored=true;
	/**
	 * Restored from the saved state bundle; when true, onCreate skips the folder confirmation
	 * dialog.
	 */
	private Boolean resuming=false;
	/**
	 * Set by onPause and by the one-time camera switch in surfaceChanged, so that switch runs at
	 * most once and never after a pause.
	 */
	private Boolean paused=false;
	int zoomIndex=0;
	int maxZoom=0;
	/**
	 * Counts key zoom presses in a cycle of 0, 1, 2. The zoom changes only when it is 0, so one
	 * zoom step is applied per three key events.
	 */
	int zoomStep=0;
	int volumeHoldCount=0;
	/**
	 * Index into the flash cycle of setFlashMode: 0 auto, 1 on, 2 torch, 3 off. After "off" is
	 * applied it is stored as -1, so the next cycle step lands on 0.
	 */
	int flashMode=-1;
	int lastState=-1;
	/**
	 * Position in templates for the 360 mode. The saving thread increments it after each shot and
	 * the delete dialog decrements it, so the deleted view is shot again.
	 */
	int pictureIndex=0;
	/**
	 * Pinch zoom kept as a float so that small scale steps add up before being cut to the integer
	 * zoomIndex.
	 */
	float zoomLevel=0;
	ProgressBar spinner;
	/**
	 * Entries of the "tmpl360" preference split on ';'. In 360 mode each entry names one shot, and
	 * a set chosen in the onCreate dialog replaces the array.
	 */
	String[] templates;
	TextView infoText;
	Camera.Parameters cameraParameters;
	SharedPreferences prefs;
	/**
	 * Path of the latest shot, with ';' as time separators. addGpsExif saves the final file under
	 * the same path with every ';' turned into '.', so readers of the saved file use
	 * pictureFile.replace(";", ".").
	 */
	String pictureFile=null;
	
	/**
	 * Returns a histogram-equalized copy and leaves bm untouched. The filter gets the pixel count
	 * as its level (1920x1080 gives 2073600). It runs apply from input to output, then
	 * calculateHistogram, then equalize from output back into input. Because of that order the
	 * result is read from input. Every RenderScript object is destroyed before returning.
	 */
	public static Bitmap equalizeBitmap(Bitmap bm,Context c){
		int w=bm.getWidth();
		int h=bm.getHeight();
		Bitmap b2=bm.copy(bm.getConfig(), true);
		RenderScript rs = RenderScript.create(c);
		Allocation input=Allocation.createFromBitmap(rs, b2);
		Allocation output=Allocation.createTyped(rs, input.getType());
		HistogramEqualizeFilter eq=new HistogramEqualizeFilter(rs);
		eq.setLevel(w*h);
		eq.apply(input, output);
		eq.calculateHistogram();
		eq.equalize(output,input);
		input.copyTo(b2);
		input.destroy();
		output.destroy();
		eq.destroy();
		rs.destroy();
		return b2;
		
	}
	
	/**
	 * Chooses a preview size in two passes. The first pass keeps only sizes whose width/height
	 * ratio is within 0.05 of the target and takes the one with the closest height. For a
	 * 1920x1080 target, 1440x1080 is skipped (ratio 1.333 against 1.778) and 1920x1080 wins with a
	 * difference of 0. If no size matches the ratio, the second pass ignores the ratio. Ties keep
	 * the earlier size, and a null list returns null.
	 */
	private Size pickPreviewSize(List<Size> supportedSizes, int targetWidth, int targetHeight) {
	    if (supportedSizes == null) {
	        return null;
	    }
	    final double aspectTolerance = 0.05;
	    // With both targets 0 this is 0/0, which is NaN. Every comparison below is then false, so
	    // no size is skipped and the smallest height wins. With only the height 0 it is infinite,
	    // all sizes fail the ratio test, and the second pass again picks the smallest height.
	    double targetRatio = (double) targetWidth / targetHeight;  
	    double minDiffHeight = Double.MAX_VALUE;
	    Size optimalSize = null;

	    // List with supported sizes with given ratio
	    for (Size size : supportedSizes) {
	        double ratio = (double) size.width / size.height;
	        // Check ratio within tolerance     
	        if (Math.abs(ratio - targetRatio) > aspectTolerance)
	            continue;

	        // Minimum difference of heights
	        if (Math.abs(size.height - targetHeight) < minDiffHeight) {
	            optimalSize = size;
	            minDiffHeight = Math.abs(size.height - targetHeight);
	        }
	    }

	    // If there is no result with correct ratio, that means we don't have supported sizes with this ratio
	    // We ignore the ratio then, and use the closest height
	    if (optimalSize == null) {
	        minDiffHeight = Double.MAX_VALUE;
	        for (Size size : supportedSizes) {
	            if (Math.abs(size.height - targetHeight) < minDiffHeight) {
	                optimalSize = size;
	                minDiffHeight = Math.abs(size.height - targetHeight);
	            }
	        }
	    }

	    return optimalSize;
	}
	/**
	 * Blurs a copy of bm and runs the result through the weighted-add and curve filters. The
	 * weighted add reads output and writes input, and the curve reads input and writes output, so
	 * output holds the final pixels.
	 */
	public Bitmap blurBitmap(Bitmap bm, Context c){
		// Start time for the filter duration logged at the end. The looper check only logs which
		// thread does the work, since the saving thread calls this method.
		long s=System.currentTimeMillis();
		  if (Looper.myLooper() == Looper.getMainLooper()) {
	            Log.e("ContentValues", "running on main thread");
	        } else {
	            Log.d("ContentValues", "running on background thread");
	        }
		Bitmap b2=bm.copy(bm.getConfig(), true);
		RenderScript rs = RenderScript.create(c);
		ScriptIntrinsicBlur scriptBlur=ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
		AddWeightedFilter addWeighted=new AddWeightedFilter(rs);
		// 25 is the largest radius ScriptIntrinsicBlur accepts.
		scriptBlur.setRadius(25);
		BezierCurveFilter curve=new BezierCurveFilter(rs);
		Allocation input=Allocation.createFromBitmap(rs, bm,Allocation.MipmapControl.MIPMAP_NONE,1);
		Allocation output=Allocation.createTyped(rs, input.getType());
		// output starts as a copy of the original pixels and the blur writes into input. The
		// unblurred image therefore stays in output for the weighted add that follows.
		output.copyFrom(b2);
		scriptBlur.setInput(output);
		scriptBlur.forEach(input);
		addWeighted.apply(output, input);
		curve.apply(input, output);
		output.copyTo(b2);
		input.destroy();
		output.destroy();
		scriptBlur.destroy();
		addWeighted.destroy();
		curve.destroy();
		rs.destroy();
		Log.i("ContentValues", "Filter time: "+(System.currentTimeMillis()-s));
		return b2;
	}
	int soundId;
	float soundVolume;
	SoundPool soundPool=null;
	/**
	 * Disables the action buttons, builds the file name for the next shot and defines the JPEG
	 * callback. It calls takePicture only when no capture or focus is running. The name fields
	 * pictureFile and uncompressedFile are updated before that check, on every call.
	 */
	private void capturePhoto(Camera camera2) {
		photoButton.setEnabled(false);photoButton.setAlpha(0.3f);
		annotateButton.setEnabled(false);annotateButton.setAlpha(0.3f);
		micButton.setEnabled(false);micButton.setAlpha(0.3f);
		textButton.setEnabled(false);textButton.setAlpha(0.3f);
		
		// Time separators are ';' in the working name; the final file gets '.' in their place from
		// addGpsExif.
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd_HH;mm;ss");
		String folderTag=StoragePaths.buildFolderTag(Camphoto.this);
		String shotPrefix="pict";
		String currentTmp;
		if(mode360){
		// Clamps to the last template once the shots run past the list: with 4 templates and
		// pictureIndex 6 the index is 3.
		int templateIndex=pictureIndex>=templates.length-1 ? templates.length-1 : pictureIndex;
		currentTmp=templates[templateIndex];
		// The prefix is the text after the last '?' and then after the last "!!". For "A!!B?C!!D"
		// this gives "D", while updateInfoText shows "B" for the same entry.
		String[] pref=currentTmp.split("\\?");
		String[] titles=pref[pref.length-1].split("!!");
		shotPrefix=StoragePaths.sanitizeFileName(titles[titles.length-1]);
		}
		// The typed info text becomes the prefix only when no 360 title was used, the preference
		// is on, punch mode is off and the text is not the "---" placeholder.
		if(shotPrefix.equals("pict") && prefs.getBoolean("pictInfoPrefix", false) && !modePunch && !infoText.getText().toString().equals("---")){
			shotPrefix=StoragePaths.sanitizeFileName(infoText.getText().toString());
		}
		// Gives "<folderTag> <prefix>_<yyyy-MM-dd_HH;mm;ss>.jpg". The space before the prefix is
		// what the raw-file rename on the saving thread matches.
		final String fileName=folderTag+" "+shotPrefix+"_"+sdf.format(new Date())+".jpg";
		// Keeps the previous shot's saved (dotted) path before pictureFile moves on. In punch mode
		// the saving thread leaves this field alone, so combine finds the first shot here.
		if(pictureFile!=null)uncompressedFile=pictureFile.replace(";", ".");
		else uncompressedFile=null;
		pictureFile=StoragePaths.getUserFolderPath(Camphoto.this)+fileName;
		final String savedPrefix=shotPrefix;
		
		// The camera posts this callback on the looper of the thread that opened it, which is the
		// UI thread in this class. Slow work is therefore pushed to threads.
		Camera.PictureCallback jpegHandler= new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(final byte[] jpegData, final Camera shotCamera) {
				// Plays the shutter sound on its own thread. It creates the pool again if onPause
				// released it, at a volume equal to the music stream's share of its maximum: 7 of
				// 15 gives about 0.47.
				new Thread(new Runnable(){public void run(){
					try{
						if(prefs.getBoolean("volume", true)){
						if(soundPool==null){
						soundPool=new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
						soundId=soundPool.load(Camphoto.this, R.raw.shutter, 1);
					}
						AudioManager mgr=(AudioManager) getSystemService(AUDIO_SERVICE);
						float streamVolumeCurrent = mgr.getStreamVolume(
						        AudioManager.STREAM_MUSIC);
						float streamVolumeMax = mgr.getStreamMaxVolume(
						        AudioManager.STREAM_MUSIC);
						soundVolume = streamVolumeCurrent / streamVolumeMax;
						soundPool.play(soundId, soundVolume, soundVolume, 1, 0, 1f);}
						}
						catch(Exception ex){
							ex.printStackTrace();
						}
				}}).start();
				// 0 means the shot is not shown afterwards; 99999 means it stays until a touch or
				// key hides it.
				final int shownMillis=Integer.parseInt(prefs.getString("pict_time_shown", "1000"));
				
				try{
					new Thread(new Runnable(){public void run(){
						try{
						if(!modePunch){
						// Writes the untouched camera bytes under the same name with "
						// uncompress_" in place of " <prefix>_". addGpsExif reads its EXIF when a
						// re-encoded file has none, and the file is deleted once all variants are
						// saved.
						uncompressedFile=pictureFile.replace(" "+savedPrefix+"_", " uncompress_");
						FileOutputStream fs = new FileOutputStream(uncompressedFile);
						fs.write(jpegData);
						fs.close();
						Bitmap b=BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length);
						List<Bitmap> variants=new ArrayList<Bitmap>();
						variants.add(b);
						// Each digit in the preference adds a variant after the original: 1
						// equalize, 2 blur, 3 blur then equalize. "23" yields original, blurred
						// and blurred-equalized, saved as x.jpg, x_1.jpg and x_2.jpg. The suffix
						// follows list position, not the digit.
						String filters=prefs.getString("pictEnhance","0");
						if(filters.contains("1"))variants.add(equalizeBitmap(b, Camphoto.this));
						if(filters.contains("2"))variants.add(blurBitmap(b, Camphoto.this));
						if(filters.contains("3"))variants.add(equalizeBitmap(blurBitmap(b, Camphoto.this), Camphoto.this));
						for(int nImage=0;nImage<variants.size();nImage++){
							Bitmap variant=variants.get(nImage);
						
						// Each variant is drawn on a fresh bitmap the size of the original, so the
						// stamps below never pile up across variants.
						Bitmap c=Bitmap.createBitmap(b.getWidth(), b.getHeight(), b.getConfig());
						Canvas canvas = new Canvas(c);
						canvas.drawBitmap(variant, new Matrix(), null);
						//Draw image
						String wPath=StoragePaths.getHiddenFolderPath(Camphoto.this)+"watermark.png";
						// The watermark is optional and is decoded again for each variant, because
						// it is recycled at the end of this block.
						if((new File(wPath)).exists()){
						Bitmap wBitmap=BitmapFactory.decodeFile(wPath);
						Paint paint=new Paint();
						
						// Opacity percentage to an alpha byte: 75 gives 255 * 0.75 = 191.25, cut
						// to 191.
						paint.setAlpha((int) (255f * (prefs.getInt("watermarkOpacity", 75) / 100f)));
						// The watermark width is a percentage of the photo width, and the height
						// keeps its aspect. On a 4000-pixel-wide photo at 40% it is 1600 wide, so
						// an 800x200 mark becomes 1600x400.
						float w=prefs.getInt("watermarkWidth", 40)/100f;
						float h=(wBitmap.getHeight()/(float)wBitmap.getWidth())*(b.getWidth()*w);
						Bitmap scaled=Bitmap.createScaledBitmap(wBitmap, (int) (b.getWidth()*w), (int) h, true);
						// Each position code found in the string draws its own copy, so "tl br"
						// stamps two corners. Every placement keeps a 10-pixel margin.
						String pos=prefs.getString("watermarkPosition", "bc").toLowerCase();
						if(pos.contains("tl"))canvas.drawBitmap(scaled, 10, 10, paint);
						if(pos.contains("tc"))canvas.drawBitmap(scaled, (b.getWidth()/2)-scaled.getWidth()/2, 10, paint);
						if(pos.contains("tr"))canvas.drawBitmap(scaled, b.getWidth()-scaled.getWidth()-10, 10, paint);
						if(pos.contains("bl"))canvas.drawBitmap(scaled, 10, b.getHeight()-scaled.getHeight()-10, paint);
						if(pos.contains("bc"))canvas.drawBitmap(scaled, (b.getWidth()/2)-scaled.getWidth()/2, b.getHeight()-scaled.getHeight()-10, paint);
						if(pos.contains("br"))canvas.drawBitmap(scaled, b.getWidth()-scaled.getWidth()-10, b.getHeight()-scaled.getHeight()-10, paint);
						if(pos.contains("cc"))canvas.drawBitmap(scaled, (b.getWidth()/2)-scaled.getWidth()/2, (b.getHeight()/2)-scaled.getHeight()/2, paint);
						if(scaled != null && !scaled.isRecycled())scaled.recycle();
						if(wBitmap != null && !wBitmap.isRecycled())wBitmap.recycle();
						System.gc();
						}
						//Draw folder name
						if(prefs.getBoolean("pictFolderStamp", false) && !modePunch){
						// The folder tag is drawn red at the top-left, with '/' instead of spaces.
						// StaticLayout wraps it to the image width, and the text height is 1/30 of
						// the image height.
						TextPaint tp=new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
						tp.setStyle(Paint.Style.FILL);
						tp.setColor(Color.RED);
						tp.setTextSize(b.getHeight()/30);
						StaticLayout l=new StaticLayout(StoragePaths.buildFolderTag(Camphoto.this).replace(" ", "/"), tp, b.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
						l.draw(canvas);
						}
						//Time stamp
						if(prefs.getBoolean("pictTimestamp", false) && !modePunch){

						Paint paint=new Paint();
						paint.setColor(Color.RED);
						// The date is drawn three quarters across the image with its baseline 1/15
						// of the height above the bottom edge. On a 4000x3000 shot that is x 3000,
						// y 2800, at size 150.
						SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm");
						paint.setTextSize(b.getHeight()/20);
						canvas.drawText(sdf.format(new Date()), b.getWidth()-b.getWidth()/4, b.getHeight()-b.getHeight()/15, paint);
						}
						//Text stamp
						if(prefs.getBoolean("pictInfoStamp", false) && !modePunch && !infoText.getText().toString().equals("---")){

						// The typed info text is drawn at the bottom-left, skipped while it holds
						// the "---" placeholder.
						Paint paint=new Paint();
						paint.setColor(Color.WHITE);
						paint.setTextSize(b.getHeight()/15);
						canvas.drawText(infoText.getText().toString(), 10, b.getHeight()-b.getHeight()/15-5, paint);
						}
						String currentPath=pictureFile;
						if(nImage!=0)currentPath=pictureFile.replace(".jpg", "_"+nImage+".jpg");
						File f=new File(currentPath);
						FileOutputStream fos=new FileOutputStream(f);
						// The camera delivers quality 100 (set in surfaceChanged), and the image
						// is re-encoded here at the user's quality, 70 by default.
						c.compress(Bitmap.CompressFormat.JPEG, Integer.parseInt(prefs.getString("pict_qjpg", "70")), fos);
						fos.flush();
						fos.close();
						if(c != null && !c.isRecycled())c.recycle();
						// Rewrites the file under its dotted name with GPS EXIF data and removes
						// the ';' version.
						addGpsExif(currentPath);
						}
						File unc=new File(uncompressedFile);
						unc.delete();
						uncompressedFile=null;
						// Moves the 360 template to the next view; this runs only when the shot
						// saved without throwing.
						pictureIndex++;
						if(b != null && !b.isRecycled()){
							b.recycle();
							System.gc();
						}
						
					}
						else{
							// Punch shots are stored exactly as the camera produced them, with no
							// variants or stamps, since combine composes them later.
							FileOutputStream fs = new FileOutputStream(pictureFile);
							fs.write(jpegData);
							fs.close();
							addGpsExif(pictureFile);
						}}catch(Exception ex){ex.printStackTrace();}
					updateInfoText();
					focusBusy=false;
					// Read before takingPicture is cleared: the punch countdown may end before this runs.
					final boolean punchShot=countdownRunning;
					takingPicture=false;
					System.gc();
					
					// With preview time on and no punch shot, showLastPicture re-enables the side
					// buttons and the photo button waits for hidePicture. Otherwise all buttons
					// come back at once.
					runOnUiThread(new Runnable(){public void run(){	
						if(shownMillis!=0 && !punchShot)showLastPicture();
						else{
							photoButton.setEnabled(true);
							photoButton.setAlpha(1f);
							annotateButton.setEnabled(true);
							annotateButton.setAlpha(1f);
							micButton.setEnabled(true);
							micButton.setAlpha(1f);
							textButton.setEnabled(true);
							textButton.setAlpha(1f);
							photoButton.requestFocus();
						}
						if(shownMillis!=0 && shownMillis!=99999 && !punchShot)scheduleHidePicture();
						try {
							centerFocusRing();
							// Puts the scene mode back to auto, undoing the "barcode" mode set
							// after a failed focus. The change is held in cameraParameters until
							// the next setParameters call.
							if(cameraParameters.getSupportedSceneModes().contains("auto"))cameraParameters.setSceneMode("auto");
						} catch (Exception e) {
							e.printStackTrace();
						}
						spinner.setVisibility(ProgressBar.INVISIBLE);
					}});
					
					
					}}).start();
				}
				catch(Exception ex){
				}
				finally{
					// Restart the preview whatever happens to the saving thread
					try{
						// On one specific device model with the back camera, both the display and
						// the JPEG are rotated 180 degrees before the preview restarts.
						try{if(Build.MODEL.equalsIgnoreCase("nexus 5x") && cameraId == 0){
							shotCamera.setDisplayOrientation(180);
							cameraParameters=shotCamera.getParameters();
								cameraParameters.setRotation(180);
								shotCamera.setParameters(cameraParameters);
							}
						// The preview stops after takePicture, so it has to be restarted here for
						// the next shot.
						shotCamera.startPreview();}
						catch(Exception ex2){ex2.printStackTrace();Toast.makeText(Camphoto.this, getString(R.string.photo_preview_error), Toast.LENGTH_SHORT).show();finish();}
						// The toast shows the name as it will be saved, with '.' separators.
						vibrateFeedback();Toast.makeText(Camphoto.this, getString(R.string.pict_taken)+fileName.replace(";", "."), Toast.LENGTH_SHORT).show();
					}catch(Exception e){Log.i("CAM",e.toString());Toast.makeText(Camphoto.this, getString(R.string.photo_error), Toast.LENGTH_SHORT).show();
					// If the restart block fails, both the ';' and the '.' forms of the file are
					// removed, so no half-finished shot is left.
					try{(new File(pictureFile)).delete();}catch(Exception e2){Log.i("CAM path;",e2.toString());}
					try{(new File(pictureFile.replace(";", "."))).delete();}catch(Exception e2){Log.i("CAM path.",e2.toString());}
					spinner.setVisibility(ProgressBar.INVISIBLE);}
				}
				// Continuous focus comes back after each shot. This runs on the callback thread
				// while the saving thread may still be working.
				if(cameraParameters.getSupportedFocusModes().contains("continuous-picture"))cameraParameters.setFocusMode("continuous-picture");
				try{shotCamera.setParameters(cameraParameters);} catch(RuntimeException e){
					Log.d("CamSettings", "failed to set parameters"); 
		            e.printStackTrace();} 
			}
		};
		
		// Only one capture at a time. Clearing pendingShot and focusRequested means the next
		// shutter press starts a new focus cycle.
		if(!takingPicture && !focusBusy){
		focusBusy=true;
		takingPicture=true;
		pendingShot=false;
		focusRequested=false;
		// Posted to the UI thread because take_pict, and through it this method, is also called
		// from the countdown thread.
		runOnUiThread(new Runnable(){public void run(){spinner.setVisibility(ProgressBar.VISIBLE);}});
		camera2.takePicture(null, null, jpegHandler);}
	}
	/**
	 * Clears focusBusy, shows a good or bad focus ring and fades it out, then decides whether a
	 * pending shot goes ahead. A failed focus switches the scene mode to "barcode" in
	 * cameraParameters.
	 */
	Camera.AutoFocusCallback autoFocusCallback=new Camera.AutoFocusCallback() {
		
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			focusBusy=false;
			if(success){
				focusImage.setImageDrawable(getResources().getDrawable(R.drawable.focus_good));
			}
			else{focusImage.setImageDrawable(getResources().getDrawable(R.drawable.focus_bad));
			try {
				if(cameraParameters.getSupportedSceneModes().contains("barcode"))cameraParameters.setSceneMode("barcode");
			} catch (Exception e) {
				e.printStackTrace();
			}}
			// The ring fades from 0.7 to 0 over 500 ms after a 1000 ms hold. It is set fully
			// transparent at the end so it does not reappear.
			AlphaAnimation fadeOutAnimation =new AlphaAnimation(0.7f, 0.0f);
			fadeOutAnimation.setDuration(500);
			fadeOutAnimation.setStartOffset(1000);
			fadeOutAnimation.setAnimationListener(new Animation.AnimationListener(){
				public void onAnimationStart(Animation a){
					
				}
				public void onAnimationEnd(Animation a){
					focusImage.setAlpha(0f);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}});
			focusImage.startAnimation(fadeOutAnimation);
			// A pending shot is taken after a successful focus, on cameras without auto focus
			// mode, or during the countdown even when focus failed. Otherwise, with a pending shot
			// and a failed focus on an autofocus camera, the shot is dropped with a toast.
			if(pendingShot && (success || !cameraParameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO) || countdownRunning)){
				capturePhoto(Camphoto.this.camera);
			}
			else if(pendingShot && !success){Toast.makeText(Camphoto.this, R.string.photo_badFocus, Toast.LENGTH_SHORT).show();pendingShot=false;
			try {
				if(cameraParameters.getSupportedSceneModes().contains("barcode"))cameraParameters.setSceneMode("barcode");
			} catch (Exception e) {
				e.printStackTrace();
			}}
		}
	};
	/**
	 * 0 or 1; changeCam and the camera error callback toggle it, and Camera.open uses it.
	 */
	private int cameraId=0;
	/**
	 * Last button rotation applied, so the animation starts from where the button stands and only
	 * real changes are animated.
	 */
	int lastRotation=0;
	OrientationEventListener orientListener;
	/**
	 * Listens to the orientation sensor. It rounds the angle to a quarter turn, stores the JPEG
	 * rotation for the active camera in cameraParameters and turns the photo button to match. It
	 * is enabled only when the sensor can report orientation.
	 */
	public void enableAutoRotation(){
		
		
	orientListener = new OrientationEventListener(this,
	 SensorManager.SENSOR_DELAY_NORMAL) {

	 @Override
	 public void onOrientationChanged(int orientation) {
		 if (orientation == ORIENTATION_UNKNOWN) return;
		  android.hardware.Camera.CameraInfo info = 
		     new android.hardware.Camera.CameraInfo();
		  android.hardware.Camera.getCameraInfo(cameraId, info);
		  // Rounds to the nearest quarter turn: 44 gives 0, 46 gives 90, 350 gives 360, and 360 is
		  // folded to 0 further down.
		  orientation = (orientation + 45) / 90 * 90;
		  int rotation = 0;
		  if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
		    // The front camera mirrors, so the angle is subtracted. Sensor 270 at device 90 gives
		    // 180, while a back camera at sensor 90 and device 90 gives 180 by addition.
		    rotation = (info.orientation - orientation + 360) % 360;
		  } else {  // back-facing camera
		    rotation = (info.orientation + orientation) % 360;
		  }
		  
		  if(orientation==360)orientation=0;
		  int buttonRotation=0;
		  // The button turns against the device rotation: device 270 gives 0, 180 gives 90, 90
		  // gives 180 and 0 gives 270. Large screens add a quarter turn more.
		  switch(orientation){
		  	case 270: buttonRotation=0;break;
		  	case 180: buttonRotation=90;break;
		  	case 90: buttonRotation=180;break;
		  	case 0: buttonRotation=270;break;
		  }
		  if(StoragePaths.isLargeScreen(Camphoto.this)){
			  buttonRotation=buttonRotation+90;
			  if(buttonRotation==360)buttonRotation=0;
		  }
		  
		  if(lastRotation!=buttonRotation && camera!=null && cameraParameters!=null){
		  try{
		  // Only stored in cameraParameters; it reaches the JPEG with the next setParameters call.
		  cameraParameters.setRotation(rotation);
		  RotateAnimation ra;
		  // Between 0 and 270 the animation runs through 360, so the button turns a quarter turn
		  // instead of three quarters.
		  if(lastRotation==0 && buttonRotation==270)ra = new RotateAnimation(360,buttonRotation,Animation.RELATIVE_TO_SELF, 0.5f , Animation.RELATIVE_TO_SELF, 0.5f);
		  else if(lastRotation==270 && buttonRotation==0)ra = new RotateAnimation(lastRotation,360,Animation.RELATIVE_TO_SELF, 0.5f , Animation.RELATIVE_TO_SELF, 0.5f);
		  else ra = new RotateAnimation(lastRotation,buttonRotation,Animation.RELATIVE_TO_SELF, 0.5f , Animation.RELATIVE_TO_SELF, 0.5f);
		  ra.setFillAfter(true);
		  ra.setDuration(400);
		  photoButton.startAnimation(ra);
		  lastRotation=buttonRotation;
		  }catch(Exception e){}
		  }
		  
	 }
	};

	if(orientListener.canDetectOrientation() == true){
	orientListener.enable();
	}
	else{
	Log.i("Camphoto","Can't DetectOrientation");
	}
	}
	// -2 cycles to the next supported flash mode, -1 selects "off"
	public void setFlashMode(int mode){
		try{
			if(mode==-2)flashMode++;
			else if(mode==-1)flashMode=3;
			else flashMode=mode;
			switch(flashMode){
				case 0:
					if(cameraParameters.getSupportedFlashModes().contains("auto")){
						cameraParameters.setFlashMode("auto");
						flashButton.setImageResource(R.drawable.flash_auto);
						break;
					}
					setFlashMode(-2);
					break;
				case 1:
					if(cameraParameters.getSupportedFlashModes().contains("on")){
						cameraParameters.setFlashMode("on");
						flashButton.setImageResource(R.drawable.flash_on);
						break;
					}
					setFlashMode(-2);
					break;
				case 2:
					if(cameraParameters.getSupportedFlashModes().contains("torch")){
						cameraParameters.setFlashMode("torch");
						flashButton.setImageResource(R.drawable.light_on);
						break;
					}
					setFlashMode(-2);
					break;
				case 3:
					if(cameraParameters.getSupportedFlashModes().contains("off")){
						cameraParameters.setFlashMode("off");
						flashButton.setImageResource(R.drawable.flash_off);
						flashMode=-1;
						break;
					}
					setFlashMode(-2);
					// Here "off" is unsupported as well: the recursive call runs past index 3 into
					// the default case, and the cycle restarts from -1.
					flashMode=-1;
					break;
				default:
					flashMode=-1;
					break;
			}
			try{
				camera.setParameters(cameraParameters);
				prefs.edit().putInt("flashMode", flashMode).commit();
			} catch(RuntimeException e){
				Log.d("CamSettings", "failed to set parameters"); 
	            e.printStackTrace();}
		}catch(Exception ex){}
	}
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		try{
			// On a first start the bundle is null; the exception is swallowed and resuming stays
			// false.
			resuming=savedInstanceState.getBoolean("resuming", false);
		}
		catch(Exception ex){
			
		}
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Bundle bundle = getIntent().getExtras();
		// Modes come from string extras equal to "true". Punch mode also reads the user name and
		// punch type that combine prints and puts in the file name.
		if(bundle !=null) {
		    String str = bundle.getString("mode360");
		    if(str!=null && str.equals("true"))mode360=true;
		    String modePunchStr=bundle.getString("modePunch");
		    if(modePunchStr !=null && modePunchStr.equals("true")){
		    	modePunch=true;
		    	userName=bundle.getString("user");
		    	punchType=bundle.getString("typePunch");
		    }
		}
	    getWindow().setFormat(PixelFormat.TRANSLUCENT);
		// Window features must be requested before setContentView further down.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Seeds the template preference from resources the first time, so the splits below never
		// run on an empty string.
		if(prefs.getString("tmpl360", "").equals(""))prefs.edit().putString("tmpl360", getString(R.string.tmpl360_bodyShop)).commit();
		String templateStr=prefs.getString("tmpl360", "");
		templates=templateStr.split(";");
		if(mode360){
			
			// Sets are separated by ";;" and each set's title is the text before its first "!!".
			// "S1!!a;b;;S2!!c" offers S1 and S2, and choosing S1 gives templates "S1!!a" and "b".
			final String[] sets=templateStr.split(";;");
			
			if(sets.length!=1){
				AlertDialog.Builder b=new AlertDialog.Builder(this);
				// The dialog cannot be dismissed by tapping outside; Cancel closes the whole
				// activity.
				b.setCancelable(false);
				
				List<String> tmpTitles=new ArrayList<String>();
				for(int i=0;i<sets.length;i++){
					String[] titles=sets[i].split("!!");
					tmpTitles.add(titles[0]);
				}
				final String[] setTitles=tmpTitles.toArray(new String[tmpTitles.size()]);
				ArrayAdapter<String> adapter=new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line,setTitles);
				b.setTitle(R.string.pleaseSelect);	
				b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}});
		
				b.setAdapter(adapter, new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						templates=sets[which].split(";");
						updateInfoText();
					}});
				b.show();
			}
		
		}
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		try{
			// On failure finish() is called, but the rest of onCreate still runs.
			if(camera==null)camera=Camera.open(cameraId);
			}catch(Exception ex1){
				Toast.makeText(this, getString(R.string.photo_cam_error), Toast.LENGTH_SHORT).show();
				finish();
			}
		setContentView(R.layout.activity_camphoto);
		
		
		preview=(SurfaceView)findViewById(R.id.surfpreview);
		pictureView=(ImageView)findViewById(R.id.imageView);
		photoButton=(ImageButton)findViewById(R.id.but_photo);
		deleteButton=(ImageButton)findViewById(R.id.but_delete);
		annotateButton=(ImageButton)findViewById(R.id.but_annotate);
		textButton=(ImageButton)findViewById(R.id.but_text);
		micButton=(ImageButton)findViewById(R.id.but_mike);
		flashButton=(ImageButton)findViewById(R.id.but_flash);
		camSwitchButton=(ImageButton)findViewById(R.id.btnCamSwitch);
		spinner=(ProgressBar)findViewById(R.id.spinnerCam);
		infoText=(TextView)findViewById(R.id.camText);
		focusImage=(ImageView)findViewById(R.id.imageViewCamFocus);
		guideImage=(ImageView)findViewById(R.id.imageViewAutoGuide);
		bottomCamImage=(ImageView)findViewById(R.id.photoBottomCam);
		// A click passes a null view. take_pict lets it through because the photo button is
		// enabled at that moment.
		photoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				take_pict(null);
			}
		});
		// Long press manages folder shortcuts stored ';'-joined under "ModuleDirectFolder". Add
		// appends a sanitized name, Reset clears the list, picking an entry makes it
		// "current_folder" and refreshes the folder label, and long-pressing an entry removes it.
		// After Add or a removal the dialog is reopened by another performLongClick, so the list
		// shows the change.
		photoButton.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				final SharedPreferences prefsSnd=PreferenceManager.getDefaultSharedPreferences(Camphoto.this);
				String priorStr=prefsSnd.getString("ModuleDirectFolder","");
			    final String[] folderTmp;
			    folderTmp=priorStr.split(";");
			    AlertDialog.Builder builder=new AlertDialog.Builder(Camphoto.this);
				builder.setTitle(R.string.fold_folder);
				final ArrayAdapter<String> adapter=new ArrayAdapter<String>(Camphoto.this, android.R.layout.simple_list_item_1, folderTmp);
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}});
				builder.setPositiveButton(R.string.add, new DialogInterface.OnClickListener(){
			        @Override
					public void onClick(DialogInterface dialog, int which){
			        	final AlertDialog.Builder builder1=new AlertDialog.Builder(Camphoto.this);
		        		builder1.setTitle(R.string.fold_folder);
		        		final AutoCompleteTextView edittext = new AutoCompleteTextView(Camphoto.this);
		        		String[] from=ManageFolder.loadFolderList("folderList_"+PreferenceManager.getDefaultSharedPreferences(Camphoto.this).getString("pref_site", "default"), Camphoto.this);
		        	    ArrayAdapter<String> adapter1 =
		        	 	        new ArrayAdapter<String>(getBaseContext(),
		        	 	                android.R.layout.simple_dropdown_item_1line, from);
		        		edittext.setSingleLine(true);
		        		edittext.setThreshold(1);
		        		edittext.setAdapter(adapter1);
		        		edittext.setImeOptions(EditorInfo.IME_ACTION_DONE);
		        		builder1.setView(edittext);
		        		builder1.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		        		    public void onClick(DialogInterface dialog, int whichButton) {
		        		    	String inputFile=edittext.getText().toString();
		        		    	inputFile=StoragePaths.sanitizeFileName(inputFile);
		        		    	if(!inputFile.isEmpty()){
		        		    		SharedPreferences sharedPrefs=PreferenceManager.getDefaultSharedPreferences(Camphoto.this);
		        					// Starts the list with the first name, otherwise appends with
		        					// a ';' so the split above gets one entry per name.
		        					if(sharedPrefs.getString("ModuleDirectFolder", "").equals(""))sharedPrefs.edit().putString("ModuleDirectFolder", inputFile).commit();
		        					else sharedPrefs.edit().putString("ModuleDirectFolder", sharedPrefs.getString("ModuleDirectFolder", "")+";"+inputFile).commit();
		        					
		        		    	}
		        		    	photoButton.performLongClick();
		        		    }
		        		});

		        		builder1.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		        		    public void onClick(DialogInterface dialog, int whichButton) {
		        		    }
		        		});
		        		builder1.show();
		        		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		        		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
					}});
				builder.setNeutralButton(R.string.reset, new DialogInterface.OnClickListener() {
		        	@Override
		        	public void onClick(DialogInterface dialog, int which){
		        		SharedPreferences sharedPrefs=PreferenceManager.getDefaultSharedPreferences(Camphoto.this);
						sharedPrefs.edit().putString("ModuleDirectFolder", "").commit();
		        	}});
				// The list is attached only when something is stored, since splitting "" would
				// show a single empty row.
				if(!priorStr.equals(""))builder.setAdapter(adapter, new DialogInterface.OnClickListener(){
					
					public void onClick(DialogInterface dialog, int which){
						String strName=adapter.getItem(which);
						PreferenceManager.getDefaultSharedPreferences(Camphoto.this).edit().putString("current_folder", StoragePaths.sanitizeFileName(strName)).commit();
						((TextView)findViewById(R.id.show_folder)).setText(StoragePaths.getFolderPath(Camphoto.this));
					}});
				final AlertDialog alert=builder.create();
				if(!priorStr.equals(""))alert.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialog) {
						ListView lv = alert.getListView();
						// A long click removes the entry from the list
						lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

						    @Override
						    public boolean onItemLongClick(AdapterView<?> av, View v, int pos, long id) {
						    	SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(Camphoto.this);
								String stored=prefs.getString("ModuleDirectFolder", "");
								String[] entries=stored.split(";");
								String outStr="";
								// Rebuilds the list without entry pos. From [a, b, c], removing 2
								// gives "a;b;" and the trim below makes it "a;b"; removing 0 gives
								// "b;c" directly.
								for(int i=0;i<entries.length;i++){
									if(i!=pos){
										outStr=outStr+entries[i];
										if((entries.length-1)!=i)outStr=outStr+";";
									}
								}
								try{
									if(outStr.endsWith(";"))outStr=outStr.substring(0, outStr.length()-1);
								}
								catch(Exception e){
									
								}
								prefs.edit().putString("ModuleDirectFolder", outStr).commit();
						        Log.d("Long Click!", "List Item #" + pos
						            + "was long clicked");
						        alert.dismiss();
						        photoButton.performLongClick();
						        return true;
						    }
						});
					}
				});
				alert.show();
				return false;
			}
		});
		// In 360 mode a tap on the info text jumps to any template by setting pictureIndex.
		if(mode360)infoText.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				AlertDialog.Builder b=new AlertDialog.Builder(Camphoto.this);
				ArrayAdapter<String> adapter=new ArrayAdapter<String>(Camphoto.this, android.R.layout.simple_list_item_1, templates);
				b.setTitle(R.string.pleaseSelect);
				b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}});
				b.setAdapter(adapter, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						pictureIndex=which;
						updateInfoText();
					}});
				b.show();
			}});
		else if(prefs.getBoolean("pictInfoStamp",false) || prefs.getBoolean("pictInfoPrefix",false)){
			// "---" marks that no text was entered; capturePhoto skips both the stamp and the
			// prefix while it shows.
			infoText.setText("---");
			infoText.setOnClickListener(new View.OnClickListener(){
				public void onClick(final View v){
					final String oldText=infoText.getText().toString();
					LayoutInflater factory = LayoutInflater.from(getBaseContext());
		            final View annotateTxtArrow = factory.inflate(R.layout.annotatetxtarrow, null);
		            final AlertDialog.Builder alert = new AlertDialog.Builder(Camphoto.this);
		            alert.setView(annotateTxtArrow);
		          
		            final EditText f=(EditText)annotateTxtArrow.findViewById(R.id.arrowtextarea);
		            TextView placeHolder=(TextView)annotateTxtArrow.findViewById(R.id.arrowText);
		            placeHolder.setText(R.string.enterTextHere);
		            
		            if(!oldText.equals("---")){
		            	f.setText(infoText.getText().toString());
		            }
		            
		            
		         	// Text shortcuts work like the folder shortcuts but are stored under
		         	// "ModuleTextOnPicture"; choosing one fills the dialog's text field.
		         	final ImageButton shortcutButton=(ImageButton)annotateTxtArrow.findViewById(R.id.shortcutarrowtext);
		        	shortcutButton.setOnClickListener(new View.OnClickListener() {
		        		public void onClick(final View v) {
		        			SharedPreferences prefsSnd=PreferenceManager.getDefaultSharedPreferences(Camphoto.this);
		        			String priorStr=prefsSnd.getString("ModuleTextOnPicture","");
		        		    final String[] folderTmp;
		        		    folderTmp=priorStr.split(";");
		        		    AlertDialog.Builder b=new AlertDialog.Builder(Camphoto.this);
		        			b.setTitle(R.string.title_activity_camphoto);
		        			final ArrayAdapter<String> adapter=new ArrayAdapter<String>(Camphoto.this, android.R.layout.simple_list_item_1, folderTmp);
		        			b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
		        				@Override
		        				public void onClick(DialogInterface dialog, int which) {
		        					dialog.dismiss();
		        				}});
		        			b.setPositiveButton(R.string.add, new DialogInterface.OnClickListener(){
		        		        @Override
		                        public void onClick(DialogInterface dialog, int which){
		        		        	final AlertDialog.Builder builder=new AlertDialog.Builder(Camphoto.this);
		                    		builder.setTitle(R.string.title_activity_camphoto);
		                    		final AutoCompleteTextView edittext = new AutoCompleteTextView(Camphoto.this);
		                    	    
		                    		edittext.setImeOptions(EditorInfo.IME_ACTION_DONE);
		                    		builder.setView(edittext);
		                    		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		                    		    public void onClick(DialogInterface dialog, int whichButton) {
		                    		            String inputFile=edittext.getText().toString();
		                    		            if(!inputFile.isEmpty()){
		                    		            	SharedPreferences sharedPrefs=PreferenceManager.getDefaultSharedPreferences(Camphoto.this);
		                    						if(sharedPrefs.getString("ModuleTextOnPicture", "").equals(""))sharedPrefs.edit().putString("ModuleTextOnPicture", inputFile).commit();
		                    						else sharedPrefs.edit().putString("ModuleTextOnPicture", sharedPrefs.getString("ModuleTextOnPicture", "")+";"+inputFile).commit();
		                    						
		                    		            }
		                    		            // Reopens the shortcut list so the new entry
		                    		            // appears.
		                    		            shortcutButton.performClick();
		                    		    }
		                    		});

		                    		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		                    		    public void onClick(DialogInterface dialog, int whichButton) {
		                    		    }
		                    		});
		                    		builder.show();
		                    		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		                    		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
		        				}});
		        			if(!priorStr.equals(""))b.setAdapter(adapter, new DialogInterface.OnClickListener(){
		        				@Override
		        				public void onClick(DialogInterface dialog, int which){
		        					String strName=adapter.getItem(which);
		        					f.setText(strName);
		        				}});
		        			final AlertDialog alert=b.create();
		        			if(!priorStr.equals(""))alert.setOnShowListener(new DialogInterface.OnShowListener() {
		        				@Override
		        				public void onShow(DialogInterface dialog) {
		        					ListView lv = alert.getListView();
		        					// A long click removes the entry from the list
		        					lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

		        					    @Override
		        					    public boolean onItemLongClick(AdapterView<?> av, View v, int pos, long id) {
		        					    	SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(Camphoto.this);
		        							String stored=prefs.getString("ModuleTextOnPicture", "");
		        							String[] entries=stored.split(";");
		        							String outStr="";
		        							for(int i=0;i<entries.length;i++){
		        								if(i!=pos){
		        									outStr=outStr+entries[i];
		        									if((entries.length-1)!=i)outStr=outStr+";";
		        								}
		        							}
		        							try{
		        								if(outStr.endsWith(";"))outStr=outStr.substring(0, outStr.length()-1);
		        							}
		        							catch(Exception e){
		        								
		        							}
		        							prefs.edit().putString("ModuleTextOnPicture", outStr).commit();
		        					        Log.d("Long Click!", "List Item #" + pos
		        					            + "was long clicked");
		        					        alert.dismiss();
		        					        shortcutButton.performClick();
		        					        return true;
		        					    }
		        					});
		        				}
		        			});
		        			alert.show();
		        		}
		        	});
		           
		            alert.setTitle(R.string.title_activity_camphoto);
		            alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		              infoText.setText(f.getText().toString());
		              }
		            });
		            alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		              public void onClick(DialogInterface dialog, int whichButton) {
		              }
		            });
		    
		            AlertDialog textDialog=alert.create();
		            	
		            textDialog.show();
		            // Opens the shortcut list right away, on top of the text dialog.
		            shortcutButton.performClick();
		          }
		        });
		}
		// The operator precedence reads as ((!never && !override) || override). The question is
		// asked only outside punch mode, when not restoring state, and when the stored last folder
		// equals the current one; otherwise the else branch records the current folder. With never
		// on and override off nothing is asked.
		if((!prefs.getBoolean("neverAskCamFolder",false) && !prefs.getBoolean("overrideNeverAskFolder", false) || prefs.getBoolean("overrideNeverAskFolder",false) ) && !modePunch && prefs.getString("lastFoldersUsedInPicture", "default default").contentEquals(StoragePaths.getFolderPath(this)) && !resuming){
			AlertDialog.Builder a=new AlertDialog.Builder(this);
    		a.setTitle(R.string.question);
    		a.setMessage(getString(R.string.photo_checkFolder)+StoragePaths.getFolderPath(this)+" ?");
    		a.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
    			@Override
				public void onClick(DialogInterface dialog,
						int which) {
				}});
   		 	// "No" closes the camera and opens the folder manager so the user can change the
   		 	// target folder.
   		 	a.setNegativeButton(R.string.no, new DialogInterface.OnClickListener(){
   		 		@Override
				public void onClick(DialogInterface dialog,int which) {
   		 			finish();
   		 			Intent intent=new Intent(Camphoto.this,ManageFolder.class);
   		 			startActivity(intent);
   		 		}});
   		 	// "Yes, always" is offered only while the override is off, since the override forces
   		 	// the question anyway.
   		 	if(!prefs.getBoolean("overrideNeverAskFolder",false)){
   		 	a.setNeutralButton(R.string.yesAlways, new DialogInterface.OnClickListener(){
		 		@Override
				public void onClick(DialogInterface dialog,int which) {
		 			prefs.edit().putBoolean("neverAskCamFolder", true).commit();
		 		}});
   		 	}
   		 	a.show();
		}
		else prefs.edit().putString("lastFoldersUsedInPicture", StoragePaths.getFolderPath(this)).commit();
		// Hides the switch button on devices with a single camera.
		if(Camera.getNumberOfCameras()==1)camSwitchButton.setVisibility(View.GONE);
		scaleDetector=new ScaleGestureDetector(this, new ZoomGestureListener());
		
		preview.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try{
					switch(event.getAction()){
						case MotionEvent.ACTION_DOWN:{
							break;
						}
						case MotionEvent.ACTION_UP:{
							if((camera!=null && !focusBusy && v.getId()==R.id.surfpreview && !countdownRunning && (!Build.BRAND.toLowerCase().contains("blackberry") || !Build.DEVICE.toLowerCase().contains("q"))) || (	(!Build.BRAND.toLowerCase().contains("blackberry") || !Build.DEVICE.toLowerCase().contains("z") ||		(!Build.BRAND.toLowerCase().contains("blackberry") || !Build.DEVICE.toLowerCase().contains("passport") || (!Build.BRAND.toLowerCase().contains("blackberry") || !Build.DEVICE.toLowerCase().contains("classic") ))))){
							// Touch focus starts only when no focus runs, no key is held and no
							// countdown runs; pendingShot is cleared so a tap never takes a
							// picture.
							if(!focusBusy && !keyFocusHeld && !countdownRunning){
							focusBusy=true;
							pendingShot=false;
							if(focusImage.getAnimation()!=null){focusImage.getAnimation().reset();focusImage.setAnimation(null);}
							focusImage.setImageDrawable(getResources().getDrawable(R.drawable.focus_search));
							focusImage.setAlpha(0.7f);
							focusRequested=true;
							// Tap-to-focus applies to the back camera with auto focus once
							// focusAreaEnabled is set. The tap is kept 100 pixels inside the
							// preview, so the 200-pixel box maps inside -1000..1000.
							if(cameraParameters.getSupportedFocusModes().contains("auto") && cameraId==0 && focusAreaEnabled){
								float x=event.getX();
								float y=event.getY();
							 	if(x<100)x=100;else if(x>preview.getWidth()-100)x=preview.getWidth()-100;
							 	if(y<100)y=100;else if(y>preview.getHeight()-100)y=preview.getHeight()-100;
							 	focusImage.setX(x-(focusImage.getWidth()/2));
								focusImage.setY(y-(focusImage.getHeight()/2));
								// On a 1920x1080 preview a tap at (960, 540) gives the box
								// 860..1060 by 440..640. With integer math it maps to -105..104 by
								// -186..185 in the camera's area coordinates.
								Rect touchRect = new Rect( (int)(x - 100), (int)(y - 100), (int)(x + 100), (int)(y + 100));
								// Camera focus areas use coordinates from -1000 to 1000
								final Rect targetFocusRect = new Rect(
								    touchRect.left * 2000/preview.getWidth() - 1000,
								    touchRect.top * 2000/preview.getHeight() - 1000,
								    touchRect.right * 2000/preview.getWidth() - 1000,
								    touchRect.bottom * 2000/preview.getHeight() - 1000);
								focusAt(targetFocusRect, true);
							}
							else if(cameraParameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)){
								cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
							}
							try{camera.setParameters(cameraParameters);} catch(RuntimeException e){
								Log.d("CamSettings", "failed to set parameters"); 
					            e.printStackTrace();} 
							// When focusAt() was called above (auto mode, back camera, focusAreaEnabled)
							// it has already started autofocus. This branch starts it in every other
							// case, so focusBusy is always cleared by the callback.
							if(!focusAreaEnabled || cameraId!=0 || !cameraParameters.getSupportedFocusModes().contains("auto")){
							camera.autoFocus(autoFocusCallback);
							// The first tap after centerFocusRing focuses normally and turns area
							// focusing on, so later taps use the tapped point.
							focusAreaEnabled=true;}
						}}
						// A tap also hides the last picture, unless a capture is still saving.
						if(!takingPicture){hidePicture();}
						zoomIgnored=true;
						break;
					}
					case MotionEvent.ACTION_MOVE:{
						scaleDetector.onTouchEvent(event);
						break;
					}
				}
				}catch(Exception ex){Log.d("Cam ON Touch", ex.getMessage());}
				return true;
			}
		});
		// Records an audio note named after the last shot. It tries an external recorder through
		// an intent action first and falls back to AudioRec if no activity handles it. The button
		// is enabled only after a shot, so pictureFile is set here.
		micButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE)){
					try{
						String Path=StoragePaths.getAudioFilePath(Camphoto.this,pictureFile.replace(";", "."));
						File file=new File(Path);
						
					Intent intent=new Intent("com.dalriren.vrec");
					intent.putExtra("Path",Path);
					    SharedPreferences sharedPrefs=PreferenceManager.getDefaultSharedPreferences(Camphoto.this);
					    // Asks for 44100 Hz when the CD-quality preference is on; otherwise the
					    // recorder's own rate applies.
					    if(sharedPrefs.getBoolean("audioCDQuality", true))intent.putExtra("sampleRate", 44100);
					    intent.putExtra("nameShown", file.getName().replace(" ", "/"));
					    intent.putExtra("QuitAtStop", true);
					startActivity(intent);}
					catch(ActivityNotFoundException ex){
						Intent intent=new Intent(Camphoto.this,AudioRec.class);
						intent.putExtra("Path", pictureFile.replace(";", "."));
						intent.putExtra("QuitAtStop", true);
						startActivity(intent);
					}
				}
				else{
					Toast.makeText(Camphoto.this, R.string.main_no_mic, Toast.LENGTH_SHORT).show();
				}
			}
		});
		textButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Intent intent=new Intent(Camphoto.this,editText.class);
				intent.putExtra("Path", pictureFile.replace(";", "."));
				startActivity(intent);
			}
		});
		deleteButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Keeps scheduleHidePicture waiting while the dialog is open, so the picture being
				// deleted stays on screen.
				deleteInProgress=true;
				AlertDialog.Builder b=new AlertDialog.Builder(Camphoto.this);
                b.setTitle(R.string.deleting);
                b.setMessage(R.string.delete_question);
                b.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog, int which) {
                        	deleteInProgress=false;
                    		hidePicture();
                    	    // The saved file carries '.' where the working name has ';', so the
                    	    // dotted form is the one deleted.
                    	    Boolean file_delete_ok = (new File(pictureFile.replace(";", "."))).delete();
                    	    if(file_delete_ok){
                    	    annotateButton.setEnabled(false);
                    	    annotateButton.setAlpha(0.3f);
                    	    micButton.setEnabled(false);
                    	    micButton.setAlpha(0.3f);
                    	    textButton.setEnabled(false);
                    	    textButton.setAlpha(0.3f);
                    	    Toast.makeText(Camphoto.this, R.string.pict_deleted, Toast.LENGTH_SHORT).show();
                    	    // Steps the 360 template back so the deleted view is shot again.
                    	    pictureIndex--;
                    	    updateInfoText();
                    	    }
                    	    else  Toast.makeText(Camphoto.this, R.string.pict_notdeleted, Toast.LENGTH_SHORT).show();
                    	       }
                   			         });
                		b.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog, int which) {
                        	  deleteInProgress=false;
                         }
                         });
                    		b.show();
                		}			
		});
		
		annotateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent2=new Intent(getBaseContext(),DrawImage.class);
		    	intent2.putExtra("com.nostra13.example.universalimageloader.IMAGES", pictureFile.replace(";", "."));
		    	startActivity(intent2);
			}		
		});
		
		flashButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// -2 advances to the next supported flash mode.
				setFlashMode(-2);
			}		
		});
		
		// Registers this activity as the surface callback; the camera preview starts only once the
		// surface exists.
		this.initPreview();
				
		loadShutterSound();
		if(prefs.getBoolean("autoRotationPhoto", false))try{enableAutoRotation();}catch(Exception ex){Log.d("Rotation",ex.getMessage());}
		if(prefs.getBoolean("autoGuide", false))guideImage.setVisibility(ImageView.VISIBLE);
	}

	/**
	 * Creates the shutter sound pool on a background thread if sound is on and no pool exists yet.
	 * Locking on the activity stops onCreate and onResume from each creating one.
	 */
	private void loadShutterSound() {
		new Thread(new Runnable(){public void run(){
			try{
				// onCreate and onResume both start this thread: one pool between them.
				synchronized(Camphoto.this){
				if(prefs.getBoolean("volume", true) && soundPool==null){
					soundPool=new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
					soundId=soundPool.load(Camphoto.this, R.raw.shutter, 1);
				}}
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}}).start();
	}
	Runnable pendingRunnable=null;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		Log.d("key press",String.valueOf(event.getKeyCode()));
		if(!takingPicture){hidePicture();}
		try{
			switch(keyCode){
			case KeyEvent.KEYCODE_BACK:{
				finish();
				break;
			}
			// Shutter keys
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_POWER:
			case KeyEvent.KEYCODE_CAMERA:
			// A shutter key shoots at once after a completed focus. With no focus done it starts
			// autofocus, and autoFocusCallback takes the shot because pendingShot is set. If focus
			// is already running, only pendingShot is set and the running callback shoots.
			case 275:{
				if(!countdownRunning){
				keyFocusHeld=true;
				pendingShot=true;
				if(focusRequested && !focusBusy){capturePhoto(camera);}
				else if(!focusRequested && !focusBusy){
					
					focusBusy=true;
					if(cameraParameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO))cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
					try{camera.setParameters(cameraParameters);} catch(RuntimeException e){
						Log.d("CamSettings", "failed to set parameters"); 
			            e.printStackTrace();} 
					camera.autoFocus(autoFocusCallback);
				}}
				break;
			}
			// Focus keys
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_FOCUS:{
				// A focus key focuses without shooting and sets focusRequested, so the next
				// shutter press shoots directly. keyFocusHeld keeps key repeats from starting
				// focus again.
				if(!focusBusy && !keyFocusHeld && !countdownRunning){
				focusBusy=true;
				keyFocusHeld=true;
				focusRequested=true;
				if(focusImage.getAnimation()!=null){focusImage.getAnimation().reset();focusImage.setAnimation(null);}
				focusImage.setImageDrawable(getResources().getDrawable(R.drawable.focus_search));
				focusImage.setAlpha(0.7f);
				pendingShot=false;
				if(cameraParameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO))
					cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
				try{camera.setParameters(cameraParameters);} catch(RuntimeException e){
					Log.d("CamSettings", "failed to set parameters"); 
		            e.printStackTrace();} 
				camera.autoFocus(autoFocusCallback);
				}
				volumeHoldCount++;
				break;
			}
			case KeyEvent.KEYCODE_ZOOM_IN:{
				zoomIn();
				break;
			}
			case KeyEvent.KEYCODE_ZOOM_OUT:{
				zoomOut();
				break;
			}
			default:{
				return super.onKeyDown(keyCode, event);
			}
			}
		}
		catch(Exception ex){
			Log.d("Cam key press", ex.getMessage());
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event){
		// Releasing a key clears the hold flag so touch and key focus work again. Zoom keys are
		// consumed so the system does not act on them.
		switch(keyCode){
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_POWER:
			case KeyEvent.KEYCODE_CAMERA:
			case 275:{
				keyFocusHeld=false;
				break;
			}
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_FOCUS:{
				volumeHoldCount=0;
				keyFocusHeld=false;
				break;
			}
			case KeyEvent.KEYCODE_ZOOM_IN:
			case KeyEvent.KEYCODE_ZOOM_OUT:{
				break;
			}
			default:{
				return super.onKeyUp(keyCode, event);
			}
		}
		return true;
	}
	
	
	
	/**
	 * Sets one focus and one metering area with the largest weight, 1000. It reads a fresh
	 * parameter set, so the areas are not stored in cameraParameters. Autofocus starts only when
	 * highlight is true, and failures are only logged.
	 */
	public void focusAt(Rect oFocusRect, boolean highlight) {
	    try {
	        List<Camera.Area> focusList = new ArrayList<Camera.Area>();
	        Camera.Area focusArea = new Camera.Area(oFocusRect, 1000);
	        focusList.add(focusArea);

	        Camera.Parameters p = camera.getParameters();
	        p.setFocusAreas(focusList);
	        p.setMeteringAreas(focusList);
	        camera.setParameters(p);

	        if (highlight) {
	            camera.autoFocus(autoFocusCallback);
	        }
	    }
	    catch (Exception e) {
	    	e.printStackTrace();
	        Log.i("Camphoto","Unable to autofocus");
	    }
	}
	@Override
	public void onPause(){
		super.onPause();
		if(camera!=null){
            try {
                camera.stopPreview();
                preview.setVisibility(View.INVISIBLE);
                camera.release();
                camera=null;
            } catch (Exception e){
            }
		}
		prefs.edit().putInt("flashMode", flashMode).commit();
    	if(locationManager!=null)locationManager.removeUpdates(locationListener);
    	if(prefs.getBoolean("autoRotationPhoto", false) && orientListener.canDetectOrientation())orientListener.disable();
    	
    	if(soundPool!=null){soundPool.release();soundPool=null;}
    	if(countdownRunning)finish();
    	paused=true;
	}
	@Override
	public void onResume(){
		super.onResume();
		preview.setVisibility(View.VISIBLE);
		try{
			if(camera==null)camera=Camera.open(cameraId);
			else camera.reconnect();
			if(camera==null){Toast.makeText(this, getString(R.string.photo_cam_error), Toast.LENGTH_SHORT).show();finish();}
			}catch(Exception ex){
				Toast.makeText(this, getString(R.string.photo_cam_error), Toast.LENGTH_SHORT).show();
				finish();
			}
		startGps();
		loadShutterSound();
		try {
			if(Build.MODEL.equalsIgnoreCase("nexus 5x") && cameraId == 0){
				camera.setDisplayOrientation(180);
				cameraParameters=camera.getParameters();
					cameraParameters.setRotation(180);
					camera.setParameters(cameraParameters);
				}
			camera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, getString(R.string.photo_preview_error), Toast.LENGTH_SHORT).show();
			finish();
		}
		if(prefs.getBoolean("autoRotationPhoto", false) && orientListener.canDetectOrientation())orientListener.enable();
	}
	LocationManager locationManager=null;
	LocationListener locationListener=null;
	/**
	 * Keeps the newest location and its formatted text for addGpsExif and combine. All three
	 * provider events show the same GPS error toast.
	 */
	public class GpsListener implements LocationListener {
		@Override
		public void onLocationChanged(Location loc) {
			if (loc != null) {
			Log.d("LOCATION CHANGED", "" + loc.getLatitude());
			Log.d("LOCATION CHANGED", "" + loc.getLongitude());
			lastLocation=loc;
			locationText=LocationFormatter.formatLocation(Camphoto.this, lastLocation,locationText);
			Log.d("LOCATION CHANGED", locationText);
			}
		}

		
		@Override
		public void onProviderDisabled(String provider) {
			Toast.makeText(Camphoto.this, R.string.gps_error, Toast.LENGTH_LONG).show();
		}

		@Override
		public void onProviderEnabled(String provider) {
		 Toast.makeText(Camphoto.this, R.string.gps_error, Toast.LENGTH_LONG).show();
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		 Toast.makeText(Camphoto.this, R.string.gps_error, Toast.LENGTH_LONG).show();
		}

		}
	/**
	 * Registers for network-provider updates at most every 100 ms and every 10 m, only when the
	 * "gps_on" preference is on.
	 */
	public void startGps(){
		if(prefs.getBoolean("gps_on", true)){
		try{
			// Acquire a reference to the system Location Manager
			locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
			
			// Define a listener that responds to location updates
			locationListener = new GpsListener();
			
			// Register the listener with the Location Manager to receive location updates
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 100, 10, locationListener);
			}
		catch(Exception ex){Log.d("CamPhotoGPS", ex.getMessage());}
		}
		}
	/**
	 * Until the first update its latitude and longitude are 0, and those are the values addGpsExif
	 * and combine write.
	 */
	Location lastLocation=new Location("dummyprovider");
	String locationText="";
	/**
	 * Steps the zoom down one notch on every third call (see zoomStep); at index 0 only the
	 * counter moves.
	 */
	public void zoomOut(){
		if(zoomIndex>0 && zoomStep==0){
		zoomIndex--;
		if(smoothZoom){
			camera.startSmoothZoom(zoomIndex);
		}
		else{
			cameraParameters.setZoom(zoomIndex);
			try{camera.setParameters(cameraParameters);} catch(RuntimeException e){
				Log.d("CamSettings", "failed to set parameters"); 
	            e.printStackTrace();} 
		}
		}
		else if(zoomStep>1)zoomStep=-1;
		zoomStep++;
		Log.d("Zoom ","Current "+zoomIndex);
	}
	/**
	 * Same as zoomOut, upward and bounded by maxZoom. From zoomStep 0 a press zooms and sets 1,
	 * the next sets 2, the next wraps to 0, and the fourth zooms again.
	 */
	public void zoomIn(){
		if(zoomIndex<maxZoom && zoomStep==0){
			zoomIndex++;
		if(smoothZoom){
			camera.startSmoothZoom(zoomIndex);
		}
		else{
			cameraParameters.setZoom(zoomIndex);
			try{camera.setParameters(cameraParameters);} catch(RuntimeException e){
				Log.d("CamSettings", "failed to set parameters"); 
	            e.printStackTrace();} 
		}
		}
		else if(zoomStep>1)zoomStep=-1;
		zoomStep++;
		Log.d("Zoom ","Current "+zoomIndex);
		
	}
	@Override
	public void onStop(){
		super.onStop();
		if(camera!=null){
            try {
                camera.stopPreview();
                preview.setVisibility(View.INVISIBLE);
                camera.release();
                camera=null;
            } catch (Exception e){
            }
		}
		
		prefs.edit().putInt("flashMode", flashMode).commit();
    	if(locationManager!=null)locationManager.removeUpdates(locationListener);
    	if(prefs.getBoolean("autoRotationPhoto", false) && orientListener.canDetectOrientation())orientListener.disable();
    	if(soundPool!=null){soundPool.release();soundPool=null;}
    	if(countdownRunning)finish();
    	System.gc();
	}
	@Override
	public void onSaveInstanceState(Bundle outstate) {
		super.onSaveInstanceState(outstate);
		// Marks a recreated activity, so onCreate skips the folder question.
		outstate.putBoolean("resuming", true);
	}
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		((TextView)findViewById(R.id.show_folder)).setText(StoragePaths.getFolderPath(this));
		try{
		if(camera==null)camera=Camera.open(cameraId);
		else camera.stopPreview();
		}catch(Exception ex){
			Toast.makeText(this, getString(R.string.photo_cam_error), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		cameraParameters=camera.getParameters();

		// The resolution preference is an index into width and height values stored as longs in
		// the "preferencename" file; missing keys give 0.
		int res=Integer.parseInt(prefs.getString("pict_res", "0"));
		SharedPreferences settings = this.getSharedPreferences("preferencename", MODE_PRIVATE);
        int widthPhoto=(int)settings.getLong("PhotoResolution_w_"+res, 0);
        int heightPhoto=(int)settings.getLong("PhotoResolution_h_"+res, 0);
		Size optimalSize = pickPreviewSize(cameraParameters.getSupportedPreviewSizes(), widthPhoto, heightPhoto);
		cameraParameters.setPreviewSize(optimalSize.width, optimalSize.height);
		
		List<Size> sizes=cameraParameters.getSupportedPictureSizes();
		boolean isSizeSupported=false;
		int fallbackWidth=320;
		int fallbackHeight=240;
		// Uses the stored size if the camera supports it. Otherwise it takes the last listed size
		// that is at least as large in both dimensions as the best so far: [640x480, 4000x3000,
		// 1920x1080] ends at 4000x3000.
		for(int i=0;i<sizes.size();i++){
			Size current=sizes.get(i);
			Log.i("PictureSize", "Supported Size. Width: "+current.width+"height : "+current.height);
			if(current.width==widthPhoto && current.height==heightPhoto)isSizeSupported=true;
			if(current.width>=fallbackWidth && current.height>=fallbackHeight){
				fallbackWidth=current.width;
				fallbackHeight=current.height;
			}
		}
		if(isSizeSupported)cameraParameters.setPictureSize(widthPhoto, heightPhoto);
		else cameraParameters.setPictureSize(fallbackWidth, fallbackHeight);
		// Takes the JPEG at full quality; the saving thread re-encodes at the user's quality.
		cameraParameters.setJpegQuality(100);
		cameraParameters.setPictureFormat(ImageFormat.JPEG);
		try{
			if(cameraParameters.getSupportedWhiteBalance().contains("auto")) cameraParameters.setWhiteBalance("auto");
			if(cameraParameters.getSupportedSceneModes().contains("auto")) cameraParameters.setSceneMode("auto");
			List<int[]> fps=cameraParameters.getSupportedPreviewFpsRange();
			if(!fps.isEmpty()){
				// Widest range with the highest maximum
				int maxFps=0;
				int widestSpan=0;
				int index=0;
				for(int i=0;i<fps.size();i++){
					int[] fpsTmp=fps.get(i);
					// widestSpan holds the widest span seen so far. Example: [15000,30000],
					// [30000,30000], [7500,30000] picks the third, since its span of 22500 beats
					// 15000 at the same maximum.
					if(fpsTmp[1]-fpsTmp[0]>=widestSpan && fpsTmp[1]>=maxFps){
						widestSpan=fpsTmp[1]-fpsTmp[0];
						maxFps=fpsTmp[1];
						index=i;
					}
				}
				int[] best=fps.get(index);
				int minFps=best[0];
				maxFps=best[1];
				cameraParameters.setPreviewFpsRange(minFps, maxFps);
				Log.i("FPS Range", "Min" +minFps+" Max:"+maxFps);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		try{camera.setParameters(cameraParameters);} catch(RuntimeException e){
			Log.d("CamSettings", "failed to set parameters"); 
            e.printStackTrace();} 
		try{
			// The flash button is shown when any usable flash mode exists, and the saved mode is
			// restored with a default of 0 (auto).
			if(cameraParameters.getSupportedFlashModes().contains("on") || cameraParameters.getSupportedFlashModes().contains("auto") || cameraParameters.getSupportedFlashModes().contains("torch")){
				flashButton.setVisibility(View.VISIBLE);bottomCamImage.setVisibility(ImageView.GONE);
				setFlashMode(prefs.getInt("flashMode", 0));
			}
			else{
				flashButton.setVisibility(View.GONE);bottomCamImage.setVisibility(ImageView.VISIBLE);
			}
			}
		catch(Exception ex){
			flashButton.setVisibility(View.GONE);bottomCamImage.setVisibility(ImageView.VISIBLE);
		}
		// maxZoom is set only when zoom is supported, and continuous focus is applied only inside
		// that branch.
		if(cameraParameters.isZoomSupported()){
			maxZoom=cameraParameters.getMaxZoom();
			if(cameraParameters.getSupportedFocusModes().contains("continuous-picture")){
				cameraParameters.setFocusMode("continuous-picture");
				try{camera.setParameters(cameraParameters);} catch(RuntimeException e){
					Log.d("CamSettings", "failed to set parameters"); 
		            e.printStackTrace();} 
			}
		}
		// A surface change drops any capture state, so new shots are not blocked by stale flags.
		focusBusy=false;
		takingPicture=false;
		spinner.setVisibility(ProgressBar.INVISIBLE);
		updateInfoText();
		try{
			if(Build.MODEL.equalsIgnoreCase("nexus 5x") && cameraId == 0){
				camera.setDisplayOrientation(180);
				cameraParameters=camera.getParameters();
					cameraParameters.setRotation(180);
					camera.setParameters(cameraParameters);
				}
			camera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, getString(R.string.photo_preview_error), Toast.LENGTH_SHORT).show();
			finish();
		}
		if(modePunch && !countdownRunning)startCountdown();
		String buildModel=Build.MODEL;
		// On two specific device models from Lollipop on, the camera is switched away and back
		// once after the first start. The photo button is disabled in the meantime, and paused
		// keeps this from running again.
		if(!paused && Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP && (buildModel.equalsIgnoreCase("nexus 5") || buildModel.equalsIgnoreCase("nexus 6"))){
			paused=true;
			// Switch the camera back and forth once after the first start
			new Thread(){public void run(){
				try{
					runOnUiThread(new Runnable(){public void run(){
						photoButton.setEnabled(false);
						photoButton.setAlpha(0.3f);
					}});
					Thread.sleep(750);
					runOnUiThread(new Runnable(){public void run(){
						camSwitchButton.performClick();
					}});
					Thread.sleep(2250);
					runOnUiThread(new Runnable(){public void run(){
						camSwitchButton.performClick();
					}});
				}catch(Exception ex){
					ex.printStackTrace();
				}
				runOnUiThread(new Runnable(){public void run(){
					photoButton.setEnabled(true);
					photoButton.setAlpha(1f);
					photoButton.requestFocus();
				}});
			}}.start();
			
		}
	}
	
	/**
	 * Punch sequence, run only from the back camera; otherwise the activity closes. It counts
	 * down, shoots, waits until the shot is saved, switches to the other camera, counts down
	 * again, shoots, waits, merges both shots with combine and closes.
	 */
	private void startCountdown() {
		if(cameraId==0){
		new Thread(new Runnable(){public void run(){
			try{
				countdownRunning=true;
				int i=2;
				// With i starting at 2 the label shows 1 and then 0, one second each; the second
				// countdown from 5 shows 4 down to 0.
				while(i!=0){
					i--;
					final int a=i;
					runOnUiThread(new Runnable(){public void run(){
						infoText.setText(String.valueOf(a));
					}});
					Thread.sleep(1000);
				}
				take_pict(null);
				// Polls every 150 ms until the shot is taken and saved, so the camera is not
				// switched in the middle of a capture.
				while(pendingShot || takingPicture){
					Thread.sleep(150);
				}
				runOnUiThread(new Runnable(){public void run(){
					changeCam(null);
				}});
				i=5;
				while(i!=0){
					i--;
					final int a=i;
					runOnUiThread(new Runnable(){public void run(){
						infoText.setText(String.valueOf(a));
					}});
					Thread.sleep(1000);
				}
				take_pict(null);
				while(pendingShot || takingPicture){
					Thread.sleep(150);
				}
				combine(null);
			}
			catch(InterruptedException ex){ex.printStackTrace();}
			
			countdownRunning=false;
			runOnUiThread(new Runnable(){public void run(){
				infoText.setText("");
			}});
			finish();
		}}).start();
		}
		else finish();
	}
	/**
	 * Decodes the saved shot scaled down for the review view and enables the side buttons. A
	 * 4000x3000 picture in a 1000x750 view gives ratios of 4 and 4, and the +1 makes the sample
	 * size 5. The previous bitmap is recycled first.
	 */
	public void showLastPicture(){
		BitmapFactory.Options options = new BitmapFactory.Options();
		Size pictureSize=cameraParameters.getPictureSize();
		options.inPreferredConfig=Bitmap.Config.ARGB_8888;
	    options.inSampleSize = 1;
	    if (pictureSize.height > pictureView.getHeight() || pictureSize.width > pictureView.getWidth()) {
	        int heightRatio = Math.round((float) pictureSize.height / (float) pictureView.getHeight());
	        int widthRatio = Math.round((float) pictureSize.width / (float) pictureView.getWidth());
	        options.inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
	    }
	    options.inSampleSize=options.inSampleSize+1;
	  Drawable tdr =pictureView.getDrawable();
       if (tdr instanceof BitmapDrawable) {
              BitmapDrawable tbd = (BitmapDrawable) tdr;
              if (tbd != null) {
                     Bitmap tb = tbd.getBitmap();
                     if(tb != null && !tb.isRecycled())tb.recycle();
              }
       }
	  pictureView.setImageBitmap(BitmapFactory.decodeFile(pictureFile.replace(";", "."),options));
	  deleteButton.setVisibility(View.VISIBLE);
	  annotateButton.setEnabled(true);
	  annotateButton.setAlpha(1f);
	  micButton.setEnabled(true);
	  micButton.setAlpha(1f);
	  textButton.setEnabled(true);
	  textButton.setAlpha(1f);
	  pictureView.setVisibility(ImageView.VISIBLE);
	  System.gc();
	}
	/**
	 * Clears the review picture and gives the photo button back; the scheduled hide, touch and key
	 * handlers call it.
	 */
	public void hidePicture(){
			pictureView.setImageResource(0);
			pictureView.setVisibility(View.GONE);
			deleteButton.setVisibility(View.INVISIBLE);
			photoButton.setEnabled(true);
			photoButton.setAlpha(1f);
			photoButton.requestFocus();
	}
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try{
		if(camera==null)camera=Camera.open(cameraId);
		else camera.reconnect();
		}catch(Exception ex){
			Toast.makeText(this, getString(R.string.photo_cam_error), Toast.LENGTH_SHORT).show();
			finish();
		}

		if (holder != null) {
		    try {
		    	camera.setPreviewDisplay(holder);
		    	camera.setErrorCallback(new Camera.ErrorCallback() {
		    		@Override
		    		public void onError(int error, Camera camera) {
		    			Log.e("ContentValues", "Camera error : " + error);
		    			try {
		    				if (error == Camera.CAMERA_ERROR_SERVER_DIED) {
		    					if (cameraId == 0) {
		    						cameraId = 1;
		    					} else{
		    						cameraId = 0;
		    					}
		    					changeCam(new Button(Camphoto.this));
		    					photoButton.performClick();
		    				}
		    			} catch (Exception e) {
		    				Log.e("ContentValues", "Exception restarting camera", e);
		    			}
		    		}
		    	});      
		    } catch (Exception exception) {
		        if (camera != null)
		            camera.release();
		        camera = null;
		        Toast.makeText(this, getString(R.string.photo_cam_error), Toast.LENGTH_SHORT).show();
				finish();
		    }
		}
	}
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if(camera!=null){
			camera.stopPreview();
			camera.release();
		}
	}
	/**
	 * The action buttons start disabled and are enabled only after a shot, so their handlers can
	 * rely on pictureFile being set.
	 */
	private void initPreview() {
		preview.getHolder().addCallback(this);
		preview.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		annotateButton.setEnabled(false);
  	    annotateButton.setAlpha(0.3f);
  	    micButton.setEnabled(false);
  	    micButton.setAlpha(0.3f);
  	    textButton.setEnabled(false);
  	    textButton.setAlpha(0.3f);
		}
	String uncompressedFile=null;
	// Writes the last known location into the EXIF data and saves the result with "." instead of ";" in the name
	public void addGpsExif(String file) throws ImageReadException, ImageWriteException{
		final File imageFile = new File(file);
		final File compressedFile=new File(file.replace(";", "."));
        try{
        	 
        	 JpegImageMetadata jpegMetadata = (JpegImageMetadata) Sanselan.getMetadata(imageFile);
            
        	 TiffImageMetadata exif;
        	 try{
        		 exif=jpegMetadata.getExif();
        	 }
        	 catch(NullPointerException ex){
        		 JpegImageMetadata jpegMetadataRaw = (JpegImageMetadata) Sanselan.getMetadata(new File(uncompressedFile));
        		 exif=jpegMetadataRaw.getExif();
        	 }
        	 
             TiffOutputSet outputSet  =  exif.getOutputSet();

             outputSet.setGPSInDegrees(lastLocation.getLongitude(), lastLocation.getLatitude());
             
             FileOutputStream fos = new FileOutputStream(compressedFile);
 		     OutputStream os = new BufferedOutputStream(fos);
             new ExifRewriter().updateExifMetadataLossless(imageFile, os, outputSet);
            
             os.close();
             imageFile.delete();
        }
        catch (IOException ioe) {
        	ioe.printStackTrace();
			imageFile.renameTo(compressedFile);
        }
	}

	/**
	 * Starts the WebDAV upload when more than 10 seconds have passed since the last start and
	 * validate.checkLicense agrees. Times are in seconds: last 1000, now 1008 gives 8, so nothing
	 * happens.
	 */
	public void autoTransfert(View v) {

		SharedPreferences sharedPrefs=PreferenceManager.getDefaultSharedPreferences(Camphoto.this);
		long current=System.currentTimeMillis()/1000L;
		long lastUpdated=sharedPrefs.getLong("autoUpdateTime", 0);
		long time=current-lastUpdated;
		if(time>10 && validate.checkLicense(Camphoto.this)){
			Intent uploadIntent = new Intent(Camphoto.this,TransfertWebDAV.class);
			uploadIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			uploadIntent.putExtra("auto", "yes");
			startActivity(uploadIntent);
			sharedPrefs.edit().putLong("autoUpdateTime", current).commit();
			Toast.makeText(Camphoto.this, "Upload in progress", Toast.LENGTH_SHORT).show();
		}

	}


	public void take_pict(View v){
		// Taps with a view are accepted when no key is held and no countdown runs, null-view calls
		// are accepted during the countdown, and any call is accepted while the photo button is
		// enabled.
		if((!keyFocusHeld && v!=null && !countdownRunning) || (countdownRunning && v==null) || photoButton.isEnabled()){
	    pendingShot=true;	    
		// Shoots at once after a completed focus, or on the device brands and models tested here.
		// Otherwise, when idle, it starts autofocus and the callback shoots. When focus is already
		// running, only pendingShot is left set.
		if((focusRequested && !focusBusy) || (Build.BRAND.toLowerCase().contains("blackberry") && Build.DEVICE.toLowerCase().contains("q")) || (Build.BRAND.toLowerCase().contains("blackberry") && (Build.DEVICE.toLowerCase().contains("z") || Build.DEVICE.toLowerCase().contains("passport") ||  Build.DEVICE.toLowerCase().contains("classic") ))){capturePhoto(camera);}
		else if(!focusRequested && !focusBusy){
			focusBusy=true;
			if(cameraParameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO))cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			try{camera.setParameters(cameraParameters);} catch(Exception ex){
				Log.d("CamSettings", "failed to set parameters"); 
                ex.printStackTrace();} 
			camera.autoFocus(autoFocusCallback);
		}
		}
	}
	/**
	 * Toggles between camera 0 and 1, releasing the old one before opening the new one, then
	 * restarts the preview and recenters the focus ring. Calls with a view work only outside the
	 * countdown and calls without one only during it.
	 */
	public void changeCam(View v){
		if((!countdownRunning && v!=null) || (countdownRunning && v==null)){
		try{
			if(cameraId==0)cameraId=1;
			else cameraId=0;
			if(camera!=null){
		    	camera.stopPreview();
		    	camera.release();
		    	camera=null;
		    	preview.setVisibility(View.INVISIBLE);
			}
	    	if(camera==null)camera=Camera.open(cameraId);
	    }catch(Exception ex1){
	    	Toast.makeText(this, getString(R.string.photo_cam_error), Toast.LENGTH_SHORT).show();
	    	finish();
		}
	    preview.setVisibility(View.VISIBLE);
	    if(camera!=null) try {
	    	if(Build.MODEL.equalsIgnoreCase("nexus 5x") && cameraId == 0){
				camera.setDisplayOrientation(180);
				cameraParameters=camera.getParameters();
					cameraParameters.setRotation(180);
					camera.setParameters(cameraParameters);
				}
			camera.startPreview();
			centerFocusRing();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, getString(R.string.photo_preview_error), Toast.LENGTH_SHORT).show();
			finish();
		}
		}
	}
	// Builds one image from the two last shots with a caption strip below
	public void combine(View v){
		if(pictureFile!=null && uncompressedFile!=null){
		Bitmap b=BitmapFactory.decodeFile(uncompressedFile);
		Bitmap b2=BitmapFactory.decodeFile(pictureFile.replace(";", "."));
		Bitmap bg=BitmapFactory.decodeResource(getResources(), R.drawable.mini_quad);
		// For a 4000x3000 first shot and a 1280x960 second, the inset is 1333x1000. The canvas
		// becomes 4000x4000 and the icon is scaled to 200x800.
		float widthImage2=b.getWidth()/3f;
		float heightImage2=widthImage2*((float)b2.getHeight()/(float)b2.getWidth());
		b2=Bitmap.createScaledBitmap(b2, (int)widthImage2, (int)heightImage2, true);
		bg=Bitmap.createScaledBitmap(bg, (int)heightImage2/5, (int)heightImage2*4/5, true);
		Paint paint=new Paint();
		paint.setColor(Color.BLACK);
		paint.setTextSize(heightImage2/6f);
		Bitmap c=Bitmap.createBitmap(b.getWidth(), (int)(b.getHeight()+heightImage2), b.getConfig());
		Canvas canvas = new Canvas(c);
		
		Paint bPaint=new Paint();
		RectF rect=new RectF(0, 0, c.getWidth(), c.getHeight());
		// The gradient runs from black at mid-height to dark grey at the bottom; MIRROR reflects
		// it above mid-height over the whole canvas.
		bPaint.setShader(new LinearGradient(0, c.getHeight()/2, 0, c.getHeight(), Color.BLACK, Color.rgb(50, 50, 50), Shader.TileMode.MIRROR));
		canvas.drawRect(rect, bPaint);
		//Draw image
		
		canvas.drawBitmap(b, new Matrix(), null);
		canvas.drawBitmap(b2, 0, b.getHeight(), null);
		canvas.drawBitmap(bg, b.getWidth()/3+b.getWidth()/150, (float)b.getHeight()+heightImage2/17f, null);
		
		//Draw text
		
		paint.setColor(Color.rgb(255, 255, 255));
		paint.setAlpha(255);
	    // Caption lines start right of the inset and icon and sit at about 1/5, 2/5, 3/5 and 4/5
	    // of the strip; with the sizes above x is 1333 + 53 + 200 = 1586.
	    canvas.drawText(StoragePaths.buildFolderTag(Camphoto.this), b.getWidth()/3+b.getWidth()/75+heightImage2/5f, (float)b.getHeight()+1*heightImage2/5f, paint);
		paint.setColor(Color.rgb(204, 204, 204));

		paint.setTextSize(heightImage2/6f);
		canvas.drawText(userName, b.getWidth()/3+b.getWidth()/75+heightImage2/5f, (float)b.getHeight()+heightImage2*2/5f+heightImage2/50f, paint);
		paint.setColor(Color.rgb(153, 153, 153));
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm");
		paint.setTextSize(heightImage2/6f);
		canvas.drawText(sdf.format(new Date()), b.getWidth()/3+b.getWidth()/75+heightImage2/5f, (float)b.getHeight()+heightImage2*3/5f+heightImage2/40f, paint);
		paint.setColor(Color.rgb(102, 102, 102));
		paint.setTextSize(heightImage2/9f);
		canvas.drawText("Lat: "+lastLocation.getLatitude()+" Long: "+lastLocation.getLongitude()+" P: "+lastLocation.getAccuracy()+"m", b.getWidth()/3+b.getWidth()/75+heightImage2/5f, (float)b.getHeight()+heightImage2*4/5f, paint);
		canvas.drawText(locationText, b.getWidth()/3+b.getWidth()/75+heightImage2/5f, (float)b.getHeight()+heightImage2-heightImage2/20f, paint);
		SimpleDateFormat sdf2=new SimpleDateFormat("yyyy-MM-dd_HH;mm;ss");
		String folderTag=StoragePaths.buildFolderTag(Camphoto.this);
		String shotPrefix=punchType;
		// Unlike capturePhoto, the punch type is joined to the timestamp with no '_'.
		String filename=folderTag+" "+shotPrefix+sdf2.format(new Date())+".jpg";
		String newFile=StoragePaths.getUserFolderPath(Camphoto.this)+filename;
		File file=new File(newFile);
		try{
    		FileOutputStream fos = new FileOutputStream(file);
    		c.compress(Bitmap.CompressFormat.JPEG, Integer.parseInt(prefs.getString("pict_qjpg", "70")), fos);
    		fos.flush();
    		fos.close();
    		addGpsExif(newFile);
    		(new File(pictureFile.replace(";", "."))).delete();
    		pictureFile=null;
    		(new File(uncompressedFile.replace(";", "."))).delete();
    		uncompressedFile=null;
    	}
    	catch(Exception ex){ex.printStackTrace();}
		}
	}
	/**
	 * Vibrates for 300 ms, pauses 200 ms, vibrates 300 ms without repeating, if the "vibration"
	 * preference is on.
	 */
	public void vibrateFeedback(){
		new Thread(new Runnable(){public void run(){
			prefs=PreferenceManager.getDefaultSharedPreferences(Camphoto.this);
			if(prefs.getBoolean("vibration", true)){Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
	        long[] pattern = { 0,300,200,300};
			v.vibrate(pattern, -1);}
		}}).start();
	}
	/**
	 * In 360 mode shows the title of the current template: the last "!!" part of the text before
	 * the first '?'. "Front!!Left?x" shows "Left". It does nothing past the last template or
	 * during the countdown.
	 */
	public void updateInfoText(){
		if(mode360 && !countdownRunning)runOnUiThread(new Runnable(){public void run(){
			if(pictureIndex<templates.length){
				String currentTmp;
				currentTmp=templates[pictureIndex];
				String pref=currentTmp.split("\\?")[0];
				String[] titles=pref.split("!!");
				infoText.setText(titles[titles.length-1]);
			}
		}});
	}
	/**
	 * Hides the review picture after the preference's delay, waiting in 250 ms steps while the
	 * delete dialog is open.
	 */
	public void scheduleHidePicture(){
	new Thread(){public void run(){
		try{
	    sleep(Integer.parseInt(prefs.getString("pict_time_shown", "1000")));
	    while(deleteInProgress){
	    	sleep(250);
	    }
	    runOnUiThread(new Runnable(){public void run(){
	    	try{
	    		hidePicture();
	    	}
	    	catch(Exception ex){
	    		ex.printStackTrace();
	    	}
	    }});
	    }catch(InterruptedException ex){}
	}}.start();}
	/**
	 * Puts the focus ring in the middle of the preview, resets focusAreaEnabled so the next tap
	 * focuses normally, and sets a focus area for the back camera without starting focus.
	 */
	public void centerFocusRing() {
		 int screenCenterX = preview.getWidth() / 2 - focusImage.getWidth() / 2;
		 int screenCenterY = preview.getHeight() / 2 - focusImage.getHeight() / 2;
		 focusImage.setX(screenCenterX);
		 focusImage.setY(screenCenterY);
		 focusAreaEnabled = false;
		 if(cameraParameters==null)cameraParameters=camera.getParameters();
		     if(cameraParameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO) && cameraId==0){
		    	 // The box is built around the ring's top-left corner. On a 1920x1080 preview with
		    	 // a 200x200 ring that corner is (860, 440), and the box maps to -209..0 by
		    	 // -371..0.
		    	 Rect touchRect2 = new Rect( screenCenterX - 100, screenCenterY - 100, screenCenterX + 100, screenCenterY + 100);
		    	 final Rect targetFocusRect2 = new Rect(
		         							touchRect2.left * 2000/preview.getWidth() - 1000,
		    								 touchRect2.top * 2000/preview.getHeight() - 1000,
		    								 touchRect2.right * 2000/(preview.getWidth()) - 1000,
		    								 touchRect2.bottom * 2000/(preview.getHeight()) - 1000);
		    	 focusAt(targetFocusRect2,false);
		     }
	 }

	/**
	 * Turns pinch scale into zoom steps. Each onScale adds (scale-1)*10 times maxZoom/10, clamped
	 * to 0..maxZoom. Scale 1.05 with maxZoom 30 adds 0.5 * 3 = 1.5. The integer division means a
	 * maxZoom below 10 gives no pinch zoom.
	 */
	public class ZoomGestureListener  extends ScaleGestureDetector.SimpleOnScaleGestureListener{
		// when a scale gesture is detected, use it to change the camera zoom
	    @Override
	    public boolean onScale(ScaleGestureDetector detector){
	    	float scale = detector.getScaleFactor();
	    	if(!zoomIgnored && cameraParameters.isZoomSupported()){
	    	int maxZoom=cameraParameters.getMaxZoom();
	    	if(scale>=1)zoomLevel=zoomLevel+((scale-1)*10)*(maxZoom/10);
	    	else zoomLevel=zoomLevel-((1-scale)*10)*(maxZoom/10);
	    	if(zoomLevel<0)zoomLevel=0;
	    	else if(zoomLevel>maxZoom)zoomLevel=maxZoom;
	    	zoomIndex=(int)zoomLevel;
	    	if(smoothZoom)camera.startSmoothZoom(zoomIndex);
			else{
				cameraParameters.setZoom(zoomIndex);
				try{camera.setParameters(cameraParameters);} catch(RuntimeException e){
					Log.d("CamSettings", "failed to set parameters"); 
		            e.printStackTrace();} 
			}
	    	Log.d("Scale","Current:"+scale+" Zoom: "+zoomLevel+" int:"+zoomIndex);
	    	}
	    	zoomIgnored=false;
	    	return true;
	    }
	    @Override
	    public boolean onScaleBegin(ScaleGestureDetector detector) {
	        zoomIgnored=true;
	        return true;
	    }
	    @Override
	    public void onScaleEnd(ScaleGestureDetector detector) {
	    	zoomIgnored=true;
	    }

	}
	/**
	 * Set from intent extras in punch mode; combine prints the user name and puts the punch type
	 * in the file name.
	 */
	String userName;
	String punchType;
}
