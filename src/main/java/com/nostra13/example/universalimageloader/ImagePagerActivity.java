/*
 * Shows a full-screen landscape pager of files. The files are either local paths passed in the
 * launching intent, or files listed from a WebDAV folder when the passed position is -999.
 * onCreate reads the extras and wires the buttons, then a worker thread either builds the pager at
 * once or, online, runs a check, may warn about mobile data, and calls loadOnlineFolder so the
 * user can pick a subfolder before setUpPager lists its files. PagerImageAdapter builds each page
 * by file extension: images load through the shared image loader with Basic auth headers, other
 * types show an icon and open on tap. Online taps go to handleFileAction, which downloads a file
 * once on its own thread, remembers the copy in localPaths, and then opens, shares or annotates
 * it.
 */
package com.nostra13.example.universalimageloader;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dalriren.cosmos_sync.AudioRec;
import com.dalriren.cosmos_sync.R;
import com.dalriren.cosmos_sync.draw.DrawImage;
import com.dalriren.cosmos_sync.editText;
import com.dalriren.cosmos_sync.validate;
import com.dalriren.cosmos_sync.videoPlayer;
import com.dalriren.cosmos_sync.webview;
import com.dalriren.cosmos_sync.util.FileHelper;
import com.dalriren.cosmos_sync.util.StoragePaths;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import de.aflx.sardine.DavResource;
import de.aflx.sardine.Sardine;
import de.aflx.sardine.SardineFactory;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * Gallery for GridView
 */
public class ImagePagerActivity extends BaseActivity {

	/**
	 * Assigned in setUpPager, not in onCreate; the buttons, share, folderMove and
	 * onSaveInstanceState all read its current item to find the file being acted on.
	 */
	ViewPager pager;
	TextView pageIndicator;
	/**
	 * Becomes true only when the intent's position extra is -999; it then decides how the adapter
	 * labels pages, what a tap does and which buttons are shown.
	 */
	Boolean onlineMode=false;
	private ImageButton textButton;
	private ImageButton micButton;
	String[] imagePaths;
	/**
	 * WebDAV file URLs built in setUpPager as the subfolder URL plus "/" plus the file name with
	 * spaces written as %20, sorted newest first.
	 */
	String[] onlinePaths;
	/**
	 * Index-parallel to onlinePaths: entry i holds the absolute path of the downloaded copy of
	 * file i, or null until handleFileAction has fully copied it.
	 */
	String[] localPaths;
	/**
	 * Index-parallel to the pager's paths; when entry i is non-null the adapter displays that URI
	 * directly instead of starting a thumbnail task for video or spike files.
	 */
	String[] cachedUris;
	String selectedOnlineName=null;
	ImageLoaderConfiguration loaderConfig;
	/**
	 * -1 means not yet read, so onCreate takes the intent's position only on first use; the intent
	 * value -999 switches the activity to online mode.
	 */
	int currentPosition=-1;
	private ImageButton annotateButton;
	DisplayImageOptions displayOptions;
	/**
	 * Set by the progress dialog's dismiss or cancel listener while a download runs, checked after
	 * each copied chunk, and cleared when the download thread ends.
	 */
	Boolean abortRequested=false;
	/**
	 * Non-null exactly while a handleFileAction download is in progress, so it doubles as the busy
	 * flag that refuses a second request.
	 */
	Sardine webdavClient=null;
	ProgressDialog progressDialog=null;

