/*
 * Each gallery screen gets the process-wide ImageLoader singleton through a field set when the
 * activity is constructed.
 */
package com.nostra13.example.universalimageloader;

import android.app.Activity;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Base of the gallery screens: holds the shared Universal Image Loader instance.
 */
public abstract class BaseActivity extends Activity {

	protected ImageLoader imageLoader = ImageLoader.getInstance();

}
