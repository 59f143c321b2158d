/*
 * Gives the center of a view in window coordinates.
 */
package com.ui.view.target.point;

import android.app.Activity;
import android.graphics.Point;
import android.view.View;

public class ViewCenter implements CenterSource {
	private final View view;

	public ViewCenter(int viewResourceId, Activity activity) {
		this.view = activity.findViewById(viewResourceId);
	}
	
	public ViewCenter(View view) {
		this.view = view;
	}

	@Override
	public Point center() {
		int[] location = new int[2];
		view.getLocationInWindow(location);
		
		// For a view at (100,200) that is 50x30, the result is (125,215); odd sizes round down.
		int x = location[0] + view.getWidth()/2;
		int y = location[1] + view.getHeight()/2;
		
		return new Point(x,y);
	}
}