	/**
	 * Walks every network the connectivity service reports and returns true when any one whose
	 * type name is MOBILE, compared case-insensitively, is connected; WIFI entries never change
	 * the result. Used to decide whether to ask before loading over mobile data.
	 */
	private boolean isMobileConnected(){
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] netArray = connManager.getAllNetworkInfo();
		boolean connected=false;
		for (NetworkInfo netInfo : netArray) {
			if (netInfo.getTypeName().equalsIgnoreCase("WIFI"))
				if (netInfo.isConnected())
					;

			if (netInfo.getTypeName().equalsIgnoreCase("MOBILE"))
				if (netInfo.isConnected())
					connected = true;

		}
		return connected;

	}

	/**
	 * Updates the visibility of annotate button based on offline/online mode and file type
	 */
	private void updateNavButtons(int position) {
		// Shows the annotate button only online, with a non-empty list, for a name ending in
		// ".jpg" in any case; "a.JPG" shows it, while ".jpeg" or ".png" hide it. position must be
		// a valid index into onlinePaths.
		if (onlineMode && onlinePaths.length > 0) {
			String currentPath = onlinePaths[position];
			if (currentPath.toLowerCase().endsWith(".jpg")) {
				annotateButton.setVisibility(View.VISIBLE);
				return;
			}
		}
		annotateButton.setVisibility(View.INVISIBLE);
	}

	/**
	 * Asks for confirmation, then deletes the local file behind the current page and finishes with
	 * RESULT_OK and a "delete" flag of true so the caller can refresh its list.
	 */
	public void delCurrent(View view)
	{
		// Captured before the dialog opens, so the listener deletes the page that was showing when
		// the button was pressed even if the user swipes meanwhile.
		currentPosition = pager.getCurrentItem();
		AlertDialog.Builder altdial = new AlertDialog.Builder(this);
		altdial.setTitle(R.string.deleting);
		altdial.setMessage(getString(R.string.gridview_suredeleting) + "1"+ getString(R.string.gridview_files));
		altdial.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				File file = new File(imagePaths[currentPosition].substring(7));
				file.delete();
				Toast.makeText(getApplicationContext(), "1" + getApplicationContext().getString(R.string.gridview_filesdeleted), Toast.LENGTH_LONG).show();
				Bundle resultBundle = new Bundle();
				resultBundle.putBoolean("delete",true);
				Intent returnIntent = new Intent();
				returnIntent.putExtras(resultBundle);
				setResult(RESULT_OK, returnIntent);
				finish();
			}
		});
		altdial.setNegativeButton(R.string.no, null);altdial.show();
	}

	/**
	 * The image loader hands each download the extra object set in
	 * DisplayImageOptions.extraForDownloader. setUpPager puts a header map there, so every image
	 * request from the pager carries the Authorization header.
	 */
	public class AuthImageDownloader extends BaseImageDownloader {

		public AuthImageDownloader(Context context) {
			super(context);
		}

		@Override
		protected HttpURLConnection createConnection(String imageUri, Object extra)
				throws IOException {
			HttpURLConnection conn = super.createConnection(imageUri, extra);
			// extra must be null or a String-to-String map; null leaves the connection exactly as
			// the base downloader built it, and each map entry becomes one request header.
			Map<String, String> headers = (Map<String, String>) extra;
			if (headers != null) {
				for (java.util.Map.Entry<String, String> header : headers
						.entrySet()) {
					conn.setRequestProperty(header.getKey(), header.getValue());
				}
			}
			return conn;
		}

	}

	/**
	 * Pager adapter over the path array given at construction; the page object returned for a
	 * position is the inflated layout itself.
	 */
	class PagerImageAdapter extends PagerAdapter {

		private LayoutInflater inflater;
		String[] paths;

		PagerImageAdapter(String[] path) {
			paths=path;
			inflater = getLayoutInflater();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {

			// Removes the layout that instantiateItem added, which is also the object
			// isViewFromObject compares against.
			container.removeView((View) object);
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public int getCount() {
			return paths.length;
		}

		@Override
		public int getItemPosition(Object object){
			// Reporting every item as gone makes the pager rebuild all pages after a data change
			// instead of keeping stale ones.
			return POSITION_NONE;
		}

		@Override
		public Object instantiateItem(ViewGroup view, final int position) {
			// Builds one page: fills the folder and file labels from the name, then picks a branch
			// by extension that sets the picture and the single-tap action, and finally adds the
			// layout to the container.
			View imageLayout = inflater.inflate(R.layout.item_pager_image, view, false);
			ImageViewTouch imageView = (ImageViewTouch) imageLayout.findViewById(R.id.image);
			final ProgressBar spinner =  (ProgressBar) imageLayout.findViewById(R.id.loading);
			TextView mainDirText=(TextView)imageLayout.findViewById(R.id.pager_mainfolder);
			TextView dirText=(TextView)imageLayout.findViewById(R.id.pager_folder);
			TextView subdirText=(TextView)imageLayout.findViewById(R.id.pager_subfolder);
			TextView fileText=(TextView)imageLayout.findViewById(R.id.pager_fileName);

			// The seven-character strip also runs on online URLs, so only the last segment, the
			// file name, is meaningful there. A local name such as "site folder sub photo.jpg"
			// splits on spaces into exactly four parts, filling the three folder labels and "size
			// - photo.jpg"; any other count leaves the labels as inflated.
			File file = new File(paths[position].substring(7));
			String fileName=file.getName();
			String[] elements=fileName.split(" ");
			if (elements.length == 4)
			{
				mainDirText.setText(elements[0]);
				dirText.setText(elements[1]);
				subdirText.setText(elements[2]);
				fileText.setText(FileHelper.formatFileSize(file.length(), true) + " - "+elements[3]);
			}
			if (onlineMode)
			{
				SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(ImagePagerActivity.this);
				String currentSite = appPrefs.getString("pref_site", "default");
				String currentFolder = appPrefs.getString("current_folder", "default");
				// File.getName() contains no slash, so this split yields the whole name and the
				// label gets fileName itself; online URLs carry %20 instead of spaces, which is
				// why the four-part split above never applies to them.
				String[] filePath = fileName.split("/");
				mainDirText.setText(currentSite);
				dirText.setText(currentFolder);
				subdirText.setText(selectedOnlineName);
				fileText.setText(filePath[filePath.length-1]);

			}
			// The last dot-separated piece serves as the extension, compared in lower case:
			// ".../video_1.MP4" gives "mp4". A path with no dot yields the whole path, which
			// matches no branch and falls to the unknown-type icon.
			String[] ext=paths[position].split("\\.");
			// Video thumbnails apply only to mp4 names containing "video_" or "roadtest_" on
			// devices whose brand does not contain "blackberry". On such a device "video_1.mp4"
			// fails this test, is not audio because it holds the marker, and reaches the
			// blackberry branch below with a static icon.
			if (ext[ext.length -1].toLowerCase().equals("mp4") && (paths[position].contains("video_") || paths[position].contains("roadtest_")) && !Build.BRAND.toLowerCase().contains("blackberry")) {
				if (cachedUris!=null && cachedUris[position] !=null) {
					imageLoader.displayImage(cachedUris[position], imageView, displayOptions);
				}
				else {
					// The thumbnail is decoded on a new thread so the page appears at once; the
					// task posts the bitmap back to the UI thread.
					new Thread(new VideoThumbnailTask(imageView, position, position)).start();
				}
				imageView.setClickable(true);
				imageView.setSingleTapListener(
						new ImageViewTouch.OnImageViewTouchSingleTapListener() {
							@Override
							public void onSingleTapConfirmed() {
								// Offline, the extVideoPlayer preference (default false) chooses
								// an external ACTION_VIEW player or the in-app videoPlayer; online
								// the tap downloads and opens the file via handleFileAction action
								// 0. Any exception, such as no app handling the intent, is logged
								// and reported with a toast, and then the spinner is not hidden
								// again.
								try {
									spinner.setVisibility(View.VISIBLE);
									if (!onlineMode) {
										Intent intent = null;
										SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(ImagePagerActivity.this);
										Boolean externalPlayer = appPrefs.getBoolean("extVideoPlayer", false);
										if (externalPlayer) {
											intent = new Intent(android.content.Intent.ACTION_VIEW);
											File file = new File(paths[position].substring(7));
											// On API 23 and above the file goes out as a content
											// URI from the FileProvider with authority package
											// name plus ".cosmossync.provider", and the receiver
											// gets a temporary read grant; older versions pass a
											// plain file URI.
											if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
												Uri contentUri = androidx.core.content.FileProvider.getUriForFile(
														ImagePagerActivity.this,
														getApplicationContext()
																.getPackageName() + ".cosmossync.provider", file);
												intent.setDataAndType(contentUri, "video/mp4");
												intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
											}
											else {
												intent.setDataAndType(Uri.fromFile(file),"video/mp4");
											}
											startActivity(intent);
										} else {
											intent = new Intent(getBaseContext(), videoPlayer.class);
											intent.putExtra("Path", paths[position].substring(7));
											startActivity(intent);
										}
									} else
										handleFileAction(paths[position], position, 0);
									spinner.setVisibility(View.GONE);
								} catch (Exception e) {
									Log.v("ERROR", e.toString());
									Toast.makeText(getApplicationContext(), getString(R.string.video_noapp), Toast.LENGTH_SHORT).show();
								}
							}
						});
			}else if (ext[ext.length -1].toLowerCase().equals("mp3") || ext[ext.length -1].toLowerCase().equals("m4a")
					|| (ext[ext.length -1].toLowerCase().equals("mp4") && !paths[position].contains("video_") && !paths[position].contains("roadtest_"))) {
				// Audio covers mp3, m4a and any mp4 without a video marker, on any brand; these
				// show a fixed audio icon and open as "audio/mpeg" when tapped offline.
				imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.audio));
				imageView.setClickable(true);
				imageView.setSingleTapListener(
						new ImageViewTouch.OnImageViewTouchSingleTapListener() {
							@Override
							public void onSingleTapConfirmed() {
								try {
									spinner.setVisibility(android.view.View.VISIBLE);
									if (!onlineMode) {
										Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
										File file = new File(paths[position].substring(7));
										if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
											Uri contentUri = androidx.core.content.FileProvider.getUriForFile(
													ImagePagerActivity.this,
													getApplicationContext()
															.getPackageName() + ".cosmossync.provider", file);
											intent.setDataAndType(contentUri, "audio/mpeg");
											intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
										} else
											intent.setDataAndType(Uri.fromFile(file),
													"audio/mpeg");
										startActivity(intent);
									} else
										handleFileAction(paths[position], position, 0);
									spinner.setVisibility(View.GONE);
								} catch (Exception e) {
									Log.v("ERROR", e.toString());
									Toast.makeText(getApplicationContext(), getString(R.string.video_noapp), Toast.LENGTH_SHORT).show();
								}
							}
						});
			}else if (ext[ext.length -1].toLowerCase().equals("mp4") && Build.BRAND.toLowerCase().contains("blackberry"))
			{
				// Reached only for marked mp4 files on devices whose brand contains "blackberry";
				// a static video icon replaces the generated thumbnail, and a tap opens the file
				// as "video/mp4".
				imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.video));
				imageView.setClickable(true);
				imageView.setSingleTapListener(
						new ImageViewTouch.OnImageViewTouchSingleTapListener() {
							@Override
							public void onSingleTapConfirmed() {
								try {
									spinner.setVisibility(android.view.View.VISIBLE);
									if (!onlineMode) {
										Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
										File file = new File(paths[position].substring(7));
										if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
											Uri contentUri = androidx.core.content.FileProvider.getUriForFile(
													ImagePagerActivity.this,
													getApplicationContext()
															.getPackageName() + ".cosmossync.provider", file);
											intent.setDataAndType(contentUri, "video/mp4");
											intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
										} else
											intent.setDataAndType(Uri.fromFile(file),
													"video/mp4");
										startActivity(intent);
									} else
										handleFileAction(paths[position],position,0);
									spinner.setVisibility(View.GONE);
								} catch (Exception e) {
									Log.v("ERROR", e.toString());
									Toast.makeText(getApplicationContext(), getString(R.string.video_noapp), Toast.LENGTH_SHORT).show();
								}
							}
						});
			}else if (ext[ext.length -1].toLowerCase().equals("pdf"))
			{
				// PDF pages show a fixed icon and hand the file to any viewer registered for
				// "application/pdf".
				imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.pdf));
				imageView.setClickable(true);
				imageView.setSingleTapListener(
						new ImageViewTouch.OnImageViewTouchSingleTapListener() {
							@Override
							public void onSingleTapConfirmed() {
								try {
									spinner.setVisibility(android.view.View.VISIBLE);
									if (!onlineMode) {
										Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
										File file = new File(paths[position].substring(7));
										if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
											Uri contentUri = androidx.core.content.FileProvider.getUriForFile(
													ImagePagerActivity.this,
													getApplicationContext()
															.getPackageName() + ".cosmossync.provider", file);
											intent.setDataAndType(contentUri,"application/pdf");
											intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
										} else
											intent.setDataAndType(Uri.fromFile(file),"application/pdf");
										startActivity(intent);
									} else
										handleFileAction(paths[position],position,0);
									spinner.setVisibility(View.GONE);
								} catch (Exception e) {
									Log.v("ERROR", e.toString());
									Toast.makeText(getApplicationContext(), getString(R.string.video_noapp), Toast.LENGTH_SHORT).show();
								}
							}
						});
			}else if (ext[ext.length -1].toLowerCase().equals("doc") || ext[ext.length -1].toLowerCase().equals("docx"))
			{
				imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.doc));
				// The extension is copied into a final local so the tap listener can look up the
				// MIME type later; getMimeTypeFromExtension returns null for an extension it does
				// not know, leaving the intent with no type.
				final String extension = ext[ext.length -1].toLowerCase();
				imageView.setClickable(true);
				imageView.setSingleTapListener(
						new ImageViewTouch.OnImageViewTouchSingleTapListener() {
							@Override
							public void onSingleTapConfirmed() {
								try {
									spinner.setVisibility(android.view.View.VISIBLE);
									if (!onlineMode) {
										Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
										File file = new File(paths[position].substring(7));
										String myMime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
												extension);
										if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
											Uri contentUri = androidx.core.content.FileProvider.getUriForFile(
													ImagePagerActivity.this,
													getApplicationContext()
															.getPackageName() + ".cosmossync.provider", file);
											intent.setDataAndType(contentUri,myMime);
											intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
										} else
											intent.setDataAndType(Uri.fromFile(file),myMime);
										startActivity(intent);
									} else
										handleFileAction(paths[position],position,0);
									spinner.setVisibility(View.GONE);
								} catch (Exception e) {
									Log.v("ERROR", e.toString());
									Toast.makeText(getApplicationContext(), getString(R.string.video_noapp), Toast.LENGTH_SHORT).show();
								}
							}
						});
			}else if (ext[ext.length -1].toLowerCase().equals("xls") || ext[ext.length -1].toLowerCase().equals("xlsx"))
			{
				imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.excel));
				final String extension = ext[ext.length -1].toLowerCase();
				imageView.setClickable(true);
				imageView.setSingleTapListener(
						new ImageViewTouch.OnImageViewTouchSingleTapListener() {
							@Override
							public void onSingleTapConfirmed() {
								try {
									spinner.setVisibility(android.view.View.VISIBLE);
									if (!onlineMode) {
										Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
										File file = new File(paths[position].substring(7));
										String myMime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
												extension);
										if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
											Uri contentUri = androidx.core.content.FileProvider.getUriForFile(
													ImagePagerActivity.this,
													getApplicationContext()
															.getPackageName() + ".cosmossync.provider", file);
											intent.setDataAndType(contentUri,myMime);
											intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
										} else
											intent.setDataAndType(Uri.fromFile(file),myMime);
										startActivity(intent);
									} else
										handleFileAction(paths[position],position,0);
									spinner.setVisibility(View.GONE);
								} catch (Exception e) {
									Log.v("ERROR", e.toString());
									Toast.makeText(getApplicationContext(), getString(R.string.video_noapp), Toast.LENGTH_SHORT).show();
								}
							}
						});
			}else if (ext[ext.length -1].toLowerCase().equals("txt"))
			{
				// Text files open in the in-app editText activity offline; unlike the other
				// branches there is no try block, so a failure to start it is not caught here.
				imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.text));
				imageView.setClickable(true);
				imageView.setSingleTapListener(
						new ImageViewTouch.OnImageViewTouchSingleTapListener() {
							@Override
							public void onSingleTapConfirmed() {
								spinner.setVisibility(android.view.View.VISIBLE);
								if (!onlineMode) {
									Intent intent = new Intent(getBaseContext(), editText.class);
									intent.putExtra("Path",paths[position].substring(7));
									startActivity(intent);
								} else
									handleFileAction(paths[position],position,0);
								spinner.setVisibility(View.GONE);
							}
						});
			}
			else if (ext[ext.length -1].toLowerCase().equals("jpg") || ext[ext.length -1].toLowerCase().equals("png") || ext[ext.length -1].toLowerCase().equals("jpeg") || ext[ext.length -1].toLowerCase().equals("bmp")) {
				// Images, local or online, load through the shared image loader with
				// displayOptions, so online URLs are fetched with the Basic auth header; the
				// spinner shows from load start until success or failure.
				imageLoader.displayImage(paths[position], imageView, displayOptions, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						spinner.setVisibility(View.VISIBLE);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,FailReason failReason) {
						failReason.getType().ordinal();
						spinner.setVisibility(View.GONE);

					}

					@Override
					public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {
						spinner.setVisibility(View.GONE);
					}
				});
				imageView.zoomTo(1f, 500);
				// Online images return early with no tap listener, so tapping does nothing;
				// annotation of online images goes through the annotate button instead.
				if (onlineMode)
				{
					view.addView(imageLayout,0);
					return imageLayout;
				}
				else
				{
					imageView.setClickable(true);
					imageView.setSingleTapListener(
							new ImageViewTouch.OnImageViewTouchSingleTapListener() {
								@Override
                                public void onSingleTapConfirmed() {
					    			spinner.setVisibility(View.VISIBLE);
						    		// Offline, a tap opens DrawImage with the stripped file path
						    		// under the same IMAGES key this activity reads its own list
						    		// from.
						    		Intent intent = new Intent(getBaseContext(), DrawImage.class);
							    	intent.putExtra("com.nostra13.example.universalimageloader.IMAGES",paths[position].substring(7));
								    startActivity(intent);
								    spinner.setVisibility(View.GONE);
				   		        }
			     	 });
				}
			}else if (ext[ext.length -1].toLowerCase().equals("html") || ext[ext.length -1].toLowerCase().equals("htm"))
				{
			    	imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.html));
					imageView.setClickable(true);
					imageView.setSingleTapListener(
							new ImageViewTouch.OnImageViewTouchSingleTapListener() {
								@Override
								public void onSingleTapConfirmed() {
									spinner.setVisibility(android.view.View.VISIBLE);
									if (!onlineMode) {
										Intent intent =new Intent(getBaseContext(), webview.class);
										intent.putExtra("Path",paths[position]);
										startActivity(intent);
					   		        }
									else
										handleFileAction(paths[position],position,0);
									spinner.setVisibility(View.GONE);
								}
					});
			}
			else if (ext[ext.length -1].toLowerCase().equals("spike"))
			{
				// Same cached-or-background pattern as video, except that SpikeThumbnailTask only
				// decodes a bundled drawable.
				if (cachedUris!=null && cachedUris[position]!=null)
					imageLoader.displayImage(cachedUris[position], imageView, displayOptions);
				else
				{
					new Thread(new SpikeThumbnailTask(imageView, position, position)).start();
				}
				final String extension = ext[ext.length -1].toLowerCase();
				imageView.setClickable(true);
				imageView.setSingleTapListener(
						new ImageViewTouch.OnImageViewTouchSingleTapListener() {
							@Override
							public void onSingleTapConfirmed() {
								try {
									spinner.setVisibility(android.view.View.VISIBLE);
									if (!onlineMode) {
										Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
										File file = new File(paths[position].substring(7));
										String myMime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
												extension);
										if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
											Uri contentUri = androidx.core.content.FileProvider.getUriForFile(
													ImagePagerActivity.this,
													getApplicationContext()
															.getPackageName() + ".cosmossync.provider", file);
											intent.setDataAndType(contentUri,myMime);
											intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
										} else
											intent.setDataAndType(Uri.fromFile(file),myMime);
										startActivity(intent);
									} else
										handleFileAction(paths[position],position,0);
									spinner.setVisibility(View.GONE);
								} catch (Exception e) {
									Log.v("ERROR", e.toString());
									Toast.makeText(getApplicationContext(), getString(R.string.video_noapp), Toast.LENGTH_SHORT).show();
								}
							}
						});
			}
			else
			{
			   	// Any other extension gets the unknown-type icon and opens with the MIME type
			   	// guessed from the extension, which may be null.
			   	imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.unkwown));
				final String extension = ext[ext.length -1].toLowerCase();
				imageView.setClickable(true);
				imageView.setSingleTapListener(
						new ImageViewTouch.OnImageViewTouchSingleTapListener() {
							@Override
							public void onSingleTapConfirmed() {
								try {
									spinner.setVisibility(android.view.View.VISIBLE);
									if (!onlineMode) {
										Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
										File file = new File(paths[position].substring(7));
										String myMime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
												extension);
										if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
											Uri contentUri = androidx.core.content.FileProvider.getUriForFile(
													ImagePagerActivity.this,
													getApplicationContext()
															.getPackageName() + ".cosmossync.provider", file);
											intent.setDataAndType(contentUri,myMime);
											intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
										} else
											intent.setDataAndType(Uri.fromFile(file),myMime);
										startActivity(intent);
									} else
										handleFileAction(paths[position],position,0);
									spinner.setVisibility(View.GONE);
								} catch (Exception e) {
									Log.v("ERROR", e.toString());
									Toast.makeText(getApplicationContext(), getString(R.string.video_noapp), Toast.LENGTH_SHORT).show();
								}
							}
						});
				}
			// Inserting at index 0 adds the page to the container; the same layout is returned as
			// the page key that isViewFromObject checks.
			view.addView(imageLayout, 0);
			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void finishUpdate(View container) { //Currently an empty method
		}

		/**
		 * Builds a thumbnail from a local video file and shows it in the page.
		 */
		class VideoThumbnailTask implements Runnable {
			/**
			 * The third constructor argument is accepted but not kept; only the target view and
			 * the position index into paths are stored.
			 */
			private ImageViewTouch imageView;
			private int position;

			VideoThumbnailTask(ImageViewTouch image, int pos, int max) {
				imageView = image;
				position = pos;
			}

			@Override
			public void run() {
				// Runs on the worker thread; createVideoThumbnail returns null when it cannot read
				// a frame, and the page then keeps the blank image left by the adapter.
				final Bitmap bm = ThumbnailUtils.createVideoThumbnail(paths[position].substring(7), MediaStore.Video.Thumbnails.MINI_KIND);
				if (bm == null)
					return;
				// The bitmap is applied through runOnUiThread because views may only be changed on
				// the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						imageView.setImageBitmap(bm);
					}
				});
			}
		}

		/**
		 * Shows the placeholder picture for a spike file in the page.
		 */
		class SpikeThumbnailTask implements Runnable {
			private ImageViewTouch imageView;
			private int position;

			SpikeThumbnailTask(ImageViewTouch image, int pos, int max) {
				imageView = image;
				position = pos;
			}

			@Override
			public void run() {
				final Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.video);
				if (bm == null)
					return;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						imageView.setImageBitmap(bm);
					}
				});
			}
		}
    }

	/**
	 * Window format, the no-title feature and the fullscreen flags are set before setContentView,
	 * since a window feature cannot be requested after content is added. The launching intent must
	 * carry extras, or reading the image array fails.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.ac_image_pager);
		Bundle args = getIntent().getExtras();
		imagePaths = args.getStringArray("com.nostra13.example.universalimageloader.IMAGES");
		onlineMode=false;
		// currentPosition starts at -1, so the intent's position (default 0) is read only on a
		// fresh instance; an intent value of -999 then selects online mode.
		if (currentPosition == -1)
			currentPosition = args.getInt("com.nostra13.example.universalimageloader.IMAGE_POSITION", 0);
		if (currentPosition == -999)
			onlineMode=true;
		// Offline, cachedUris gets one null slot per local path up front; online it is allocated
		// in setUpPager once the listing is known.
		if (!onlineMode && imagePaths!=null)
		{
			cachedUris= new String[imagePaths.length];
		}
		pageIndicator = (TextView)findViewById(R.id.textFileOn);

		// Records audio for the current page: it first tries an external recorder by implicit
		// action, with a sample rate of 44100 when the audioCDQuality preference (default true) is
		// on, and falls back to the in-app AudioRec when no activity handles that action. Devices
		// without a microphone only get a toast.
		micButton = (ImageButton) findViewById(R.id.pagerMike);
		micButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				currentPosition = pager.getCurrentItem();
				final PackageManager packageManager = getPackageManager();
				if (packageManager.hasSystemFeature(PackageManager.FEATURE_MICROPHONE)) {
					try {
						String audioPath=StoragePaths.getAudioFilePath(ImagePagerActivity.this,imagePaths[currentPosition].substring(7));
						File mediaFile = new File(audioPath);
						Intent myIntent = new Intent("com.dalriren.vrec");
						myIntent.putExtra("Path",audioPath);
						SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(ImagePagerActivity.this);
						Boolean cdQuality = appPrefs.getBoolean("audioCDQuality", true);
						if (cdQuality)
							myIntent.putExtra("sampleRate", 44100);

						// The shown name swaps spaces for slashes, so a name like "site folder sub
						// a.wav" is presented as "site/folder/sub/a.wav".
						myIntent.putExtra("nameShown",mediaFile.getName().replace(" ", "/"));
						myIntent.putExtra("QuitAtStop", true);
						startActivity(myIntent);
					}catch (ActivityNotFoundException e)
					{
						Intent startIntent = new Intent(ImagePagerActivity.this,AudioRec.class);
						startIntent.putExtra("Path",imagePaths[currentPosition].substring(7));
						startIntent.putExtra("QuitAtStop", true);
						startActivity(startIntent);
					}
				}
				else{
					Toast.makeText(getApplicationContext(), R.string.main_no_mic, Toast.LENGTH_SHORT).show();
				}
			}
		});

		// Opens the text editor on the current local file; online mode hides this button.
		textButton = (ImageButton) findViewById(R.id.pagerText);
		textButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				currentPosition = pager.getCurrentItem();
				Intent intent = new Intent(ImagePagerActivity.this, editText.class);
				intent.putExtra("Path",imagePaths[currentPosition].substring(7));
				startActivity(intent);
			}
		});

		// Add click listener for the annotate button
		annotateButton = (ImageButton) findViewById(R.id.but_annotateReview);
		// Only visible online on .jpg pages, so it indexes onlinePaths with the current page and
		// asks handleFileAction for action 2, annotation.
		annotateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				currentPosition = pager.getCurrentItem();
				handleFileAction(onlinePaths[currentPosition], currentPosition,2);
			}
		});
		// Offline, the thread reads the disableDelete preference and then, on the UI thread, hides
		// the delete button if needed and builds the pager. Online, it stops quietly when
		// validate.check fails, hides the local-only buttons, and loads the folder at once or
		// after the mobile-data question.
		Thread viewPagerInitThread = new Thread(new Runnable(){
			@Override 
			public void  run() {


				if (!onlineMode)
				{
					SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(ImagePagerActivity.this);
					Boolean disableDelete = appPrefs.getBoolean("disableDelete", false);
					runOnUiThread(new Runnable(){
						@Override 
						public void  run() {
							if (disableDelete)
							{
								ImageButton but_del = (ImageButton)findViewById(R.id.but_del_pager);
								but_del.setVisibility(View.GONE);
							}
							setUpPager();
						}
					});
				}
				else{
					if (!validate.check(ImagePagerActivity.this,ImagePagerActivity.this))
						return;
					runOnUiThread(new Runnable(){
						@Override
						public void  run() {
							micButton.setVisibility(View.INVISIBLE);
							textButton.setVisibility(View.INVISIBLE);
							ImageButton imMove = (ImageButton) findViewById(R.id.pagerFolderChange);
							imMove.setImageResource(R.drawable.onlinepict);
							imMove.setClickable(false);
							ImageButton but_del = (ImageButton)findViewById(R.id.but_del_pager);
							but_del.setVisibility(View.GONE);
						}
					});

					SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(ImagePagerActivity.this);
					Boolean skipMobileWarning = appPrefs.getBoolean("warningMobile", false);
					// The folder loads without asking when the warningMobile preference is set or
					// no mobile network is connected; otherwise the dialog offers No (finish), Yes
					// always (store warningMobile = true, then load) and Yes (load once).
					if (skipMobileWarning || !isMobileConnected()) {
						// loadOnlineFolder starts its own thread, so it may be called both from
						// this worker thread and from a dialog button on the UI thread.
						loadOnlineFolder();
					}else{
						runOnUiThread(new Runnable(){
							@Override
							public void  run() {
								AlertDialog.Builder altdial = new AlertDialog.Builder(ImagePagerActivity.this);
								altdial.setTitle(R.string.transfert_mobiledataTitle);
								altdial.setMessage(R.string.transfert_mobiledataMessage);
								altdial.setNegativeButton(getText(R.string.no),new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0, int arg1) {finish();
									}});
								altdial.setNeutralButton(getText(R.string.yesAlways),new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0, int arg1) {
										PreferenceManager.getDefaultSharedPreferences(ImagePagerActivity.this).edit().putBoolean("warningMobile", true).commit();
										loadOnlineFolder();}});
								altdial.setPositiveButton(getText(R.string.yes),new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int arg1) {
										loadOnlineFolder();}});
								altdial.show();

							}});

					}
				}
			}
		});
		viewPagerInitThread.start();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        System.gc();
    }

	@Override
	public void onResume()
	{
		super.onResume();
        try
        {
        	// Each return to the foreground drops the loader's in-memory bitmaps; any exception
        	// from the loader is logged instead of stopping the resume.
        	imageLoader.clearMemoryCache();
        	System.gc();
        }
        catch (Exception ex)
        {
        	android.util.Log.d("On Resume",ex.getMessage());
        }
		
	}
	/**
	 * Saves the current pager position
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// pager is null until setUpPager runs, so an early save throws; the empty catch makes that
		// case store nothing.
		try{
		outState.putInt("STATE_POSITION", pager.getCurrentItem());
		currentPosition=pager.getCurrentItem();}
		catch (Exception ex){}
	}
		

	/**
	 * Offline, shares the current local file through a chooser, with the MIME type taken from its
	 * last extension and a content URI on API 23 and above. Online, it delegates to
	 * handleFileAction action 1, which downloads the file first if needed; the pager null check
	 * covers the time before the listing arrives.
	 */
	public void share(View view)
	{
		if (!onlineMode) {
			currentPosition = pager.getCurrentItem();
			ArrayList<String> imagesUris = new ArrayList<String>();

			String[] pictureExt=imagePaths[currentPosition].split("\\.");

			if (pictureExt[pictureExt.length - 1].toLowerCase().equals("mp4") || pictureExt[pictureExt.length - 1].toLowerCase().equals("mp3")
					|| pictureExt[pictureExt.length - 1].toLowerCase().equals("txt") || pictureExt[pictureExt.length - 1].toLowerCase().equals("pdf")
					|| pictureExt[pictureExt.length - 1].toLowerCase().equals("jpg") || pictureExt[pictureExt.length - 1].toLowerCase().equals("html")
					|| pictureExt[pictureExt.length - 1].toLowerCase().equals("htm")) {
			}

			imagesUris.add(imagePaths[currentPosition].substring(7));
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(pictureExt[pictureExt.length - 1]));
			Uri sendingUri=null;
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
				File file = new File(imagesUris.get(0));
				sendingUri = androidx.core.content.FileProvider.getUriForFile(this,
						getApplicationContext().getPackageName() + ".cosmossync.provider", file);
			} else
				sendingUri = Uri.parse("file://" + imagesUris.get(0));
			intent.putExtra(Intent.EXTRA_STREAM, sendingUri);
			startActivity(Intent.createChooser(intent, getString(R.string.sharevia)));
		}
		else
		{
			if (pager!=null) {
				currentPosition = pager.getCurrentItem();
				handleFileAction(onlinePaths[currentPosition],currentPosition,1);
			}
		}
	}

	/**
	 * Action 0 opens the file, 1 shares it and 2 opens it in DrawImage for annotation. A non-null
	 * webdavClient means a download is already running, so a second request is refused.
	 * localPaths[position] holds the cached local copy; when it is set, no download happens.
	 * localPaths must already exist, which setUpPager ensures in online mode.
	 */
	public void handleFileAction(final String path,final int position,final int action)
	{
		// Only one download may run at a time: while webdavClient is set, any further request only
		// shows a wait toast.
		if (webdavClient!=null)
			Toast.makeText(getApplicationContext(), R.string.transfert_wait,
					Toast.LENGTH_SHORT).show();
		else
		if (localPaths[position]==null)
		{
			// The client is assigned on the calling thread before the worker starts, so a second
			// tap arriving right away already sees the busy flag.
			webdavClient = SardineFactory.begin();
			Thread downloadThread = new Thread(new Runnable() {
				@Override
				public void run() {
					InputStream is = null;
					OutputStream os = null;
					try {
						// The dialog starts indeterminate with a placeholder maximum until the
						// size is known. Dismissing or cancelling it sets abortRequested only
						// while a client exists, so dismissing it after the transfer has ended has
						// no effect.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {

								progressDialog = new ProgressDialog(ImagePagerActivity.this);
								progressDialog.setCancelable(true);
								progressDialog.setMessage(getText(R.string.file));
								progressDialog
										.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
								progressDialog.setProgress(0);
								progressDialog.setMax(10000);
								progressDialog.setIndeterminate(true);
								progressDialog
										.setOnDismissListener(new DialogInterface.OnDismissListener() {

											@Override
											public void onDismiss(DialogInterface dialog) {
												if (webdavClient != null)
													abortRequested = true;
											}
										});
								progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

									@Override
									public void onCancel(DialogInterface dialog) {
										if (webdavClient != null)
											abortRequested = true;
									}
								});
								progressDialog.show();
							}
						});

						// new file
						File cacheDir = getExternalCacheDir();
						int lastIndex = path.lastIndexOf("/");
						String newFileName = path.substring(lastIndex + 1);
						// The local copy goes into the external cache dir, named from the text
						// after the last slash in the remote path, passed through StoragePaths.sanitizeFileName.
						File newFile = new File(cacheDir, StoragePaths.sanitizeFileName(newFileName));

						// remote file
						SharedPreferences appPrefs = PreferenceManager
								.getDefaultSharedPreferences(ImagePagerActivity.this);
						// Credentials come from the same login and password preferences the pager
						// uses for image headers; missing entries become "default".
						String userName = appPrefs.getString("login", "default");
						String password = appPrefs.getString("password", "default");
						webdavClient.setCredentials(userName, password);
						// Spaces in the path are sent as %20. The size comes from the last
						// resource returned and is converted to whole kilobytes by integer
						// division, so 2,560,000 bytes shows as 2500.
						List<DavResource> resources = webdavClient.getResources(path.replace(" ", "%20"));
						final int fileSize = (int) (resources.get(
								resources.size() - 1).getContentLength() / 1024);
						is = webdavClient.get(path.replace(" ", "%20"));
						os = new FileOutputStream(newFile);

						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								progressDialog.setIndeterminate(false);
								progressDialog.setMax(fileSize);
								progressDialog.setMessage(getText(R.string.file)
										+ Long.valueOf(fileSize).toString() + " "
										+ getText(R.string.kb));

							}
						});

						// Copies in 1024-byte chunks and posts the running kilobyte count to the
						// dialog after each chunk. Once abortRequested is set, the client is
						// aborted; the exception that follows is classed in the catch by whether
						// its text contains "abort".
						byte[] buffer = new byte[1024];
						int bytesRead;
						long totalRead = 0;
						while ((bytesRead = is.read(buffer)) != -1) {
							totalRead += bytesRead;

							os.write(buffer, 0, bytesRead);
							final int kb = (int) (totalRead / 1024);

							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									progressDialog.setProgress(kb);
								}
							});
							if (abortRequested)
								webdavClient.abort();
						}
						os.close();
						is.close();

						String mimeType = URLConnection.guessContentTypeFromName(path);
						android.util.Log.i("file dwl", newFile.getName() + ","
								+ newFile.getTotalSpace() + "," + mimeType);
						if (mimeType == null || mimeType == "null")
							mimeType = "*/*";
						Intent intent;
						// Recorded only after the full copy has succeeded, so later taps on this
						// page reuse the file and skip the download; a failed or aborted copy
						// leaves the slot null.
						localPaths[position] = newFile.getAbsolutePath();
						// Downloaded HTML is opened in the in-app webview for action 0; all other
						// types branch on action: 0 views, 1 shares through a chooser, 2
						// annotates.
						if (mimeType.equals("text/html") && action==0) {
							intent = new Intent(getBaseContext(), webview.class);
							intent.putExtra("Path", "file://" + newFile.getAbsolutePath());
							startActivity(intent);
						} else {
							if (action == 0) {
								intent = new Intent();
								intent.setAction(Intent.ACTION_VIEW);
								Uri sendingUri = null;
								if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
									sendingUri = androidx.core.content.FileProvider.getUriForFile(ImagePagerActivity.this,
											getApplicationContext().getPackageName() + ".cosmossync.provider", newFile);
									intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

								} else
									sendingUri = Uri.fromFile(newFile);
								intent.setDataAndType(sendingUri, mimeType);
								startActivity(intent);
							} else if (action == 1) {
								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType(mimeType);
								Uri sendingUri;
								if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
									sendingUri = androidx.core.content.FileProvider.getUriForFile(ImagePagerActivity.this,
											getApplicationContext().getPackageName() + ".cosmossync.provider", newFile);
								} else
									sendingUri = Uri.parse("file://" + localPaths[position]);
								intent.putExtra(Intent.EXTRA_STREAM, sendingUri);
								intent = Intent.createChooser(intent,
										getString(R.string.sharevia));
								startActivity(intent);
							} else if (action == 2) {
								intent = new Intent(ImagePagerActivity.this, DrawImage.class);
								intent.putExtra("com.nostra13.example.universalimageloader.IMAGES", newFile.getAbsolutePath());
								// The Path extra joins site, current folder and selected subfolder
								// with spaces, the same order the adapter reads from four-part
								// local file names.
								intent.putExtra("Path", appPrefs.getString("pref_site", "default")+" "+appPrefs.getString("current_folder", "default")+" "+selectedOnlineName);
								startActivity(intent);
							}
						}

					} catch (final Exception e) {
						Log.v("ERROR", e.toString());
						try {
							if (os != null)
								os.close();
							if (is != null)
								is.close();
						} catch (IOException ignored) {
						}
						final boolean isAborted = e.toString().toLowerCase()
								.contains("abort");
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if (isAborted)
									Toast.makeText(getApplicationContext(),
											R.string.transfert_abort,
											Toast.LENGTH_SHORT).show();
								else
									Toast.makeText(getApplicationContext(),
											R.string.dwlerror,
											Toast.LENGTH_SHORT).show();
							}
						});
					}
					// Reached after both success and failure, clearing the busy flag and the abort
					// request so the next handleFileAction call can start a download.
					webdavClient = null;
					abortRequested = false;

					// Closed on the UI thread, after the runnable that created the dialog, which an
					// early failure can still precede.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressDialog.dismiss();
						}
					});

				}
			});
			downloadThread.start();
		}
		else
		{
			// Cached copy: same MIME rules as after a download. Actions 0 and 1 start their
			// intents and return at once; HTML viewing and action 2 fall through to the final
			// startActivity; any other action number returns without starting anything.
			String mimeType = URLConnection.guessContentTypeFromName(path);
			if (mimeType == null || mimeType == "null")
				mimeType = "*/*";
			Intent intent;
			if (mimeType.equals("text/html") && action == 0) {
				intent = new Intent(getBaseContext(), webview.class);
				intent.putExtra("Path", "file://" + localPaths[position]);
			}
			else {
				if (action == 0) {
					intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					Uri sendingUri = null;
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
						File file = new File(localPaths[position]);
						sendingUri = androidx.core.content.FileProvider.getUriForFile(this,
								getApplicationContext().getPackageName() + ".cosmossync.provider", file);
						intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

					} else
						sendingUri = Uri.fromFile(new File(localPaths[position]));
					intent.setDataAndType(sendingUri, mimeType);
					startActivity(intent);
					return;
				} else if (action == 1) {
					intent = new Intent(android.content.Intent.ACTION_SEND);
					intent.setType(mimeType);
					Uri sendingUri;
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
						File file = new File(localPaths[position]);
						sendingUri = androidx.core.content.FileProvider.getUriForFile(this,
								getApplicationContext().getPackageName() + ".cosmossync.provider", file);
					} else
						sendingUri = Uri.parse("file://" + localPaths[position]);
					intent.putExtra(Intent.EXTRA_STREAM, sendingUri);
					intent = Intent.createChooser(intent, getString(R.string.sharevia));
					startActivity(intent);
					return;
				} else if (action == 2) {
					intent = new Intent(getBaseContext(), DrawImage.class);
					intent.putExtra("com.nostra13.example.universalimageloader.IMAGES", localPaths[position]);
					SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(this);
					intent.putExtra("Path", appPrefs.getString("pref_site", "default") + " " + appPrefs.getString("current_folder", "default") + " " + selectedOnlineName);
				} else
					return;
			}
			startActivity(intent);
		}
	}

	public void folderMove(View view)
	{
        // Builds the new name from the site, current_folder and sub_folder preferences, and keeps
        // only the last space-separated part of the old name: "s f old pic.jpg" with preferences
        // site2, folder2, sub2 becomes "site2 folder2 sub2 pic.jpg" in the same directory. The
        // activity then finishes.
        currentPosition = pager.getCurrentItem();
        SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        final String currentFolder=appPrefs.getString("current_folder", "default");
        final String subDir=appPrefs.getString("sub_folder","default");
        final String site= appPrefs.getString("pref_site", "default");
		AlertDialog.Builder altdial = new AlertDialog.Builder(this);
		altdial.setTitle(R.string.grid_moving);
		altdial.setMessage(getString(R.string.gridview_suremoving)+"1"+getString(R.string.gridview_suremovingP1)+currentFolder+getString(R.string.gridview_suremovingP2)+subDir+"?");
		altdial.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				File file = new File(imagePaths[currentPosition].substring(7));
				String path = file.getParent();
				String[] elements=file.getName().split(" ");
				file.renameTo (new File (path,site+" "+currentFolder+" "+subDir+" "+elements[elements.length-1]));
				Toast.makeText(getApplicationContext(), "1"+getApplicationContext().getString(R.string.gridview_filesmoved), Toast.LENGTH_LONG).show();
				finish();
			}
		});
		altdial.setNegativeButton(R.string.no, null);altdial.show();
	}

	public void loadOnlineFolder()
	{
		SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(ImagePagerActivity.this);
		final String login = appPrefs.getString("login", "default");
		final String password = appPrefs.getString("password", "default");
		final String site=appPrefs.getString("pref_site", "default");
		final String folder=appPrefs.getString("current_folder", "default");
		String serverSetting = appPrefs.getString("server", "default");
		final String davUrl;
		String server="";
		if (serverSetting.startsWith("http"))
			server = serverSetting;
		else
			server = "https://"+serverSetting+".files-host.example/remote.php/webdav/";

		davUrl = server+site+"/"+folder;
		Thread loadOnlineFolderThread= new Thread(new Runnable(){
			@Override 
			public void  run() {




				try
				{

					// A local client that shadows the field, so listing folders never sets the
					// download busy flag.
					Sardine webdavClient = SardineFactory.begin();
					webdavClient.setCredentials(login,password);

					List<DavResource> resources = webdavClient.list(davUrl);
					// Drops the first resource, which a depth-1 WebDAV listing returns for the
					// requested folder itself.
					resources.remove(0);
					List<DavResource> toRemove = new ArrayList<DavResource>(resources.size());
					// Keeps only directories whose names contain no space: "trip" stays while "my
					// trip" and all plain files are removed.
					for (DavResource resource : resources) {
					  if (resource.isDirectory() && !resource.getName().contains(" ")) {
					    continue;
					  }
					  toRemove.add(resource);
					}
					resources.removeAll(toRemove);

					// Orders newest modification first; equal times keep their relative order
					// because Collections.sort is stable.
					Collections.sort(resources, new Comparator<DavResource>() {
					    public int compare(DavResource r1, DavResource r2) {
					    	if ( r1.getModified().getTime() > r2.getModified().getTime())
					        return -1;
					      else if ( r1.getModified().getTime() < r2.getModified().getTime()) {
					        return 1;
					      }
					      else {
					        return 0;
					      }
					    }
					});

					List<String> subfolderNames = new ArrayList<String>();
					for (DavResource res:resources)
					{
						android.util.Log.i("Resources Sorted", res.getName()+":"+res.getModified());
						subfolderNames.add(res.getName());
					}

					// Several candidates open a picker, and a single one is selected without
					// asking. With none, no pager is built and the activity stays as it is.
					if (resources.size()>1) {


						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									// Let the user pick one of the subfolders
									AlertDialog.Builder altdial = new AlertDialog.Builder(ImagePagerActivity.this);
									altdial.setTitle(getString(R.string.pleaseSelectOnline) + " : " + site + "/" + folder);

									final ArrayAdapter<String> subfolderAdapter = new ArrayAdapter<String>(ImagePagerActivity.this, android.R.layout.simple_list_item_1, subfolderNames);

									altdial.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											finish();
										}
									});

									altdial.setAdapter(subfolderAdapter, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
															final int which) {
											// The chosen name is stored before setUpPager, which
											// builds the subfolder URL from selectedOnlineName.
											selectedOnlineName = subfolderAdapter.getItem(which);
											android.util.Log.i("Resources selected", selectedOnlineName);
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													Toast.makeText(getApplicationContext(), getString(R.string.viewingOnline) + " : " + site + "/" + folder + "/" + selectedOnlineName, Toast.LENGTH_LONG).show();
												}
											});
											setUpPager();
										}
									});
									altdial.setCancelable(true);
									altdial.setOnCancelListener(new DialogInterface.OnCancelListener() {
										@Override
										public void onCancel(DialogInterface dialog) {
											finish();
										}
									});
									altdial.show();
								} catch (Exception e) {
									android.util.Log.d("online failed", e.toString());
								}

							}
						});
					}
					else if (resources.size()==1)
					{
						selectedOnlineName = subfolderNames.get(0);
						android.util.Log.i("Resources selected", selectedOnlineName);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getApplicationContext(), getString(R.string.viewingOnline) + " : " + site + "/" + folder + "/" + selectedOnlineName, Toast.LENGTH_LONG).show();
							}
						});
						setUpPager();
					}

				}
				catch (final Exception e)
				{
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// An exception whose text contains "404" is reported as a missing
							// folder and anything else as a connection failure; both close the
							// activity.
							if (e.toString().contains("404"))
							Toast.makeText(getApplicationContext(), R.string.gridview_foldernotpresent,Toast.LENGTH_SHORT).show();
							else
								Toast.makeText(getApplicationContext(), R.string.transfert_connect_fail,Toast.LENGTH_SHORT).show();
							finish();
						}
					});
				}
			}
		});
		loadOnlineFolderThread.start();
	}

	public void setUpPager()
	{

		// The loader is destroyed first because calling init on an already initialised loader does
		// not replace its configuration, so the new downloader and cache would not take effect.
		if (imageLoader.isInited()) {
			imageLoader.destroy();
		}
		// Create global configuration and initialize ImageLoader with this
		// configuration
		LruMemoryCache memoryCache = new LruMemoryCache(4*1024*1024);
		try
		{
			Thread.sleep(1000);
		}catch (Exception e)
		{
			e.printStackTrace();
		}


		loaderConfig = new ImageLoaderConfiguration.Builder(getApplicationContext()).memoryCache(memoryCache).threadPoolSize(5).tasksProcessingOrder(QueueProcessingType.FIFO)
				.diskCacheSize(100 * 1024 * 1024).diskCacheFileCount(100)
				.imageDownloader(new AuthImageDownloader(getBaseContext())).build();
		imageLoader.init(loaderConfig);
		Map<String, String> headers = new HashMap<String, String>();
		SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(ImagePagerActivity.this);
		final String login = appPrefs.getString("login", "default");
		final String password = appPrefs.getString("password", "default");
		// The header is "Basic " plus Base64 of "login:password"; NO_WRAP keeps the encoded text
		// on one line, since a line break inside a header value would corrupt the request.
		String credentials=login+":"+password;
		String authorizationCode = Base64.encodeToString(credentials.getBytes(),Base64.NO_WRAP);
		headers.put("Authorization", "Basic "+authorizationCode);

		// RGB_565 stores 2 bytes per pixel, half of ARGB_8888, and the header map rides along as
		// the downloader extra read by AuthImageDownloader.
		displayOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.image)
				.resetViewBeforeLoading(true).cacheInMemory(true).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.extraForDownloader(headers).build();
		pager = (ViewPager) findViewById(R.id.pager);
		// Keeps up to 13 pages alive on each side of the current one, so as many as 27 pages can
		// be instantiated at once.
		pager.setOffscreenPageLimit(13);
		
		if (!onlineMode)
		{
			// Offline, the pager jumps to the intent's position and the indicator is one-based:
			// index 2 of 10 files shows "3/10".
			pager.setAdapter(new PagerImageAdapter(imagePaths));
			pager.setCurrentItem(currentPosition);
			pageIndicator.setText((pager.getCurrentItem()+ 1)+"/"+pager.getAdapter().getCount());
		}
		else if (onlinePaths ==null)
		{
			final String site=appPrefs.getString("pref_site", "default");
			final String folder=appPrefs.getString("current_folder", "default");
			String serverSetting = appPrefs.getString("server", "default");
			String server = "";
			if (serverSetting.startsWith("http"))
				server = serverSetting;
			else
				server = "https://"+serverSetting+".files-host.example/remote.php/webdav/";
			final String davUrl = server+site+"/"+folder+"/"+selectedOnlineName;
			Thread getOnlineFolderContentThread= new Thread(new Runnable(){
				@Override 
				public void  run() {
					String ignoreExtension="impossibleExtension";
					try
					{
						Sardine webdavClient = SardineFactory.begin();
						webdavClient.setCredentials(login,password);
						List<DavResource> resources = webdavClient.list(davUrl.replace(" ", "%20"));

						Collections.sort(resources, new Comparator<DavResource>() {
							public int compare(DavResource r1, DavResource r2) {
								if ( r1.getModified().getTime() > r2.getModified().getTime())
									return -1;
								else if ( r1.getModified().getTime() < r2.getModified().getTime()) {
									return 1;
								}
								else {
									return 0;
								}
							}
						});
						List<String> fileUrls = new ArrayList<String>();
						String[] fileExtension;
						SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(ImagePagerActivity.this);
						// An extension is skipped when it occurs anywhere in the preference text,
						// and names are lower-cased first: with "mp4 pdf", "a.mp4" and "b.PDF" are
						// left out. An empty preference is replaced by the sentinel before the
						// test. Directories and names starting with "." are always skipped.
						ignoreExtension = appPrefs.getString("ignoreExtension", "impossibleExtension");
						if (ignoreExtension.isEmpty()) ignoreExtension="impossibleExtension";
						for (DavResource res:resources)
						{
							android.util.Log.i("Resources", res.getName()+":"+res.getModified());
							fileExtension=res.getName().toLowerCase().split("\\.");
							if (!res.isDirectory() && !res.getName().startsWith(".") && !ignoreExtension.contains(fileExtension[fileExtension.length-1]))
							    fileUrls.add(davUrl+"/"+res.getName().replace(" ", "%20"));
						}
						onlinePaths=fileUrls.toArray(new String[0]);
						Boolean loaderOpened=false;
						// Polls every 500 ms until imageLoader.isInited() is true, calling imageLoader.init with the
						// configuration at most once before the pager is built.
						while (!imageLoader.isInited())
						{
							if (!loaderOpened)
							{
								imageLoader.init(loaderConfig);
								loaderOpened=true;
							}
							Thread.sleep(500);
						}
						runOnUiThread(new Runnable(){
							@Override 
							public void  run() {
								if (onlinePaths.length==0)
								{
							   		Toast.makeText(getApplicationContext(), R.string.nothing_to_show, Toast.LENGTH_SHORT).show(); 
				   				    finish();
		                        }
							    pager.setAdapter(new PagerImageAdapter(onlinePaths));
							    pageIndicator.setText((pager.getCurrentItem()+ 1)+"/"+pager.getAdapter().getCount());
								// The path caches are sized to the new listing so each page index
								// has its own slot; updateNavButtons(0) sets the button for the
								// first page, since the page-change listener fires only when the
								// page changes.
								localPaths=new String[onlinePaths.length];
								cachedUris = new String[onlinePaths.length];
								updateNavButtons(0);
							}
						});
					}
					catch (Exception e)
					{
						e.printStackTrace();
						runOnUiThread(new Runnable(){
							@Override 
							public void  run() {
								Toast.makeText(getApplicationContext(), R.string.nothing_to_show, Toast.LENGTH_SHORT).show(); 
					   	   		finish();
				   		    }
				        });
					}
				}
			});
			getOnlineFolderContentThread.start();
		}
		else{
				// When onlinePaths already exists, the adapter is rebuilt from it without listing
				// the folder again; localPaths is reallocated, so earlier downloads are fetched
				// again on the next tap.
				if (onlinePaths.length==0)
				{
			   		Toast.makeText(getApplicationContext(), R.string.nothing_to_show, Toast.LENGTH_SHORT).show(); 
		   	 	    finish();
		       }
		    pager.setAdapter(new PagerImageAdapter(onlinePaths));
		    pageIndicator.setText((pager.getCurrentItem()+ 1)+"/"+pager.getAdapter().getCount());
			localPaths=new String[onlinePaths.length];
			cachedUris = new String[onlinePaths.length];
			updateNavButtons(0);
		}
		// setOnPageChangeListener replaces any earlier listener, so calling setUpPager again
		// leaves one listener, which keeps the "n/total" indicator and the annotate button in step
		// with the page shown.
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position)
			{
				pageIndicator.setText((position+ 1)+"/"+pager.getAdapter().getCount()); 
				updateNavButtons(position);
			}
		});
	}

}
