/*
 * Adds an AbsListView field for subclasses to assign; until they do, it is null.
 */
package com.nostra13.example.universalimageloader;

import android.widget.AbsListView;

/**
 * Base of the gallery screens that show their files in a list or grid view.
 */
public abstract class AbsListViewBaseActivity extends BaseActivity {

	protected AbsListView listView;

}
