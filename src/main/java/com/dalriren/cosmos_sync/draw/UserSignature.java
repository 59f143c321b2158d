/*
 * A full-screen, landscape activity where the user draws a signature with a finger onto an
 * in-memory bitmap shown in an ImageView. The user can then save it as a JPEG with a footer
 * underneath that holds the folder, the time, the last known position and an info text picked from
 * preferences. onCreate reads the "signatureText" preference, sets up the view, sizes the bitmap
 * from the display and fixes the output path. Touch events draw line segments onto the bitmap.
 * Network location updates run between onResume and onPause and feed currentLocation and
 * locationText, which saveSignature reads. The Back key asks whether to save only after something
 * has been drawn.
 */
package com.dalriren.cosmos_sync.draw;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore.Images;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalriren.cosmos_sync.AudioRec;
import com.dalriren.cosmos_sync.R;
import com.dalriren.cosmos_sync.util.StoragePaths;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UserSignature extends Activity implements View.OnClickListener, View.OnTouchListener { 
	
	ImageButton resetButton;
	ImageButton saveButton;
	ImageButton audioRecButton;
	ImageView imageView;
	String signaturePath;
	/**
	 * signatureBitmap is the drawing surface behind signCanvas and the image shown in imageView.
	 * resetCanvas replaces it, and saveSignature recycles it.
	 */
	Bitmap blankBitmap=null, signatureBitmap, tempBitmap=null;
	Canvas signCanvas;
	Paint strokePaint;
	/**
	 * The prev and curr values are in bitmap pixels, not view pixels. touchScale converts between
	 * the two, and prevX/prevY hold the end of the last drawn segment.
	 */
	float prevX=0, prevY=0, currX=0, currY=0, touchScale=1;
	/**
	 * These defaults are replaced in onCreate with values derived from the display size, before
	 * the first resetCanvas call.
	 */
	int canvasHeight = 300, canvasWidth = 900, spareCount=0;
	/**
	 * Set when a finger lifts and cleared on a confirmed reset. It decides whether Back shows the
	 * save dialog or simply finishes.
	 */
	Boolean isDirty=false;
	
	SharedPreferences preferences = null;  
	LocationManager locationManager=null;
	LocationListener locationListener=null;
	/**
	 * A fresh Location reports latitude, longitude and accuracy as 0, so the footer shows zeros
	 * until the first location update arrives.
	 */
	Location currentLocation = new Location("dummyprovider");
	/**
	 * Each update passes the previous value to LocationFormatter, which returns the new text.
	 */
	String locationText="";
	
	/**
	 * Wraps text to the given pixel width with a StaticLayout and returns a bitmap exactly that
	 * wide and as tall as the laid-out text, with black text of pixel size `size` on white.
	 */
	public static Bitmap renderText(String text, int width, int size) {
		TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG); 
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setColor(Color.BLACK);
		textPaint.setTextSize(size);
		StaticLayout sl = new StaticLayout(text, textPaint, width, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
		// RGB_565 has no alpha channel, so the bitmap is filled with white before the text is
		// drawn over it.
		Bitmap bm = Bitmap.createBitmap(width, sl.getHeight(), Bitmap.Config.RGB_565);
		Canvas canvasTemp = new Canvas(bm);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		canvasTemp.drawPaint(paint);
		canvasTemp.save();
		canvasTemp.translate(0,0);
		sl.draw(canvasTemp);
		canvasTemp.restore();
		return bm;
	}
	
	/**
	 * Does nothing while signatureBitmap is null. On success it writes the composed image to
	 * signaturePath, recycles all three bitmaps and finishes. On an exception it only logs and
	 * shows the error, and the drawing stays open for another try.
	 */
	protected void saveSignature() {
		if (signatureBitmap != null) {
			ContentValues values = new ContentValues(3);
			values.put(Images.ImageColumns.DISPLAY_NAME, "Signature");
			TextView text = (TextView) findViewById(R.id.userSignInfo);
			File file=new File(signaturePath);
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			
			// footer below the signature: folder, time, position and info text
			SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd_HH.mm");
			// The footer is as wide as the signature, so the two bitmaps stack exactly. Its text
			// size is the width divided by 53.3333: a 1920-pixel-wide signature gives 36-pixel
			// text, and a 1280-pixel one gives 24.
			Bitmap text2Bitmap = renderText(
				this.getString(R.string.folder)+StoragePaths.getFolderPath(this)+"\n"	
				+ dateformat.format(new Date())
				+ "\nLat: "
				+ currentLocation.getLatitude()
				+ " Long: "
				+ currentLocation.getLongitude()
				+ " P: " + currentLocation.getAccuracy() + "m" + 
				"        " + locationText + "\n\n" +
				text.getText(), signatureBitmap.getWidth(), (int)(signatureBitmap.getWidth()/53.3333));
			// The combined image is the signature height plus the footer height. For example, 540
			// + 200 gives 740 pixels, in the signature's own bitmap config.
			Bitmap newbitmap = Bitmap.createBitmap(
				signatureBitmap.getWidth(), // ancho
				signatureBitmap.getHeight() + text2Bitmap.getHeight(), // altura
				signatureBitmap.getConfig()); // configuración

			Canvas canvasToSave = new Canvas(newbitmap);

			// An identity matrix places the signature at the origin. The footer is then drawn
			// starting at y = signature height, directly below it.
			canvasToSave.drawBitmap(signatureBitmap,new Matrix(), null);

			canvasToSave.drawBitmap(text2Bitmap,0, signatureBitmap.getHeight(), null);	
			try {
				BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
				// Encodes the image as a JPEG at quality 90 into the file at signaturePath.
				newbitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
				bos.close();
				Toast toast = Toast.makeText(this, R.string.signature_saved, Toast.LENGTH_SHORT);
				signatureBitmap.recycle();
				text2Bitmap.recycle();
				newbitmap.recycle();
				
				toast.show();
				// The view drops its reference because signatureBitmap was just recycled and must
				// not be drawn again.
				imageView.setImageBitmap(null);
				this.finish();
			} catch (Exception e) {
				Log.v("EXCEPTION", e.toString());
				Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * "Yes" tries to save, and the activity finishes only if that succeeds. "No" finishes at once
	 * and discards the drawing.
	 */
	protected void showSaveDialog() {
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle(R.string.signature_save_title);
		ad.setMessage(R.string.signature_save_msg);
		ad.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
				saveSignature();
			}
		});
		ad.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
				finish();
			}
		});
		ad.show();
	}
	
	/**
	 * Needs canvasWidth and canvasHeight set first. It recycles the old bitmaps and creates new
	 * ones of that size. It paints the new signature bitmap white and shows it, so the drawing
	 * surface starts empty. Exceptions are only logged.
	 */
	protected void resetCanvas() {
		try {
			if (blankBitmap != null) {
				blankBitmap.recycle();
			}
			if (signatureBitmap != null) {
				signatureBitmap.recycle();
			}
			signatureBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.RGB_565);
			blankBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.RGB_565);
			signCanvas = new Canvas(signatureBitmap);
			// This white fill is the background of the saved JPEG; strokes are drawn in black on
			// top of it.
			signCanvas.drawColor(Color.WHITE);
			imageView.setImageBitmap(signatureBitmap);
			imageView.setOnTouchListener(this);
		} catch (Exception e) {
			Log.v("ERROR", e.toString());
		}
	}
	
	/**
	 * Runs only when the "gps_on" preference is true, which is the default. It registers a new
	 * listener on the network provider with a minimum interval of 100 ms and a minimum distance of
	 * 10 m. onResume calls it, and onPause and onStop unregister the listener.
	 */
	public void startLocationUpdates() {
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
				"gps_on", true)) {
			// Acquire a reference to the system Location Manager
			locationManager = (LocationManager) this
					.getSystemService(Context.LOCATION_SERVICE);
			locationListener = new GpsLocationListener();
			// Register the listener with the Location Manager to receive location
			// updates
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 100, 10,
					locationListener);
		}
	}
	
	@Override
	public void onClick(View v) {
		// A reset needs confirmation. "Yes" clears isDirty and replaces the bitmap with a blank
		// one. "No" just closes the dialog.
		if (v == resetButton) {
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			ad.setTitle(R.string.signature_reset_title);
			ad.setMessage(R.string.signature_reset_msg);
			ad.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int arg1) {
					isDirty = false;
					resetCanvas();
				}
			});
			ad.setNegativeButton(R.string.no, null);
			ad.show();
		} else if (v == saveButton) {
				// Saves immediately without a confirmation dialog, even if nothing has been drawn.
				saveSignature();
		} else if (v == audioRecButton){
			// Without a microphone feature, only a toast is shown.
			if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE)) {
				try {
					// The audio file is named after the signature, with ".jpg" replaced by ".mp3"
					// and resolved through StoragePaths, so the recording pairs with the image.
					String audioPath = StoragePaths.getAudioFilePath(this, 
							signaturePath.replace(".jpg", ".mp3"));
					File audioFile = new File(audioPath);		
					// Implicit intent to an external recorder. If no activity handles it,
					// startActivity throws ActivityNotFoundException and the built-in AudioRec is
					// used instead.
					Intent intent = new Intent("com.dalriren.vrec");
					intent.putExtra("Path", audioPath);
					intent.putExtra("AutoRec", true);
					intent.putExtra("QuitAtStop", true);
					SharedPreferences pref=PreferenceManager.getDefaultSharedPreferences(this);
					// 44100 Hz is requested only when "audioCDQuality" is true, which is the
					// default. Otherwise the recorder chooses its own rate.
					if (pref.getBoolean("audioCDQuality", true)){
						intent.putExtra("sampleRate", 44100);					
					}
					intent.putExtra("nameShown", audioFile.getName().replace(" ","/"));
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Intent intent = new Intent(UserSignature.this, AudioRec.class);
					// The fallback records to an ".m4a" path derived directly from signaturePath,
					// not through getAudioFilePath.
					intent.putExtra("Path", signaturePath.replace(".jpg", ".m4a"));
					intent.putExtra("AutoRec", true);
					intent.putExtra("QuitAtStop", true);
					startActivity(intent);
				} 
			} else {
				Toast.makeText(UserSignature.this, R.string.main_no_mic, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature must run before setContentView, otherwise Android throws.
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.usersignature);
		imageView = (ImageView) findViewById(R.id.ChoosenImageView);
		resetButton = (ImageButton) findViewById(R.id.ChoosePictureButton);
		saveButton = (ImageButton) findViewById(R.id.SavePictureButton);
		audioRecButton = (ImageButton) findViewById(R.id.SignAudioRec);
		
		final TextView infoView =(TextView) findViewById(R.id.userSignInfo);
		final SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		// An empty preference is seeded with the default string resource and committed, so the
		// read below always finds at least that text.
		if (preferences.getString("signatureText", "")
				.equals("")) {
			preferences.edit().putString("signatureText", this.getString(R.string.signatureText)).commit();	
		}
		// Entries are separated by ";;", and each entry is "header!!...!!text". The first part is
		// the header and the last part is the info text. For example, "Work!!Approved" gives
		// header "Work" and text "Approved". An entry without "!!" is both header and text.
		final String [] signatures=preferences.getString("signatureText", "").split(";;");
		
		
		// With a single entry its header is ignored, and the text is shown without asking the
		// user.
		if (signatures.length==1){
			String [] sig = signatures[0].split("!!");
			infoView.setText(sig[sig.length-1]);
			// A long press shares the current info text as plain text through a chooser. Returning
			// false leaves the long click unconsumed.
			infoView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					
					SharedPreferences preferences = PreferenceManager
							.getDefaultSharedPreferences(UserSignature.this);
					Intent emailIntent = new Intent(
							android.content.Intent.ACTION_SEND);
					emailIntent.setType("text/plain");
					CharSequence aEmailBody = infoView
							.getText();
					emailIntent.putExtra(
							android.content.Intent.EXTRA_TEXT, aEmailBody);
					UserSignature.this.startActivity(Intent.createChooser
						(emailIntent, getResources().getString(R.string.sharevia)));
					
					return false;
				}
			});			
		
			
		} else {
			AlertDialog.Builder dlg = new AlertDialog.Builder(this);
			dlg.setTitle(R.string.pleaseSelect);
			// The user must pick an entry or press Cancel. Cancel clears the image and closes the
			// activity.
			dlg.setCancelable(false);
			List<String> headers = new ArrayList<String>();
			for (int i = 0; i < signatures.length; i++) {
				String [] sig  = signatures[i].split("!!");
				headers.add(sig[0]);
			}
			final String[] headersArray = headers
					.toArray(new String[headers.size()]);
			final ArrayAdapter<String> headerAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_dropdown_item_1line, headersArray);
			dlg.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					imageView.setImageBitmap(null);
					UserSignature.this.finish();
				}
			});
			// which indexes signatures directly, because headersArray was built from signatures in
			// the same order.
			dlg.setAdapter(headerAdapter, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, final int which) {
					String [] sig = signatures[which].split("!!");
					infoView.setText(sig[sig.length-1]);
					infoView.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							
							SharedPreferences preferences = PreferenceManager
									.getDefaultSharedPreferences(UserSignature.this);
							Intent emailIntent = new Intent(
									android.content.Intent.ACTION_SEND);
							emailIntent.setType("text/plain");
							CharSequence aEmailBody = infoView
									.getText();
							emailIntent.putExtra(
									android.content.Intent.EXTRA_TEXT, aEmailBody);
							UserSignature.this.startActivity(Intent.createChooser
								(emailIntent, getResources().getString(R.string.sharevia)));
							
							return false;
						}
					});
				}
			});
			dlg.show();
		}
		saveButton.setOnClickListener(this);
		resetButton.setOnClickListener(this);
		imageView.setOnTouchListener(this);
		audioRecButton.setOnClickListener(this);
		strokePaint = new Paint();
		strokePaint.setColor(Color.BLACK);
		strokePaint.setStrokeWidth(3);
		Display display = getWindowManager().getDefaultDisplay(); 
		Point size = new Point();
		display.getSize(size);
		// The bitmap is as wide as the display and half as tall. For example, a 1920×1080 size
		// gives 1920×540.
		canvasWidth = size.x;
		canvasHeight = size.y/2;
		resetCanvas();
		// The path is built once per activity instance. The audio paths in onClick are derived
		// from it too, so they must be built after this runs.
		signaturePath = StoragePaths.buildTimestampedPath(this, ".jpg", "signature");
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d("key press",String.valueOf(event.getKeyCode()));
		boolean handled;
		switch (keyCode) {
		// Back is always consumed here. With unsaved strokes it asks whether to save; otherwise it
		// clears the view and finishes.
		case KeyEvent.KEYCODE_BACK:
			if (isDirty)
				showSaveDialog();
			else {
				imageView.setImageBitmap(null);	
				finish();
			}
			handled=true;
			break;
		default:
			handled = super.onKeyDown(keyCode, event);
			break;
		}
		return handled;
	}
	
	public void onPause() {
		super.onPause();
		// locationManager stays null when "gps_on" is off, so there is nothing to unregister.
		if (locationManager != null) {
			locationManager.removeUpdates(locationListener);
		}
	}

	public void onResume() {
		super.onResume();
		startLocationUpdates();
	}

	public void onStop() {
		super.onStop();
		if (locationManager != null) {
			locationManager.removeUpdates(locationListener);
		}
		System.gc();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
		if (signatureBitmap != null){
			// map view coordinates onto the bitmap
			touchScale = canvasWidth/(float)imageView.getWidth();
			switch (action) {
			// DOWN only records the starting point. MOVE draws a segment and advances the start.
			// UP draws the last segment and marks the drawing dirty, so a tap without movement
			// draws a line from the down point to the up point.
			case MotionEvent.ACTION_DOWN:
				prevX = touchScale*event.getX();
				prevY = touchScale*event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				currX = touchScale*event.getX();
				currY = touchScale*event.getY();
				signCanvas.drawLine(prevX, prevY, currX, currY, strokePaint);
				imageView.invalidate();
				prevX = currX;
				prevY = currY;
				break;
			case MotionEvent.ACTION_UP:
				currX = touchScale*event.getX();
				currY = touchScale*event.getY();
				isDirty = true;
				signCanvas.drawLine(prevX, prevY, currX, currY, strokePaint);
				imageView.invalidate();
				break;
			}
		}
		// Returning true, even when there is no bitmap, consumes ACTION_DOWN, which is needed for
		// the MOVE and UP events of the same gesture to arrive here.
		return true;
	}
	
	public class GpsLocationListener implements LocationListener {


		@Override
		public void onLocationChanged(Location location) {
			if (location != null) {
				Log.d("LOCATION CHANGED", location.getLatitude() + "");
				Log.d("LOCATION CHANGED", location.getLongitude() + "");
				currentLocation = location;
				// Keeps the newest fix for the footer and refreshes locationText from it.
				locationText=com.dalriren.cosmos_sync.util.LocationFormatter.formatLocation(
						UserSignature.this, currentLocation, locationText);
			}
		}

		/**
		 * Fires for the disabling of any provider, not only the one requested.
		 */
		public void onProviderDisabled(String provider) {
			Toast.makeText(UserSignature.this, R.string.gps_error, Toast.LENGTH_LONG).show();
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}
}
