/*
 * Lets the user annotate one image file in a full-screen landscape activity and save the result as
 * a JPEG. loadImage decodes the file, downsampled to fit maxHeight and maxWidth, onto a mutable
 * bitmap. onTouch then draws freehand lines, circles, arrows and double arrows on it through the
 * shared canvas and paint, scaling view coordinates into bitmap pixels. Each gesture or text
 * placement first copies the bitmap into backupBitmap, which the choose-picture button restores as
 * a one-step undo. Colour, mode and thickness persist in the private "drawModule" preferences.
 * initialize must run after the views are found, since it sets up paint before chooseColor,
 * chooseMode and loadImage use it.
 */
package com.dalriren.cosmos_sync.draw;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff.Mode;
import android.graphics.Rect;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;
import android.widget.VerticalSeekBar;

import com.dalriren.cosmos_sync.R;
import com.dalriren.cosmos_sync.util.StoragePaths;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Handles clicks for the choose-picture and save buttons and touches on the image views itself, so
 * both interfaces work on this one instance's shared fields.
 */
public class DrawImage extends Activity implements View.OnClickListener, View.OnTouchListener {

	ImageView chosenImageView, previewImageView, colorCircle;
	ImageButton choosePictureButton, savePictureButton, modeButton;
	private VerticalSeekBar thicknessBar;
	/**
	 * bitmap is the mutable drawing surface that canvas writes to and chosenImageView shows.
	 * sourceBitmap is the decoded file it was copied from and the basis for scale. previewBitmap
	 * backs the thickness preview. backupBitmap holds the one-level undo copy and is null when
	 * there is nothing to undo.
	 */
	Bitmap bitmap, sourceBitmap = null, previewBitmap = null, backupBitmap;
	Canvas canvas, previewCanvas;
	Paint paint;
	Matrix matrix;
	/**
	 * startX, startY, endX and endY are in bitmap pixels, already multiplied by scale. scale is
	 * bitmap pixels per view pixel, computed on the first touch.
	 */
	float startX = 0.0f, startY = 0.0f, endX = 0.0f, endY = 0.0f, scale = 1.0f;
	/**
	 * thickness is the seek bar value, 0 to 14. colorIndex cycles in chooseColor and mode cycles
	 * in chooseMode, and both are advanced before use.
	 */
	int thickness = 7, maxHeight = 2048, maxWidth = 2048, colorIndex = 0, extraIndex = 1, mode = 0;
	/**
	 * modified makes the back key ask before leaving. scaleReady stays true once scale is set,
	 * even when loadImage reloads the file.
	 */
	Boolean modified = false, scaleReady = false;
	String imagePath;
	// "site folder subfolder" of an online file: the result then goes to the user folder.
	String folderTag;
	SharedPreferences prefs = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The launching intent must carry extras, because getExtras returns null without them and
		// the next line would then throw. The first key holds the path of the image file to edit.
		Bundle extras = getIntent().getExtras();
		imagePath = extras.getString("com.nostra13.example.universalimageloader.IMAGES");
		folderTag = extras.getString("Path");
		maxHeight = extras.getInt("height", 2048);
		maxWidth = extras.getInt("height", 2048);
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		// Window features must be requested before setContentView, or requestWindowFeature throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.drawimageannotate);
		chosenImageView = (ImageView) findViewById(R.id.ChoosenImageView);
		previewImageView = (ImageView) findViewById(R.id.PreviewImageView);
		choosePictureButton = (ImageButton) findViewById(R.id.ChoosePictureButton);
		savePictureButton = (ImageButton) findViewById(R.id.SavePictureButton);
		modeButton = (ImageButton) findViewById(R.id.chooseMode);
		thicknessBar = (VerticalSeekBar) findViewById(R.id.thickness);
		colorCircle = (ImageView) findViewById(R.id.ColorCircle);
		// Called only after every view is found, because initialize configures those views and
		// loads the image into them.
		initialize();
	}//oncreate

	/**
	 * Writes the raw indices, not the colours. initialize subtracts one on reading, because
	 * chooseColor and chooseMode add one before switching.
	 */
	private void savePreferences() {
		prefs.edit().putInt("color", colorIndex).commit();
		prefs.edit().putInt("mode", mode).commit();
		prefs.edit().putInt("thick", thickness).commit();
	}

	public void initialize() {
		colorCircle.setColorFilter(Color.RED, Mode.SRC_ATOP);
		savePictureButton.setOnClickListener(this);
		choosePictureButton.setOnClickListener(this);
		chosenImageView.setOnTouchListener(this);
		previewImageView.setVisibility(View.INVISIBLE);
		ImageButton annotateButton = (ImageButton) findViewById(R.id.ButtonText);
		annotateButton.setOnClickListener(addTextClickListener);
		annotateButton.setOnLongClickListener(shortcutLongClickListener);
		prefs = getSharedPreferences("drawModule", Context.MODE_PRIVATE);
		paint = new Paint();
		paint.setColor(Color.RED);
		// Example: a stored 0 becomes -1 here, and chooseColor advances it to 0, red. A stored -1
		// (magenta) becomes -2 and advances back to -1. Passing null is harmless because
		// chooseColor never reads its View.
		colorIndex = prefs.getInt("color", 0) - 1;
		chooseColor(null);
		// Same offset for mode: a stored 3 becomes 2, and chooseMode advances it back to 3, the
		// single arrow, and sets the matching icon.
		mode = prefs.getInt("mode", 0) - 1;
		chooseMode(null);
		thickness = prefs.getInt("thick", 7);
		// Progress runs from 0 to 14. The preview stroke width therefore spans 8 to 22 view
		// pixels, and the size factor (thickness + 4) / 4, an integer division, spans 1 to 4.
		thicknessBar.setMax(14);
		thicknessBar.setProgress(thickness);
		thicknessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only the preview uses this width as it stands. Strokes on the image reset the
				// width from thickness and scale at each touch.
				paint.setStrokeWidth(progress + 8);
				thickness = progress;
				drawPreview();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// The preview is visible only while the bar is being dragged.
				previewImageView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				previewImageView.setVisibility(View.INVISIBLE);
			}
		});
		System.gc();
		loadImage();
	}

	/**
	 * A plain tap opens the text dialog empty. A long press on the same button goes through
	 * shortcutLongClickListener instead.
	 */
	View.OnClickListener addTextClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			addText("");
		}
	};

	/**
	 * Opens a dialog that stamps text across the image, horizontally centred, at the bottom or top
	 * edge. text pre-fills the field, and only an empty text forces the soft keyboard open.
	 * modified is set as soon as the dialog opens, so even a cancelled entry makes back ask before
	 * leaving.
	 */
	public void addText(String text) {
		modified = true;
		LayoutInflater factory = LayoutInflater.from(getBaseContext());
		final View textEntryView = factory.inflate(R.layout.annotatetxtarrow, null);
		AlertDialog.Builder alertTextBuilder = new AlertDialog.Builder(this);
		alertTextBuilder.setView(textEntryView);

		final EditText textArea = (EditText) textEntryView.findViewById(R.id.arrowtextarea);
		textArea.setText(text);

		ImageButton shortcutTextButton = (ImageButton) textEntryView.findViewById(R.id.shortcutarrowtext);
		shortcutTextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shortcut words are kept in the default preferences as one ';'-separated string.
				// When that string is empty it is seeded from the string resource first. Picking a
				// word replaces the field's text.
				SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(DrawImage.this);
				if (config.getString("drawShortcutWords", "").equals("")) {
					config.edit().putString("drawShortcutWords", getString(R.string.drawShortcutWords)).commit();
				}
				final String shortcutWords[] = config.getString("drawShortcutWords", "").split(";");

				if ((shortcutWords.length >= 1)) {
					AlertDialog.Builder shortcutBuilder = new AlertDialog.Builder(DrawImage.this);
					final ArrayAdapter<String> adapter = new ArrayAdapter<String>(DrawImage.this, android.R.layout.simple_list_item_1, shortcutWords);

					shortcutBuilder.setTitle(R.string.draw_text_title);
					shortcutBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					shortcutBuilder.setAdapter(adapter, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							textArea.setText(adapter.getItem(which));
						}
					});
					shortcutBuilder.show();
				}
			}
		});

		alertTextBuilder.setTitle(R.string.draw_text_title);

		// Bottom placement. A copy is taken first, so the undo button removes the text. If bitmap
		// is null because onStop or save released it, nothing is drawn.
		alertTextBuilder.setPositiveButton(R.string.draw_bottom, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = textArea.getText().toString();
				if (bitmap != null) {
					try {
						System.gc();
						backupBitmap = bitmap.copy(bitmap.getConfig(), true);
					} catch (Exception e) {
						Log.v("ERROR", e.toString());
					}
					// Text size is 60 times the size factor times scale, and the factor uses
					// integer division. Thickness 7 gives (7 + 4) / 4 = 2, so with scale 1.5 the
					// size is 60 * 3 = 180 pixels.
					paint.setTextSize((int) (60 * ((thickness + 4) / 4 * scale)));
					paint.setStyle(Paint.Style.FILL);
					Rect bounds = new Rect();
					paint.getTextBounds(value, 0, value.length(), bounds);
					int newx = ((bitmap.getWidth() - bounds.width()) / 2);
					// The baseline sits 100 factor-scaled pixels above the bottom edge, then moves
					// down by the text height and by 30. Example: bitmap height 1000, factor 2,
					// scale 1 and text height 90 give 90 + 1000 - 200 + 30 = 920.
					int newy = ((int) (bounds.height() + bitmap.getHeight() - 100 * ((thickness + 4) / 4 * scale)));
					newy += 30;
					paint.setStrokeWidth(2);
					canvas.drawText(value, newx, newy, paint);
					chosenImageView.invalidate();
				}
			}
		});
		// Top placement uses the same centring. The baseline sits one text height plus 30
		// factor-scaled pixels below the top edge, so factor 2, scale 1 and text height 90 give
		// 150.
		alertTextBuilder.setNeutralButton(R.string.draw_top, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = textArea.getText().toString();
				if (bitmap != null) {
					try {
						System.gc();
						backupBitmap = bitmap.copy(bitmap.getConfig(), true);
					} catch (Exception e) {
						Log.v("ERROR", e.toString());
					}
					paint.setTextSize((int) (60 * ((thickness + 4) / 4 * scale)));
					paint.setStyle(Paint.Style.FILL);
					Rect bounds = new Rect();
					paint.getTextBounds(value, 0, value.length(), bounds);
					int newx = ((bitmap.getWidth() - bounds.width()) / 2);
					int newy = ((int) (bounds.height() + 30 * ((thickness + 4) / 4 * scale)));

					canvas.drawText(value, newx, newy, paint);
					chosenImageView.invalidate();
				}
			}
		});
		alertTextBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		alertTextBuilder.create().show();

		// A dialog pre-filled from the shortcut list does not force the keyboard open.
		if (text.isEmpty()) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		}
	}

	/**
	 * A long press shows the shortcut list first and then opens addText with the chosen word
	 * filled in. Cancelling the list opens nothing.
	 */
	View.OnLongClickListener shortcutLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {

			SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(DrawImage.this);
			if (config.getString("drawShortcutWords", "").equals("")) {
				config.edit().putString("drawShortcutWords", getString(R.string.drawShortcutWords)).commit();
			}
			final String shortcutWords[] = config.getString("drawShortcutWords", "").split(";");

			if ((shortcutWords.length >= 1)) {
				AlertDialog.Builder alertTextBuilder = new AlertDialog.Builder(DrawImage.this);
				final ArrayAdapter<String> adapter = new ArrayAdapter<String>(DrawImage.this, android.R.layout.simple_list_item_1, shortcutWords);

				alertTextBuilder.setTitle(R.string.draw_text_title);

				alertTextBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				alertTextBuilder.setAdapter(adapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						addText(adapter.getItem(which));
					}
				});
				alertTextBuilder.show();
			}
			// Consumed, so releasing the button does not also fire the click's empty text dialog.
			return true;
		}
	};

	/**
	 * Writes bitmap, then releases every bitmap and finishes the activity. When bitmap is null, as
	 * after onStop, it only saves the preferences and the activity stays open. Preferences are
	 * saved first, so they persist even if the write fails.
	 */
	protected void saveImage() {
		savePreferences();
		ContentValues values;
		File newFile;
		String newFileName;
		if (bitmap != null) {
			values = new ContentValues(3);
			values.put(MediaStore.Images.Media.DISPLAY_NAME, "Draw On Me");
			// With a folderTag, the output goes into the user folder, named by the tag, a space
			// and the source file name. Without one, it sits beside the source file.
			String basePath = folderTag == null ? imagePath
					: StoragePaths.getUserFolderPath(this) + folderTag + " " + new File(imagePath).getName();
			newFileName = basePath;
			//check if file exists or no annotation
			if (!newFileName.contains("_annotated")) {
				// A name that already contains _annotated is overwritten in place. Otherwise count
				// starts at -1, so the first try carries no number. photo.png becomes
				// photo_annotated.jpg, then photo_annotated_00.jpg, _01 and so on until a free
				// name is found.
				int count = -1;
				do {
					newFileName = basePath.substring(0, basePath.lastIndexOf(".")) + "_annotated.jpg";
					if (count != -1) {
						newFileName = newFileName.replace(".jpg", "_" + String.format("%02d", count) + ".jpg");
					}
					count++;
				} while ((new File(newFileName).exists()));

			}
			newFile = new File(newFileName);
			try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(newFile))) {
				// The output is always JPEG at quality 90, whatever the source format. compress
				// reports a failed write (storage full) by returning false.
				if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
					throw new IOException("JPEG not written: " + newFileName);
				}
				// Closed here so a failed flush is caught before the success toast.
				out.close();
				Toast.makeText(DrawImage.this, R.string.draw_saved, Toast.LENGTH_SHORT).show();
				// Reached only after the write and close succeed. On failure the catch returns
				// before this point and leaves every bitmap in place.
				if (bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
					bitmap = null;
				}
				if (backupBitmap != null && !(backupBitmap.isRecycled())) {
					backupBitmap.recycle();
					backupBitmap = null;
				}
				if (sourceBitmap != null && !(sourceBitmap.isRecycled())) {
					sourceBitmap.recycle();
					sourceBitmap = null;
				}
				matrix = null;
				canvas = null;
			} catch (Exception e) {
				Log.v("EXCEPTION", e.toString());
				// Nothing was saved: the drawing stays open, to save again or discard with back.
				Toast.makeText(DrawImage.this, e.toString(), Toast.LENGTH_LONG).show();
				return;
			}
			// Clearing the views drops their references to the recycled bitmaps before finish.
			chosenImageView.setImageBitmap(null);
			previewImageView.setImageBitmap(null);
			colorCircle.setImageBitmap(null);

			finish();
		}
	}

	/**
	 * Shown on back after any change. Yes goes through saveImage, and no releases the bitmaps and
	 * finishes without writing anything.
	 */
	protected void confirmDiscard() {
		AlertDialog.Builder confirmDialog = new AlertDialog.Builder(DrawImage.this);
		confirmDialog.setTitle(R.string.draw_save_title);
		confirmDialog.setMessage(R.string.draw_save_msg);
		confirmDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				saveImage();
			}
		});

		confirmDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					if (bitmap != null && !bitmap.isRecycled()) {
						bitmap.recycle();
						bitmap = null;
					}
					if (backupBitmap != null && !(backupBitmap.isRecycled())) {
						backupBitmap.recycle();
						backupBitmap = null;
					}
					// previewBitmap and sourceBitmap are only dropped here, not recycled.
					previewBitmap = null;
					sourceBitmap = null;
					matrix = null;
					canvas = null;
				} catch (Exception e) {
					Log.v("EXCEPTION", e.getMessage());
				}
				chosenImageView.setImageBitmap(null);
				previewImageView.setImageBitmap(null);
				colorCircle.setImageBitmap(null);
				System.gc();
				finish();
			}
		});
		confirmDialog.show();
	}


	/**
	 * Advances the pen colour one step and tints colorCircle to match. The View argument is never
	 * read. The order is red 0, green 1, blue 2, yellow 3, then magenta. Magenta is reached at 4,
	 * or at -1 from preferences, and is stored as -1, so the next call wraps to red at 0.
	 */
	public void chooseColor(View v) {
		colorIndex++;
		switch (colorIndex) {
			case -1:
			case 4:
				paint.setColor(Color.MAGENTA);
				colorCircle.setColorFilter(Color.MAGENTA, Mode.SRC_ATOP);
				colorIndex = -1;//forcing this inc the index, it restarts at 0
				break;
			case 0:
				paint.setColor(Color.RED);
				colorCircle.setColorFilter(Color.RED, Mode.SRC_ATOP);
				break;
			case 1:
				paint.setColor(Color.GREEN);
				colorCircle.setColorFilter(Color.GREEN, Mode.SRC_ATOP);
				break;
			case 2:
				paint.setColor(Color.BLUE);
				colorCircle.setColorFilter(Color.BLUE, Mode.SRC_ATOP);
				break;
			case 3:
				paint.setColor(Color.YELLOW);
				colorCircle.setColorFilter(Color.YELLOW, Mode.SRC_ATOP);
				break;
		}
	}

	/**
	 * Advances the drawing mode and shows its icon. In onTouch, 1 is freehand, 2 a circle, 3 a
	 * single arrow, 4 an arrow followed by a text dialog, and 0 a double arrow with a text dialog.
	 * 4 advances to 5, which is stored as 0. A value outside 0 to 5 matches no case, so mode and
	 * icon stay as they are.
	 */
	public void chooseMode(View v) {
		mode = mode + 1;
		switch (mode) {
			case 5:
			case 0:
				modeButton.setImageResource(R.drawable.double_arrow_text);
				mode = 0;
				break;
			case 4:
				modeButton.setImageResource(R.drawable.arrow_text);
				break;
			case 3:
				modeButton.setImageResource(R.drawable.arrow);
				break;
			case 2:
				modeButton.setImageResource(R.drawable.draw_circle);
				break;
			case 1:
				modeButton.setImageResource(R.drawable.free);
				break;
		}
	}

	/**
	 * Releases any earlier bitmaps, then decodes imagePath twice: first only its dimensions, then
	 * the pixels with a sample size. The pixels are drawn onto a fresh bitmap of the same size and
	 * config, because decoded bitmaps are immutable and the canvas needs a mutable one.
	 */
	protected void loadImage() {
		try {
			if (sourceBitmap != null) {
				sourceBitmap.recycle();
				sourceBitmap = null;
			}
			if (bitmap != null) {
				bitmap.recycle();
				bitmap = null;
			}
			if (backupBitmap != null) {
				backupBitmap.recycle();
				backupBitmap = null;
			}
			BitmapFactory.Options o = new BitmapFactory.Options();
			// With inJustDecodeBounds set, the decode fills outWidth and outHeight and returns
			// null, so sourceBitmap stays null until the second decode.
			o.inJustDecodeBounds = true;
			o.inDither = true;
			sourceBitmap = BitmapFactory.decodeFile(imagePath, o);
			int sampleSize = 1;
			// The sample size is the smaller of the two rounded ratios. Example with limits of
			// 2048: an image 4096 high and 3000 wide gives round(2.0) = 2 and round(1.46) = 1, so
			// sampleSize is 1 and the image decodes at full size.
			if (o.outHeight > maxHeight || o.outWidth > maxWidth) {
				sampleSize = Math.round((float) o.outHeight / (float) (maxHeight));
				int widthScale = Math.round((float) o.outWidth / (float) (maxWidth));
				if (sampleSize > widthScale) {
					sampleSize = widthScale;
				}
			}
			o.inSampleSize = sampleSize;
			o.inJustDecodeBounds = false;
			// Once the out-of-memory handler below commits this flag, later loads here decode as
			// RGB_565. That config uses half the memory per pixel of the default ARGB_8888 and has
			// no alpha.
			if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("16bitDraw", false)) {
				o.inPreferredConfig = Bitmap.Config.RGB_565;
			}
			sourceBitmap = BitmapFactory.decodeFile(imagePath, o);
			bitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), sourceBitmap.getConfig());
			Log.d("BMP Config", sourceBitmap.getConfig().toString());
			canvas = new Canvas(bitmap);
			matrix = new Matrix();
			canvas.drawBitmap(sourceBitmap, matrix, paint);
			chosenImageView.setImageBitmap(bitmap);
			chosenImageView.setOnTouchListener(this);
		} catch (Exception e) {
			Log.v("ERROR", e.toString());
			sourceBitmap = null;
			matrix = null;
			canvas = null;
			System.gc();
			Toast.makeText(DrawImage.this, e.toString(), Toast.LENGTH_SHORT).show();
			finish();
		} catch (OutOfMemoryError oom) {
			Log.v("ERROR", oom.toString());
			sourceBitmap = null;
			matrix = null;
			canvas = null;
			System.gc();
			PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("16bitDraw", true).commit();
			maxHeight = ((maxHeight / 3) * 2);
			maxWidth = ((maxWidth / 3) * 2);
			if (maxHeight < 400) {
				Toast.makeText(DrawImage.this, oom.toString(), Toast.LENGTH_SHORT).show();
				finish();
			} else {
				// The relaunch carries the "height" extra (and Path), which onCreate reads for both
				// limits. The 16-bit flag is already committed, so the next decode uses RGB_565.
				Intent intent = new Intent(getBaseContext(), DrawImage.class);
				intent.putExtra("com.nostra13.example.universalimageloader.IMAGES", imagePath);
				intent.putExtra("height", maxHeight);
				intent.putExtra("Path", folderTag);
				startActivity(intent);
				finish();
			}
		}
	}

	/**
	 * Renders a sample of the current mode, colour and thickness into a bitmap the size of the
	 * preview view, in view pixels without scale. The sample line runs from (40, 40) to 40 pixels
	 * inside the bottom-right corner. If the view has zero width or height, createBitmap throws
	 * and the catch only logs it.
	 */
	protected void drawPreview() {
		try {
			if (previewBitmap != null) {
				previewBitmap.recycle();
				previewBitmap = null;
			}

			int canvasWidth = previewImageView.getWidth();
			int canvasHeight = previewImageView.getHeight();
			previewBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
			previewCanvas = new Canvas(previewBitmap);
			matrix = new Matrix();
			previewCanvas.drawBitmap(previewBitmap, matrix, paint);
			previewImageView.setImageBitmap(previewBitmap);
			// Touches on the preview view also reach onTouch.
			previewImageView.setOnTouchListener(this);
			if (mode == 1) {
				// Freehand sample: a three-segment zigzag across the view.
				previewCanvas.drawLine(20, 20, canvasWidth / 4, canvasHeight / 5, paint);
				previewCanvas.drawLine(canvasWidth / 4, canvasHeight / 5, canvasWidth * 2 / 4, canvasHeight * 3 / 5, paint);
				previewCanvas.drawLine(canvasWidth * 2 / 4, canvasHeight * 3 / 5, canvasWidth - 20, canvasHeight - 20, paint);
			}
			if (mode == 2) {
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(thickness + 8);
				previewCanvas.drawCircle(canvasWidth / 2, canvasHeight / 2, canvasHeight / 2 - 20, paint);
			}
			if ((mode == 3) || (mode == 0) || (mode == 4)) {
				// theta is atan2(-height, -width), the direction from the bottom-right end back
				// toward the top-left start, which matches what onTouch computes for a drag in
				// that direction. It is converted to 0 to 360 degrees. newangle = angle - 90 turns
				// the head path, whose tails point along +y, so that they point along theta.
				Double theta = Math.atan2((40 - canvasHeight - 40), (40 - canvasWidth - 40));
				float angle = (theta > 0 ? theta.floatValue() : (float) (2 * Math.PI + theta.floatValue()));
				angle = (float) (angle * 360 / (2 * Math.PI)); //get the angle and then the ninety degree correction value!
				float newangle = angle - 90;
				Matrix matrix = new Matrix();
				Matrix secondmatrix = new Matrix();
				matrix.setRotate(newangle);
				secondmatrix.setTranslate(canvasWidth - 40, canvasHeight - 40);
				paint.setStrokeWidth((float) ((thickness + 8) * 1.5));
				paint.setStyle(Paint.Style.FILL);
				// The head path uses local coordinates with k = (thickness + 4) / 4: tip at (0,
				// -10k), tails at (plus or minus 20k, 40k), notch at (0, 30k). It is rotated first
				// and then moved to the end point. The reverse order would rotate the offset as
				// well.
				Path arrow = new Path();
				arrow.moveTo(0, (thickness + 4) / 4 * -10);
				arrow.lineTo((thickness + 4) / 4 * -20, (thickness + 4) / 4 * 40);
				arrow.lineTo(0, (thickness + 4) / 4 * 30);
				arrow.lineTo((thickness + 4) / 4 * 20, (thickness + 4) / 4 * 40);
				arrow.close();
				arrow.transform(matrix);
				arrow.transform(secondmatrix);
				previewCanvas.drawPath(arrow, paint);
				// Double arrow: a second head, turned 180 degrees further, sits at the start
				// point. The line runs between the two notches, 30k inward from each end point.
				if (mode == 0) {
					Matrix angleplus180matrix = new Matrix();
					Matrix secondplus180matrix = new Matrix();
					angleplus180matrix.setRotate(newangle - 180);
					secondplus180matrix.setTranslate(40, 40);
					Path arrowplus180 = new Path();
					arrowplus180.moveTo(0, (thickness + 4) / 4 * -10);
					arrowplus180.lineTo((thickness + 4) / 4 * -20, (thickness + 4) / 4 * 40);
					arrowplus180.lineTo(0, (thickness + 4) / 4 * 30);
					arrowplus180.lineTo((thickness + 4) / 4 * 20, (thickness + 4) / 4 * 40);
					arrowplus180.close();
					arrowplus180.transform(angleplus180matrix);
					arrowplus180.transform(secondplus180matrix);
					previewCanvas.drawPath(arrowplus180, paint);
					paint.setStyle(Paint.Style.STROKE);
					previewCanvas.drawLine((float) (40 - ((thickness + 4) / 4 * 30 * Math.cos(theta))), (float) (40 - ((thickness + 4) / 4 * 30 * Math.sin(theta))), (float) (canvasWidth - 40 + ((thickness + 4) / 4 * 30 * Math.cos(theta))), (float) (canvasHeight - 40 + ((thickness + 4) / 4 * 30 * Math.sin(theta))), paint);
				}
				// Label sample: a T at the view's centre, rotated by newangle - 90 about that
				// centre, which lays it along the line. In mode 4 it moves (30 - 15) * k further
				// back along the baseline.
				if ((mode == 0) || (mode == 4)) {
					int fontSize = 30;
					paint.setTextSize(fontSize * ((thickness + 4) / 4));
					paint.setStyle(Paint.Style.FILL);
					String Tdisplay = "T";
					Rect bounds = new Rect();
					paint.getTextBounds(Tdisplay, 0, Tdisplay.length(), bounds);
					float midX = canvasWidth / 2;
					float midY = canvasHeight / 2;
					// save and restore keep the rotation from affecting later drawing on the
					// preview canvas.
					previewCanvas.save();
					previewCanvas.rotate(newangle - 90, midX, midY);
					if (mode == 0) {
						previewCanvas.drawText(Tdisplay, (midX - (bounds.width() / 2)), (midY - (bounds.height() / 2)), paint);
					} else {
						previewCanvas.drawText(Tdisplay, (midX - (bounds.width() / 2) - ((fontSize - 15) * ((thickness + 4) / 4))), (midY - (bounds.height() / 2)), paint);
					}
					previewCanvas.restore();
				}
				// The single-arrow line ends at the head's notch. It starts at (40, 40) with no
				// offset, since there is no head at that end.
				if ((mode == 3) || (mode == 4)) {
					paint.setStyle(Paint.Style.STROKE);
					previewCanvas.drawLine(40, 40, (float) (canvasWidth - 40 + ((thickness + 4) / 4 * 30 * Math.cos(theta))), (float) (canvasHeight - 40 + ((thickness + 4) / 4 * 30 * Math.sin(theta))), paint);
				}
			}
			previewImageView.invalidate();
		} catch (Exception e) {
			Log.v("ERROR", e.toString());
		}
	}

	@Override
	public void onClick(View v) {
		// The choose-picture button acts as undo when a backup exists, and otherwise offers to
		// reload the file.
		if (v == choosePictureButton) {
			// No backup means nothing was drawn since the last load or undo was already used.
			// Confirming reloads imagePath, which loses all strokes, and clears modified.
			if (backupBitmap == null) {
				AlertDialog.Builder confirmDialog = new AlertDialog.Builder(DrawImage.this);
				confirmDialog.setTitle(R.string.draw_reset_title);
				confirmDialog.setMessage(R.string.draw_reset_msg);
				confirmDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						modified = false;
						loadImage();
					}
				});
				confirmDialog.setNegativeButton(R.string.no, null);
				confirmDialog.show();
			} else {
				try {
					System.gc();
					// Restores the copy taken before the last gesture or text, then recycles that
					// copy, so undo goes back only one step. A second press asks to reload
					// instead.
					bitmap = backupBitmap.copy(backupBitmap.getConfig(), true);
				} catch (Exception e) {
					Log.v("ERROR", e.toString());
				}
				canvas = new Canvas(bitmap);
				matrix = new Matrix();
				canvas.drawBitmap(bitmap, matrix, paint);
				chosenImageView.setImageBitmap(bitmap);
				chosenImageView.invalidate();
				if ((backupBitmap != null) && !(backupBitmap.isRecycled())) {
					backupBitmap.recycle();
					backupBitmap = null;
				}
			}
		} else if (v == savePictureButton) {
			saveImage();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// initialize runs again only when onStop released the bitmaps. It reloads the file from
		// imagePath, so strokes drawn before onStop do not survive; a pause alone keeps them.
		if (bitmap == null) {
			initialize();
		}
	}

	/**
	 * Frees every bitmap and detaches them from the views whenever the activity stops being
	 * visible.
	 */
	@Override
	public void onStop() {
		super.onStop();

		try {
			if (backupBitmap != null && !backupBitmap.isRecycled()) {
				backupBitmap.recycle();
				backupBitmap = null;
			}

			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
				bitmap = null;
			}
			if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
				sourceBitmap.recycle();
				sourceBitmap = null;
			}
		} catch (Exception ex) {
			Log.v("EXCEPTION", ex.getMessage());
		}
		chosenImageView.setImageBitmap(null);
		previewImageView.setImageBitmap(null);
		colorCircle.setImageBitmap(null);
		System.gc();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d("key press", String.valueOf(event.getKeyCode()));
		boolean result = true;

		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (modified) {
					savePreferences();
					confirmDiscard();
				} else {
					savePreferences();
					try {
						if (bitmap != null && !bitmap.isRecycled()) {
							bitmap.recycle();
							bitmap = null;
						}
					} catch (Exception ex) {
					}
					try {
						if (backupBitmap != null && !(backupBitmap.isRecycled())) {
							backupBitmap.recycle();
							backupBitmap = null;
						}
					} catch (Exception ex) {
					}
					try {
						if (sourceBitmap != null && !(sourceBitmap.isRecycled())) {
							sourceBitmap.recycle();
							sourceBitmap = null;
						}
						matrix = null;
						canvas = null;
					} catch (Exception ex) {
					}
					chosenImageView.setImageBitmap(null);
					previewImageView.setImageBitmap(null);
					colorCircle.setImageBitmap(null);
					System.gc();
					finish();
				}
				break;
			default:
				result = super.onKeyDown(keyCode, event);
				break;
		}
		return result;
	}

	/**
	 * Maps touches into bitmap pixels and draws on release, or during the move for freehand. It
	 * returns true even without a bitmap, so the views keep receiving the later events of each
	 * gesture.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
		if (bitmap != null) {
			// scale is the larger of the bitmap-to-view ratios on the two axes. Example: a 2000 x
			// 1000 bitmap in a 1000 x 600 view gives 2.0 across and 1.67 down, so scale is 2.0 and
			// a touch at x 300 lands on bitmap x 600.
			if (!scaleReady) {
				if ((sourceBitmap.getHeight() / (float) chosenImageView.getHeight()) < (sourceBitmap.getWidth() / (float) chosenImageView.getWidth())) {
					scale = (sourceBitmap.getWidth() / (float) chosenImageView.getWidth());
				} else {
					scale = (sourceBitmap.getHeight() / (float) chosenImageView.getHeight());
				}
				scaleReady = true;
			}
			switch (action) {
				case MotionEvent.ACTION_DOWN:
					// Stroke width is set in bitmap pixels: thickness 7 at scale 2 gives (7 + 8) *
					// 2 = 30. A shadow layer with radius 0 clears any shadow.
					paint.setStrokeWidth((thickness + 8) * scale);
					paint.setShadowLayer(0, 0, 0, Color.WHITE);
					startX = event.getX() * scale;
					startY = event.getY() * scale;
					try {
						System.gc();
						// A snapshot for the undo button is taken on every press, so undo removes
						// the last gesture whatever the mode. A failed copy is only logged and
						// leaves the previous snapshot in place.
						backupBitmap = bitmap.copy(bitmap.getConfig(), true);
					} catch (Exception e) {
						Log.v("ERROR", e.toString());
					}
					break;
				case MotionEvent.ACTION_UP:
					endX = event.getX() * scale;
					endY = event.getY() * scale;
					modified = true;
					// Circle: centred on the press point, with the release point on its edge. A
					// press at (100, 100) and release at (130, 140) give radius 50.
					if (mode == 2) {
						Float radius = (float) Math.sqrt(Math.pow(startX - endX, 2) + Math.pow(startY - endY, 2));
						paint.setStyle(Paint.Style.STROKE);
						paint.setStrokeWidth((thickness + 8) * scale);
						canvas.drawCircle(startX, startY, radius, paint);
					}
					// Freehand: draws the last segment from the final move point to the release
					// point.
					if (mode == 1) {
						paint.setStrokeWidth((thickness + 8) * scale);
						canvas.drawLine(startX, startY, endX, endY, paint);
					}
					// Single arrow, also used by mode 4. theta points from the release point back
					// to the press point. The head goes at the release point, rotated as in
					// drawPreview. Example: thickness 7 and scale 2 give k = 2, a tip 40 pixels
					// past the release point, and the notch 120 pixels back toward the press
					// point.
					if ((mode == 3) || (mode == 4)) {
						Double theta = Math.atan2((startY - endY), (startX - endX));
						float angle = (theta > 0 ? theta.floatValue() : (float) (2 * Math.PI + theta.floatValue()));
						angle = (float) (angle * 360 / (2 * Math.PI)); //getting the angle and then the ninety degree correction value!
						float newangle = angle - 90;
						Matrix matrix = new Matrix();
						Matrix secondmatrix = new Matrix();
						matrix.setRotate(newangle);
						secondmatrix.setTranslate(endX, endY);
						paint.setStrokeWidth((float) ((thickness + 8) * scale * 1.5));
						paint.setStyle(Paint.Style.FILL);
						Path arrow = new Path();
						arrow.moveTo(0, (thickness + 4) / 4 * -10 * scale);
						arrow.lineTo((thickness + 4) / 4 * -20 * scale, (thickness + 4) / 4 * 40 * scale);
						arrow.lineTo(0, (thickness + 4) / 4 * 30 * scale);
						arrow.lineTo((thickness + 4) / 4 * 20 * scale, (thickness + 4) / 4 * 40 * scale);
						arrow.close();
						arrow.transform(matrix);
						arrow.transform(secondmatrix);
						canvas.drawPath(arrow, paint);

						paint.setStyle(Paint.Style.STROKE);
						// The line stops at the notch, so the wide stroke does not stick out past
						// the head's tip.
						canvas.drawLine(startX, startY, (float) (endX + ((thickness + 4) / 4 * 30 * scale * Math.cos(theta))), (float) (endY + ((thickness + 4) / 4 * 30 * scale * Math.sin(theta))), paint);
						// Mode 4 then asks for a label for the arrow just drawn. The button
						// handlers read the start and end fields and the captured theta and
						// newangle when they are tapped.
						if (mode == 4) {
							LayoutInflater factory = LayoutInflater.from(getBaseContext());
							final View textEntryView = factory.inflate(R.layout.annotatetxtarrow, null);
							AlertDialog.Builder alertTextBuilder = new AlertDialog.Builder(this);
							alertTextBuilder.setView(textEntryView);

							final EditText textArea = (EditText) textEntryView.findViewById(R.id.arrowtextarea);

							ImageButton shortcutTextButton = (ImageButton) textEntryView.findViewById(R.id.shortcutarrowtext);
							shortcutTextButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(DrawImage.this);
									if (config.getString("drawShortcutWords", "").equals("")) {
										config.edit().putString("drawShortcutWords", getString(R.string.drawShortcutWords)).commit();
									}
									final String shortcutWords[] = config.getString("drawShortcutWords", "").split(";");

									if ((shortcutWords.length >= 1)) {
										AlertDialog.Builder shortcutBuilder = new AlertDialog.Builder(DrawImage.this);
										final ArrayAdapter<String> adapter = new ArrayAdapter<String>(DrawImage.this, android.R.layout.simple_list_item_1, shortcutWords);

										shortcutBuilder.setTitle(R.string.draw_text_title);
										shortcutBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										});
										shortcutBuilder.setAdapter(adapter, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												textArea.setText(adapter.getItem(which));
											}
										});
										shortcutBuilder.show();
									}
								}
							});

							alertTextBuilder.setTitle(R.string.draw_text_title);

							alertTextBuilder.setPositiveButton(R.string.centre, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									String value = textArea.getText().toString();
									int fontSize = 30;
									// Label size is 30 times k times scale, so thickness 7 at
									// scale 1 gives 60.
									paint.setTextSize((int) (fontSize * ((thickness + 4) / 4 * scale)));
									paint.setStyle(Paint.Style.FILL);
									Rect bounds = new Rect();
									paint.getTextBounds(value, 0, value.length(), bounds);
									// Centre placement moves the line's midpoint 15k * scale
									// toward the head along the line. A line drawn leftward (endX
									// < startX) is rotated a further 180 degrees, so its text
									// reads left to right instead of upside down. The
									// one-font-unit horizontal shift changes sign to match.
									float midX = (float) (((endX + startX) - ((fontSize) * ((thickness + 4) / 4 * scale) * Math.cos(theta))) / 2);
									float midY = (float) (((endY + startY) - ((fontSize) * ((thickness + 4) / 4 * scale) * Math.sin(theta))) / 2);
									canvas.save();
									if (endX < startX) {
										canvas.rotate(newangle - 270, midX, midY);
										canvas.drawText(value, (midX - (bounds.width() / 2) + ((fontSize) * ((thickness + 4) / 4 * scale))), (midY - (bounds.height() / 2)), paint);
									} else {
										canvas.rotate(newangle - 90, midX, midY);
										canvas.drawText(value, (midX - (bounds.width() / 2) - ((fontSize) * ((thickness + 4) / 4 * scale))), (midY - (bounds.height() / 2)), paint);
									}
									canvas.restore();
									chosenImageView.invalidate();
								}
							});
							alertTextBuilder.setNeutralButton(R.string.left, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									String value = textArea.getText().toString();
									int fontSize = 30;
									paint.setTextSize((int) (fontSize * ((thickness + 4) / 4 * scale)));
									paint.setStyle(Paint.Style.FILL);
									Rect bounds = new Rect();
									paint.getTextBounds(value, 0, value.length(), bounds);
									// Left placement anchors the text at the press point. For a
									// rightward line the text starts there, and for a leftward one
									// it ends there, so in both cases it runs from the tail toward
									// the head.
									float midX = startX;
									float midY = startY;
									canvas.save();
									if (endX < startX) {
										canvas.rotate(newangle - 270, midX, midY);
										canvas.drawText(value, (midX - (bounds.width())), (midY - (bounds.height() / 2)), paint);
									} else {
										canvas.rotate(newangle - 90, midX, midY);
										canvas.drawText(value, (midX), (midY - (bounds.height() / 2)), paint);
									}
									canvas.restore();
									chosenImageView.invalidate();
								}
							});
							alertTextBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
								}
							});
							alertTextBuilder.create().show();

							// This dialog always opens empty, so the keyboard is always forced
							// here.
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
						}
					}
					// Double arrow: one head at each end, each facing away from the line, with the
					// line drawn between the two notches, then the label dialog.
					if (mode == 0) {
						modified = true;
						Double theta = Math.atan2((startY - endY), (startX - endX));
						float angle = (theta > 0 ? theta.floatValue() : (float) (2 * Math.PI + theta.floatValue()));
						angle = (float) (angle * 360 / (2 * Math.PI)); //getting the angle and then the ninety degree correction value!
						float newangle = angle - 90;
						Matrix matrix = new Matrix();
						Matrix secondmatrix = new Matrix();
						matrix.setRotate(newangle);
						secondmatrix.setTranslate(endX, endY);
						paint.setStrokeWidth((float) ((thickness + 8) * scale * 1.5));
						paint.setStyle(Paint.Style.FILL);
						Path arrow = new Path();
						arrow.moveTo(0, (thickness + 4) / 4 * -10 * scale);
						arrow.lineTo((thickness + 4) / 4 * -20 * scale, (thickness + 4) / 4 * 40 * scale);
						arrow.lineTo(0, (thickness + 4) / 4 * 30 * scale);
						arrow.lineTo((thickness + 4) / 4 * 20 * scale, (thickness + 4) / 4 * 40 * scale);
						arrow.close();
						arrow.transform(matrix);
						arrow.transform(secondmatrix);
						// The second head is rotated 180 degrees more than the first and moved to
						// the press point, so it points back past the start.
						Matrix secondComponentMatrix = new Matrix();
						Matrix thirdComponentMatrix = new Matrix();
						secondComponentMatrix.setRotate(newangle - 180);
						thirdComponentMatrix.setTranslate(startX, startY);
						Path arrowsecond = new Path();
						arrowsecond.moveTo(0, (thickness + 4) / 4 * -10 * scale);
						arrowsecond.lineTo((thickness + 4) / 4 * -20 * scale, (thickness + 4) / 4 * 40 * scale);
						arrowsecond.lineTo(0, (thickness + 4) / 4 * 30 * scale);
						arrowsecond.lineTo((thickness + 4) / 4 * 20 * scale, (thickness + 4) / 4 * 40 * scale);
						arrowsecond.close();
						arrowsecond.transform(secondComponentMatrix);
						arrowsecond.transform(thirdComponentMatrix);
						canvas.drawPath(arrow, paint);
						canvas.drawPath(arrowsecond, paint);
						paint.setStyle(Paint.Style.STROKE);
						// The line runs from the start head's notch to the end head's notch. With
						// k = 2 and scale 2, it starts and ends 120 pixels inside the two end
						// points.
						canvas.drawLine((float) (startX - ((thickness + 4) / 4 * 30 * scale * Math.cos(theta))), (float) (startY - ((thickness + 4) / 4 * 30 * scale * Math.sin(theta))), (float) (endX + ((thickness + 4) / 4 * 30 * scale * Math.cos(theta))), (float) (endY + ((thickness + 4) / 4 * 30 * scale * Math.sin(theta))), paint);

						chosenImageView.invalidate();
						LayoutInflater factory = LayoutInflater.from(getBaseContext());
						final View textEntryView = factory.inflate(R.layout.annotatetxtarrow, null);
						AlertDialog.Builder alertTextBuilder = new AlertDialog.Builder(this);
						alertTextBuilder.setView(textEntryView);

						final EditText textArea = (EditText) textEntryView.findViewById(R.id.arrowtextarea);

						ImageButton shortcutTextButton = (ImageButton) textEntryView.findViewById(R.id.shortcutarrowtext);
						shortcutTextButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(DrawImage.this);
								if (config.getString("drawShortcutWords", "").equals("")) {
									config.edit().putString("drawShortcutWords", getString(R.string.drawShortcutWords)).commit();
								}
								final String shortcutWords[] = config.getString("drawShortcutWords", "").split(";");

								if ((shortcutWords.length >= 1)) {
									AlertDialog.Builder shortcutBuilder = new AlertDialog.Builder(DrawImage.this);
									final ArrayAdapter<String> adapter = new ArrayAdapter<String>(DrawImage.this, android.R.layout.simple_list_item_1, shortcutWords);

									shortcutBuilder.setTitle(R.string.draw_text_title);
									shortcutBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});
									shortcutBuilder.setAdapter(adapter, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											textArea.setText(adapter.getItem(which));
										}
									});
									shortcutBuilder.show();
								}
							}
						});

						alertTextBuilder.setTitle(R.string.draw_text_title);

						alertTextBuilder.setPositiveButton(R.string.centre, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								String value = textArea.getText().toString();
								int fontSize = 30;
								paint.setTextSize((int) (fontSize * ((thickness + 4) / 4 * scale)));
								paint.setStyle(Paint.Style.FILL);
								Rect bounds = new Rect();
								paint.getTextBounds(value, 0, value.length(), bounds);
								// Centre placement uses the plain midpoint and rotation angle -
								// 180, so the baseline always runs from the press point toward the
								// release point.
								float midX = (endX + startX) / 2;
								float midY = (endY + startY) / 2;
								canvas.save();
								canvas.rotate(newangle - 90, midX, midY);
								canvas.drawText(value, (midX - (bounds.width() / 2)), (midY - (bounds.height() / 2)), paint);
								canvas.restore();
								chosenImageView.invalidate();
							}
						});
						alertTextBuilder.setNeutralButton(R.string.left, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								String value = textArea.getText().toString();
								int fontSize = 30;
								paint.setTextSize((int) (fontSize * ((thickness + 4) / 4 * scale)));
								paint.setStyle(Paint.Style.FILL);
								Rect bounds = new Rect();
								paint.getTextBounds(value, 0, value.length(), bounds);
								float midX = startX;
								float midY = startY;
								canvas.save();
								canvas.rotate(newangle - 90, midX, midY);
								// Left placement starts the text (30 + 15) * k * scale along the
								// line from the press point. That clears the start head, whose
								// notch is 30k * scale from it: k = 2 and scale 1 give 90 pixels
								// against 60.
								canvas.drawText(value, (midX + ((fontSize + 15) * ((thickness + 4) / 4 * scale))), (midY - (bounds.height() / 2)), paint);
								canvas.restore();
								chosenImageView.invalidate();
							}
						});
						alertTextBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						});
						alertTextBuilder.create().show();

						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
					}
					chosenImageView.invalidate();
					break;
				// Freehand draws each move as a short segment and then moves the start to that
				// segment's end, so consecutive segments join into one stroke.
				case MotionEvent.ACTION_MOVE:
					if (mode == 1) {
						paint.setStrokeWidth((thickness + 8) * scale);
						endX = event.getX() * scale;
						endY = event.getY() * scale;
						canvas.drawLine(startX, startY, endX, endY, paint);
						chosenImageView.invalidate();
						startX = endX;
						startY = endY;
					}
					break;
			}
		}
		return true;
	}
}
