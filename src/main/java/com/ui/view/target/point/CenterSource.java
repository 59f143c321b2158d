/*
 * A single method returning an on-screen center as a Point.
 */
package com.ui.view.target.point;

import android.graphics.Point;

/**
 * Something that can tell where its center is on screen.
 */
public interface CenterSource {
	Point center();
}
