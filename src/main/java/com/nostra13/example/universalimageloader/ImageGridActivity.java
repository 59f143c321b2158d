/*
 * Lists the files in the folder given by StoragePaths.getUserFolderPath, drops those whose
 * extension appears in the "ignoreExtension" preference, orders them newest first, and shows them
 * in a GridView with a thumbnail, three labels taken from the name and a checkbox for each.
 * populateGrid rebuilds the arrays imagePaths, thumbnailPaths, selected, titles and subtitles, all
 * indexed by grid position, which GridAdapter and the delete, move, select-all and share actions
 * read. Images load through Universal Image Loader. Thumbnails for some video and "spike" files
 * are built on background threads and cached as JPEG temp files. initImageLoader runs in onCreate
 * and again in onResume, and each run re-inits the loader and rebuilds the grid.
 */
package com.nostra13.example.universalimageloader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalriren.cosmos_sync.R;
import com.dalriren.cosmos_sync.util.FileHelper;
import com.dalriren.cosmos_sync.util.StoragePaths;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class ImageGridActivity extends AbsListViewBaseActivity {

	String[] imagePaths;
	/**
	 * Generated thumbnail URI per position. It stays null until a background thread in getView
	 * writes the JPEG, and it is replaced by a fresh all-null array on every rebuild.
	 */
	String thumbnailPaths[];
	String[] subtitles, titles;
	DisplayImageOptions displayOptions;
	ProgressBar progressBar;
	/**
	 * Checkbox state per grid position, read by delete, move and share. populateGrid allocates it
	 * anew, so any rebuild clears the selection.
	 */
	private boolean[] selected;
	private boolean allSelected = false;
	/**
	 * Keeps the source dialog to one showing per activity instance, because populateGrid reruns on
	 * every resume and after each delete or move.
	 */
	private boolean sourceChosen = false;

	/**
	 * Sends the whole imagePaths array plus the start position to the pager. Request code 22 is
	 * the case onActivityResult handles. The value -999 is passed when there are no local files or
	 * the online source is picked.
	 */
	private void openPager(int position) {
		Intent intent = new Intent(ImageGridActivity.this,
				ImagePagerActivity.class);
		intent.putExtra("com.nostra13.example.universalimageloader.IMAGES",
				imagePaths);
		intent.putExtra(
				"com.nostra13.example.universalimageloader.IMAGE_POSITION",
				position);
		this.startActivityForResult(intent, 22);
	}

	/**
	 * Initialize the image loader with options
	 */
	public void initImageLoader() {

		getWindowManager().getDefaultDisplay();

		// Destroying an inited loader first means init below starts from an uninitialized loader
		// that takes this configuration.
		if (imageLoader != null && imageLoader.isInited())
			imageLoader.destroy();
		// 4 * 1024 * 1024 = 4,194,304 bytes of memory cache. The disk cache below is 100 * 1024 *
		// 1024 = 104,857,600 bytes, capped at 100 files, served by 4 threads in FIFO order.
		com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache memoryCache = new com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache(
				4 * 1024 * 1024);

		if (memoryCache == null)
			memoryCache = new com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache(4 * 1024 * 1024);

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext()).memoryCache(memoryCache)
				.threadPoolSize(4).diskCacheSize(100 * 1024 * 1024).diskCacheFileCount(100)
				.tasksProcessingOrder(QueueProcessingType.FIFO).build();

		imageLoader.init(config);

		System.gc();
		// The grid is built only after init because the adapter and the scroll listener both call
		// imageLoader.
		populateGrid();


	}

	public void populateGrid() {

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ImageGridActivity.this);

		File root = new File(StoragePaths.getUserFolderPath(getBaseContext()));
		File[] files = root.listFiles();

		List<File> listFile = new ArrayList<File>();

		// The extension test is a substring search in the whole preference string. For example,
		// with "txt,pdf" both "a.txt" and "b.PDF" are hidden, since names are lowercased first.
		String ignoreExt = sharedPref.getString("ignoreExtension",
				"impossibleExtension");

		if (ignoreExt.isEmpty())
			ignoreExt = "impossibleExtension";

		for (File file : files) {
			// A name without a dot yields a single part, so its whole lowercased name is tested
			// against the preference.
			String path = file.getName().toLowerCase();

			String[] split = path.split("\\.");

			if (!ignoreExt.contains(split[split.length - 1])) {
				listFile.add(file);

			}

		}

		String paths[] = new String[listFile.size()];

		for (int i = 0; i < listFile.size(); i++) {


			paths[i] = listFile.get(i).getName();
		}

		// Sorting a copy keeps listFile untouched. Arrays.sort on objects is stable, so files with
		// equal timestamps keep their listing order.
		File[] sorted = listFile.toArray(new File[listFile.size()]);
		if (sorted != null && sorted.length > 1) {
			// newest files first
			Arrays.sort(sorted, new Comparator<File>() {

				// A later timestamp sorts first. For example, 2000 against 1000 returns -1, so the
				// 2000 file leads.
				public int compareByLastModified(File file1, File file2) {
					if (file1.lastModified() > file2.lastModified())
						return -1;
					if (file1.lastModified() < file2.lastModified())
						return 1;
					return 0;
				}

				@Override
				public int compare(File arg0, File arg1) {
					return compareByLastModified(arg0, arg1);
				}
			});

		}


		// With nothing to show, the pager opens with -999, this activity finishes and no grid is
		// built.
		if(paths.length==0){
			openPager(-999);
			finish();
		}else {


			// AlertDialog.show does not block, so the grid below is built while the dialog is up.
			// "Online" and "Cancel" both finish the activity, while the internal-memory button
			// only dismisses the dialog and leaves the grid in place.
			if(!sourceChosen)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.gridview_askSource);
				builder.setPositiveButton(R.string.online, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						openPager(-999);
						finish();

					}
				});

				builder.setNeutralButton(R.string.internalMemory, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();

					}
				});

				builder.show();
				// The flag is set as soon as the dialog is shown, before any button is pressed.
				sourceChosen = true;
			}

			for (int i = 0; i < paths.length; i++) {
				// Slot i takes the i-th newest file, so grid positions follow the sorted order
				// rather than the listing order.
				paths[i] = "file://" + sorted[i].toString();
			}


			imagePaths = paths;



			// Fresh arrays of the new length drop all old selections and generated thumbnails, so
			// positions stay aligned with imagePaths.
			thumbnailPaths = new String[imagePaths.length];
			selected = new boolean[imagePaths.length];
			titles = new String[imagePaths.length];
			subtitles = new String[imagePaths.length];

			// RGB_565 uses 2 bytes per pixel. The view is reset before each load, and results are
			// cached both in memory and on disk.
			displayOptions = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.loading)
					.showImageForEmptyUri(R.drawable.ic_empty)
					.showImageOnFail(R.drawable.image)
					.cacheInMemory().cacheOnDisc().resetViewBeforeLoading()
					.imageScaleType(ImageScaleType.EXACTLY)
					.bitmapConfig(Bitmap.Config.RGB_565).build();
			listView = (GridView) findViewById(R.id.gridview);
			// A new adapter on each rebuild makes the grid read the freshly assigned arrays.
			listView.setAdapter(new GridAdapter());
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					openPager(position);
				}
			});
			// Image loading pauses while the grid scrolls and while it flings.
			listView.setOnScrollListener(new PauseOnScrollListener(imageLoader, true, true));

			progressBar.setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * Binds cell i to imagePaths[i]. getItem and getItemId both return the position itself.
	 */
	public class GridAdapter extends BaseAdapter {

		private LayoutInflater inflater = (LayoutInflater) ImageGridActivity.this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		@Override
		public int getCount() {
			// imagePaths must already be set, which populateGrid does before it attaches this
			// adapter.
			return imagePaths.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Recycled views carry their ViewHolder as the tag, so the five child lookups happen only
		 * when a cell is inflated.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.galleryitem, null);
				holder.thumbnail = (ImageView) convertView
						.findViewById(R.id.thumbImage);
				holder.checkBox = (CheckBox) convertView
						.findViewById(R.id.itemCheckBox);
				holder.mainFolder = (TextView) convertView
						.findViewById(R.id.grid_mainfolder);
				holder.folder = (TextView) convertView
						.findViewById(R.id.grid_folder);
				holder.subFolder = (TextView) convertView
						.findViewById(R.id.grid_subfolder);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The position is stored as each child view's id so the click listeners below can read
			// it back through getId.
			holder.checkBox.setId(position);
			holder.thumbnail.setId(position);
			holder.mainFolder.setId(position);
			holder.folder.setId(position);
			holder.subFolder.setId(position);

			holder.checkBox.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					CheckBox cb = (CheckBox) v;
					int id = v.getId();
					// A tap flips both the stored flag and the box, keeping selected[] as the
					// source of truth for recycled rows.
					if (selected[id]) {
						cb.setChecked(false);
						selected[id] = false;
					} else {
						cb.setChecked(true);
						selected[id] = true;
					}
				}
			});

			holder.thumbnail.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					openPager(v.getId());

				}
			});
			// Restored from selected[] on every bind, because a recycled row may still show
			// another position's check state.
			holder.checkBox.setChecked(selected[position]);
			// Background threads compare this value with their own position and skip the update
			// once the row has been rebound elsewhere.
			holder.position = position;
			// A load that UIL still runs for the row's previous position must not end on it.
			imageLoader.cancelDisplayTask(holder.thumbnail);
			File file = new File(imagePaths[position].substring(7));
			String toParse = file.getName();
			// Names are expected to hold at least three space-separated parts. With exactly three,
			// as in "M N x.jpg", the row shows the pref_site value, then "M" and "N". With more,
			// as in "S M N x.jpg", it shows "S", "M" and "N". With fewer, the labels are empty.
			String[] splitted = toParse.split(" ");
			if (splitted.length == 3) {
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ImageGridActivity.this);
				String mainFolder = sharedPref.getString("pref_site",
						"default");
				holder.mainFolder.setText(mainFolder);
				holder.folder.setText(splitted[0]);
				holder.subFolder.setText(splitted[1]);
			} else if (splitted.length > 3) {
				holder.mainFolder.setText(splitted[0]);
				holder.folder.setText(splitted[1]);
				holder.subFolder.setText(splitted[2]);
			} else {
				holder.mainFolder.setText("");
				holder.folder.setText("");
				holder.subFolder.setText("");
			}

			// The last dot-separated part of the name is the extension, compared
			// case-insensitively in the branches below.
			String[] split = toParse.split("\\.");

			// The last space-separated part is the file's own name. Example: "S M N video_1.mp4"
			// and "M N video_1.mp4" take this branch, except on devices whose brand contains
			// "blackberry".
			if (split[split.length - 1].toLowerCase().equals("mp4") && splitted[splitted.length - 1].startsWith("video_") && !Build.BRAND.toLowerCase().contains("blackberry")) {
				// A thumbnail already generated for this position goes straight to the loader.
				if (thumbnailPaths[position] != null)
					imageLoader.displayImage(thumbnailPaths[position], holder.thumbnail, displayOptions);
				else
					(new Thread(new Runnable() {
						// The thread captures this holder and the final position, and later checks
						// that the holder still shows that position.
						ViewHolder finalHolder = holder;
						// The arrays of this fill: a later populateGrid replaces the fields.
						String[] paths = imagePaths, thumbs = thumbnailPaths;

						@Override
						public void run() {
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inSampleSize = 3;
							final Bitmap bitmap = BitmapFactory.decodeResource(ImageGridActivity.this.getResources(),
									R.drawable.video, options);
							// The static video icon is posted first so the cell shows something
							// while the frame is extracted.
							ImageGridActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (finalHolder.position == position)
										finalHolder.thumbnail.setImageBitmap(bitmap);
								}
							});

							// This is checked again on the thread, so a position that an earlier
							// thread already filled is not regenerated.
							if (thumbs[position] == null) {
								Bitmap b = ThumbnailUtils
										.createVideoThumbnail(
												paths[position].substring(7),
												MediaStore.Video.Thumbnails.MINI_KIND);

								// If no frame could be extracted, nothing more happens and the
								// static icon stays.
								if (b != null) {
									Bitmap overBitmap = BitmapFactory.decodeResource(ImageGridActivity.this.getResources(),
											R.drawable.video);

									Canvas canvas = new Canvas(b);

									// The overlay is scaled to half the frame's height in width,
									// with its aspect kept. For a 512x384 frame and a 200x100
									// icon, the width is 192 and the height is 100*192/200 = 96.
									overBitmap = Bitmap.createScaledBitmap(overBitmap,
											b.getHeight() / 2, overBitmap.getHeight()
													* (b.getHeight() / 2) / overBitmap.getWidth(), false);

									Paint paint = new Paint();
									paint.setColor(Color.TRANSPARENT);
									paint.setAlpha(200);
									// The overlay is drawn centered: for the example above, x =
									// 256 - 96 = 160 and y = 192 - 48 = 144. The paint alpha of
									// 200 gives about 78% opacity.
									canvas.drawBitmap(
											overBitmap, b.getWidth()
													/ 2 - overBitmap.getWidth() / 2,
											b.getHeight() / 2 - overBitmap.getHeight() / 2, paint);
									try {

										// The thumbnail is written as a JPEG at quality 70 into a
										// new temp file in the external cache and kept as a
										// "file://" URI, in the same form as imagePaths. Any
										// exception leaves the entry null, so a later bind of this
										// position tries again.
										File tempFile = File.createTempFile("csrvthumb", ".jpg", getExternalCacheDir());
										FileOutputStream fos = new FileOutputStream(tempFile);
										b.compress(Bitmap.CompressFormat.JPEG, 70, fos);
										fos.flush();
										fos.close();
										thumbs[position] = "file://" + tempFile.getAbsolutePath();
									} catch (Exception e) {
										thumbs[position] = null;
									}

									// The display only runs if the file was written, the row still
									// shows this position, and the loader has not been destroyed
									// in the meantime.
									ImageGridActivity.this.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if (thumbs[position] != null && finalHolder.position == position) {
												if (imageLoader.isInited()) {
													imageLoader.displayImage(thumbs[position], finalHolder.thumbnail, displayOptions);
												}
											}
										}
									});


								}
							}
						}
					})).start();
			} else if (split[split.length - 1].toLowerCase().equals("mp3")
					|| split[split.length - 1].toLowerCase().equals("m4a")
					|| split[split.length - 1].toLowerCase().equals("mp4") && !splitted[splitted.length - 1].startsWith("video_")) {
				// Reached for mp3, m4a, and mp4 whose last name part does not start with
				// "video_". Because && binds tighter than ||, the prefix test applies only to the
				// mp4 case.
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 3;
				Bitmap bitmap = BitmapFactory.decodeResource(ImageGridActivity.this.getResources(),
						R.drawable.audio, options);
				holder.thumbnail.setImageBitmap(bitmap);
			} else if (split[split.length - 1].toLowerCase().equals("mp4") && Build.BRAND.toLowerCase().contains("blackberry")) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 3;
				Bitmap bitmap = BitmapFactory.decodeResource(ImageGridActivity.this.getResources(),
						R.drawable.video, options);
				holder.thumbnail.setImageBitmap(bitmap);
			} else if (split[split.length - 1].toLowerCase().equals("txt")) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 3;
				Bitmap bitmap = BitmapFactory.decodeResource(ImageGridActivity.this.getResources(),
						R.drawable.text, options);
				holder.thumbnail.setImageBitmap(bitmap);
			} else if (split[split.length - 1].toLowerCase().equals("html") || split[split.length - 1].toLowerCase().equals("htm")) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 3;
				Bitmap bitmap = BitmapFactory.decodeResource(ImageGridActivity.this.getResources(),
						R.drawable.html, options);
				holder.thumbnail.setImageBitmap(bitmap);
			} else if (split[split.length - 1].toLowerCase().equals("pdf")) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 3;
				Bitmap bitmap = BitmapFactory.decodeResource(ImageGridActivity.this.getResources(),
						R.drawable.pdf, options);
				holder.thumbnail.setImageBitmap(bitmap);
			} else if (split[split.length - 1].toLowerCase().equals("doc") || split[split.length - 1].toLowerCase().equals("docx")) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 3;
				Bitmap bitmap = BitmapFactory.decodeResource(ImageGridActivity.this.getResources(),
						R.drawable.doc, options);
				holder.thumbnail.setImageBitmap(bitmap);
			} else if (split[split.length - 1].toLowerCase().equals("xls") || split[split.length - 1].toLowerCase().equals("xlsx")) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 3;
				Bitmap bitmap = BitmapFactory.decodeResource(ImageGridActivity.this.getResources(),
						R.drawable.excel, options);
				holder.thumbnail.setImageBitmap(bitmap);
			} else if (split[split.length - 1].toLowerCase().equals("jpg") || split[split.length - 1].toLowerCase().equals("png") || split[split.length - 1].toLowerCase().equals("jpeg") || split[split.length - 1].toLowerCase().equals("bmp")) {
				imageLoader.displayImage(imagePaths[position], holder.thumbnail, displayOptions);
			} else if (split[split.length - 1].toLowerCase().equals("spike")) {
				// This follows the video branch, but the picture comes from the path returned by
				// FileHelper.extractMatchingZipEntry with the pattern "thumb".
				if (thumbnailPaths[position] != null)
					imageLoader.displayImage(thumbnailPaths[position], holder.thumbnail, displayOptions);
				else
					(new Thread(new Runnable() {
						ViewHolder finalHolder = holder;
						// The arrays of this fill: a later populateGrid replaces the fields.
						String[] paths = imagePaths, thumbs = thumbnailPaths;

						@Override
						public void run() {
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inSampleSize = 3;
							final Bitmap bitmap = BitmapFactory.decodeResource(ImageGridActivity.this.getResources(),
									R.drawable.spike, options);
							ImageGridActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (finalHolder.position == position)
										finalHolder.thumbnail.setImageBitmap(bitmap);
								}
							});

							if (thumbs[position] == null) {
								String thumbPath = FileHelper.extractMatchingZipEntry(paths[position].substring(7), "thumb", ImageGridActivity.this);

								BitmapFactory.Options options1 = new BitmapFactory.Options();
								// Canvas needs a mutable bitmap to draw the overlay onto, so the
								// decode asks for one.
								options1.inMutable = true;
								Bitmap b = BitmapFactory.decodeFile(thumbPath, options1);

								// If decoding gave no bitmap, the static spike icon posted earlier
								// stays in the cell.
								if (b != null) {

									final Bitmap overBitmap = BitmapFactory.decodeResource(ImageGridActivity.this.getResources(),
											R.drawable.spike);

									Canvas canvas = new Canvas(b);

									// The scaled copy goes into temp so overBitmap stays unscaled.
									// The size and centering math matches the video branch.
									Bitmap temp = Bitmap.createScaledBitmap(overBitmap,
											b.getHeight() / 2, overBitmap.getHeight()
													* (b.getHeight() / 2) / overBitmap.getWidth(), false);

									Paint paint = new Paint();
									paint.setColor(Color.TRANSPARENT);
									paint.setAlpha(200);
									canvas.drawBitmap(
											temp, b.getWidth()
													/ 2 - temp.getWidth() / 2,
											b.getHeight() / 2 - temp.getHeight() / 2, paint);
									try {

										// This uses the same JPEG-70 temp-file scheme as the video
										// branch, and a failure again leaves the entry null so a
										// later bind retries.
										File tempFile = File.createTempFile("csrvthumb", ".jpg", getExternalCacheDir());
										FileOutputStream fos = new FileOutputStream(tempFile);
										b.compress(Bitmap.CompressFormat.JPEG, 70, fos);
										fos.flush();
										fos.close();
										thumbs[position] = "file://" + tempFile.getAbsolutePath();
									} catch (Exception e) {
										thumbs[position] = null;
									}

									ImageGridActivity.this.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if (thumbs[position] != null && finalHolder.position == position)
												imageLoader.displayImage(thumbs[position], finalHolder.thumbnail, displayOptions);
										}
									});

								}
							}
						}
					})).start();
			}else{
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 3;
				Bitmap bitmap = BitmapFactory.decodeResource(ImageGridActivity.this.getResources(),
						R.drawable.unkwown, options);
				holder.thumbnail.setImageBitmap(bitmap);
			}

			return convertView;
		}
	}

	/**
	 * Holds a grid cell's child views plus the position that cell currently shows.
	 */
	class ViewHolder {
		TextView mainFolder, folder, subFolder;
		ImageView thumbnail;
		CheckBox checkBox;
		int position;
	}

	/**
	 * Counts the selected entries, shows a toast if there are none, and otherwise asks for
	 * confirmation with the count in the message, for example prefix + "3" + suffix.
	 */
	public void del_select(View view) {

		int del = 0;
		final int total = selected.length;

		for (int n = 0; n < total; n++) {
			if (selected[n])
				del++;
		}

		if (del == 0) {
			Toast.makeText(this.getApplicationContext(), R.string.gridview_fordeleting, Toast.LENGTH_LONG).show();
		} else {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.deleting);
			builder.setMessage(this.getString(R.string.gridview_suredeleting) + del + this.getString(R.string.gridview_files));
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					int i = 0;

					// i counts every selected entry, whatever File.delete returns.
					for (int n = 0; n < total; n++) {
						if (selected[n]) {
							File file = new File(imagePaths[n]
									.substring(7));
							file.delete();
							i++;
						}
					}

					Toast.makeText(
							ImageGridActivity.this
									.getApplicationContext(),
							i
									+ getApplicationContext()
									.getString(R.string.gridview_filesdeleted), Toast.LENGTH_LONG).show();

					// When i equals the number of entries the activity closes. Otherwise the grid
					// is rebuilt, which also clears the selection.
					if (i == imagePaths.length)
						finish();
					else
						populateGrid();
				}
			});
			builder.setNegativeButton(R.string.no, null);
			builder.show();

		}
	}

	/**
	 * Renames each selected file in its own folder to "site main sub last", where last is the
	 * final space-separated part of the old name. For example, "S M N video_1.mp4" with
	 * preferences A, B and C becomes "A B C video_1.mp4", which getView then labels A, B and C.
	 */
	public void folderMove(View view) {

		int toMove = 0;
		final int total = selected.length;

		for (int n = 0; n < total; n++) {
			if (selected[n])
				toMove++;
		}

		if (toMove == 0) {
			Toast.makeText(this.getApplicationContext(), R.string.gridview_formoving, Toast.LENGTH_LONG).show();
		} else {

			final SharedPreferences sharedPref = PreferenceManager
					.getDefaultSharedPreferences(this);

			// The three preference values are read once, before the dialog, so the confirmation
			// text and the renames use the same values.
			final String currentMainFolder = sharedPref.getString(
					"current_folder", "default");
			final String currentSubFolder = sharedPref.getString("sub_folder",
					"default");
			final String site = sharedPref.getString("pref_site",
					"default");

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.grid_moving);
			builder.setMessage(this.getString(R.string.gridview_suremoving)
					+ toMove + this.getString(R.string.gridview_suremovingP1) + currentMainFolder + this.getString(R.string.gridview_suremovingP2) + currentSubFolder + "?");
			builder.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							int i = 0;

							for (int n = 0; n < total; n++) {
								if (selected[n]) {


									File file = new File(imagePaths[n]
											.substring(7));

									String[] nameParts = file.getName().split(" ");

									File newFile = new File(file.getParent(),
											site
													+ " "
													+ currentMainFolder
													+ " "
													+ currentSubFolder
													+ " "
													+ nameParts[nameParts.length - 1]);
									// i counts every selected file, whatever renameTo returns.
									file.renameTo(newFile);
									i++;
								}
							}

							Toast.makeText(
									ImageGridActivity.this
											.getApplicationContext(),
									i
											+ getApplicationContext()
											.getString(R.string.gridview_filesmoved),
									Toast.LENGTH_LONG).show();

							// Unlike delete, this always rebuilds and never finishes the activity,
							// which also clears the selection.
							ImageGridActivity.this.populateGrid();

						}
					});
			builder.setNegativeButton(R.string.no, null);
			builder.show();

		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 22, the one openPager uses, is inspected, and every result still
		// reaches super.
		switch (requestCode) {
			case 22:
				if (data != null) {
					data.getBooleanExtra("delete", false);
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, or the framework throws.
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.ac_image_grid);
		// progressBar must be set before initImageLoader, because populateGrid hides it at the
		// end.
		progressBar = (ProgressBar) findViewById(R.id.progressBarGrid);

		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(this);
		// The "disableDelete" preference removes the delete button from the layout, but del_select
		// itself has no such check.
		if (sharedPref.getBoolean("disableDelete", false)) {
			ImageButton but = (ImageButton) findViewById(R.id.but_del_grid);
			but.setVisibility(View.GONE);
		}

		// onResume follows onCreate, so the loader is set up and the grid is built twice on a
		// fresh start.
		initImageLoader();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Any exception from destroying the loader is ignored so teardown carries on.
		try {
			imageLoader.destroy();
		} catch (Exception e) {
		}

		System.gc();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume re-inits the loader and rebuilds the grid, so files added or removed
		// elsewhere show up, but selections and generated thumbnails are lost.
		initImageLoader();
		imageLoader.clearMemoryCache();
		System.gc();
	}

	public void selectAll(View view) {
		final ImageButton button = (ImageButton) view;
		final int total = selected.length;
		progressBar.setVisibility(View.VISIBLE);
		// Each call flips between selecting all and clearing all, and swaps the button icon to
		// match.
		if (allSelected) {
			allSelected = false;
			button.setImageResource(R.drawable.select_all);
		} else {
			allSelected = true;
			button.setImageResource(R.drawable.select_all2);
		}

		for (int i = 0; i < total; i++) {
			if (allSelected) {
				selected[i] = true;
			} else {
				selected[i] = false;
			}

		}
		// invalidateViews rebinds the visible cells, so their checkboxes pick up the new
		// selected[] values.
		listView.invalidateViews();
		progressBar.setVisibility(View.INVISIBLE);
	}

	public void share(View view) {
		int total = selected.length;
		ArrayList<String> paths = new ArrayList<String>();

		int mp3 = 0, mp4 = 0, pdf = 0, txt = 0, html = 0, jpg = 0, selectedCount = 0;

		for (int i = 0; i < total; i++) {
			if (selected[i]) {
				selectedCount++;

				// Kinds are counted from the full path's last dot-separated part. "jpeg", "png",
				// "m4a" and others fall into no counter.
				String[] parts = imagePaths[i].split("\\.");
				if (parts[parts.length - 1].toLowerCase().equals("mp4"))
					++mp4;
				else if (parts[parts.length - 1].toLowerCase().equals("mp3"))
					++mp3;
				else if (parts[parts.length - 1].toLowerCase().equals("txt"))
					++txt;
				else if (parts[parts.length - 1].toLowerCase().equals("pdf"))
					++pdf;
				else if (parts[parts.length - 1].toLowerCase().equals("jpg"))
					++jpg;
				else if (parts[parts.length - 1].toLowerCase().equals("html") || parts[parts.length - 1].toLowerCase().equals("htm"))
					++html;
				paths.add(this.imagePaths[i].substring(7));
			}
		}

		String type = "*/*";

		if (jpg == selectedCount)
			type = "image/jpeg";
		else if (mp4 == selectedCount)
			type = "video/mp4";
		else if (mp3 == selectedCount)
			type = "audio/mp3";
		else if (pdf == selectedCount)
			type = "application/pdf";
		else if (txt == selectedCount)
			type = "text/rtf";
		else if (html == selectedCount)
			type = "text/html";

		if (selectedCount == 0) {
			Toast.makeText(this.getApplicationContext(), R.string.gridview_formoving, Toast.LENGTH_LONG).show();
		} else if (selectedCount == 1) {
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			String[] parts = paths.get(0).split("\\.");
			String realType = mime.getMimeTypeFromExtension(parts[parts.length - 1]);
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType(realType);
			// FileProvider turns the path into a content URI under the authority package name +
			// ".cosmossync.provider", so the receiving app can read the file.
			share.putExtra(Intent.EXTRA_STREAM, androidx.core.content.FileProvider.getUriForFile(this, getPackageName() + ".cosmossync.provider", new File(paths.get(0))));
			startActivity(Intent.createChooser(share, this.getString(R.string.sharevia)));
		} else {
			Intent shareIntent = new Intent(
					android.content.Intent.ACTION_SEND_MULTIPLE);
			shareIntent.setType(type);

			ArrayList<Uri> uris = new ArrayList<Uri>();

			// Each selected file becomes a content URI in the same way for the multi-file send.
			for (int i = 0; i < paths.size(); i++) {

				uris.add(androidx.core.content.FileProvider.getUriForFile(this, getPackageName() + ".cosmossync.provider", new File(paths.get(i))));

			}

			shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			startActivity(Intent.createChooser(shareIntent, this.getString(R.string.sharevia)));
		}
	}

}
