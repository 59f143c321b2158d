/*
 * Turns the horizontal SeekBar on its side by swapping width and height wherever the superclass
 * measures, sizes or draws, and computes progress from a touch's y itself. onTouchEvent sets
 * tracking, reports start and stop to the kept listener copy, and calls setProgress; the wrapper
 * installed by setOnSeekBarChangeListener reads tracking to mark those changes as from the user.
 */
package android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * SeekBar drawn upright: the track runs from the bottom (0) to the top (max). A drag reports the
 * start and stop of tracking and its changes as from the user, like the horizontal SeekBar.
 */
public class VerticalSeekBar extends SeekBar {

	private OnSeekBarChangeListener changeListener;
	private boolean tracking = false;

	public VerticalSeekBar(Context context) {
		super(context);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The horizontal bar is laid out along the view's height.
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The superclass measures with the specs swapped, and its result is then swapped back for
		// the view.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected synchronized void onDraw(Canvas c) {
		// Rotating by -90 after shifting by -height maps the bar's (x, y) to (y, height - x): x =
		// 0 lands at the bottom edge and x = height at the top.
		c.rotate(-90);
		c.translate(-getHeight(), 0);
		super.onDraw(c);
	}

	@Override
	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
		// Places the thumb along the height again; the horizontal bar would use the width.
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}

	@Override
	public void setOnSeekBarChangeListener(final OnSeekBarChangeListener l) {
		// SeekBar keeps its listener to itself: a copy is kept for the tracking calls below.
		changeListener = l;
		if (l == null) {
			super.setOnSeekBarChangeListener(null);
			return;
		}
		super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// setProgress reports its changes as not from the user, so tracking is what marks
				// the changes made during a drag as user changes.
				l.onProgressChanged(seekBar, progress, fromUser || tracking);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				l.onStartTrackingTouch(seekBar);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				l.onStopTrackingTouch(seekBar);
			}
		});
	}

	/**
	 * Progress for a touch at y: the top of the track is max, the bottom 0. In the rotated bar the
	 * left padding lies at the bottom and the right padding at the top.
	 */
	private int progressAt(float y) {
		int available = getHeight() - getPaddingLeft() - getPaddingRight();
		// With no room between the paddings, keeping the current progress avoids dividing by zero
		// or by a negative.
		if (available <= 0)
			return getProgress();
		float fromBottom = getHeight() - getPaddingLeft() - y;
		// Example: height 500, both paddings 20, max 100: available is 460; y = 250 gives
		// fromBottom 230 and progress 50; y = 10 gives 102, clamped to 100.
		int progress = Math.round(getMax() * fromBottom / available);
		return Math.max(0, Math.min(getMax(), progress));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Set before the first setProgress, so that change is already reported as from the
				// user.
				tracking = true;
				setPressed(true);
				if (changeListener != null)
					changeListener.onStartTrackingTouch(this);
				setProgress(progressAt(event.getY()));
				break;
			case MotionEvent.ACTION_MOVE:
				setProgress(progressAt(event.getY()));
				break;
			case MotionEvent.ACTION_UP:
				// The last position is applied while tracking is still true; the fall-through then
				// ends tracking as a cancel does.
				setProgress(progressAt(event.getY()));
				// fall through
			case MotionEvent.ACTION_CANCEL:
				tracking = false;
				setPressed(false);
				if (changeListener != null)
					changeListener.onStopTrackingTouch(this);
				break;
		}
		return true;
	}
}
