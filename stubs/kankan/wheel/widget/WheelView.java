// Stands in for kankan.wheel.widget.WheelView of the android-wheel library (not served).
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/**
 * A vertical wheel of text items: the current item sits in the centre band, the others above and
 * below it. Dragging scrolls the wheel, a fling spins it, and on release it settles on the item
 * nearest the centre, which becomes the current item.
 */
public class WheelView extends View {

	private static final int SETTLE_MILLIS = 200;

	private ArrayWheelAdapter<?> adapter;
	private int visibleItems = 5;
	private int currentItem = 0;
	/** Scroll position in pixels: item i is centred at position i * itemHeight(). */
	private int position = 0;

	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint bandPaint = new Paint();
	private final Scroller scroller;
	private final GestureDetector gestureDetector;

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		textPaint.setTextAlign(Paint.Align.CENTER);
		bandPaint.setColor(0x3033B5E5);
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				scroller.forceFinished(true);
				if (getParent() != null) {
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				setPosition(position + Math.round(distanceY));
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				scroller.fling(0, position, 0, Math.round(-velocityY), 0, 0, 0, maxPosition());
				postInvalidateOnAnimation();
				return true;
			}
		});
	}

	public void setVisibleItems(int count) {
		visibleItems = Math.max(1, count);
		requestLayout();
		invalidate();
	}

	/**
	 * Takes only ArrayWheelAdapter, while the library takes any WheelViewAdapter.
	 */
	public void setViewAdapter(ArrayWheelAdapter<?> viewAdapter) {
		adapter = viewAdapter;
		setCurrentItem(currentItem);
		requestLayout();
	}

	/** Shows the item at index in the centre; an index outside the items is brought inside. */
	public void setCurrentItem(int index) {
		int count = itemsCount();
		// An out-of-range index is clamped here, while the library's non-cyclic WheelView ignores
		// the call and keeps its item.
		currentItem = count == 0 ? 0 : Math.max(0, Math.min(index, count - 1));
		scroller.forceFinished(true);
		position = currentItem * itemHeight();
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	private int itemsCount() {
		return adapter == null ? 0 : adapter.getItemsCount();
	}

	private float textSizePx() {
		int sp = adapter == null ? 24 : adapter.getTextSize();
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics());
	}

	private int itemHeight() {
		return Math.max(1, Math.round(textSizePx() * 1.8f));
	}

	private int maxPosition() {
		return Math.max(0, itemsCount() - 1) * itemHeight();
	}

	private void setPosition(int newPosition) {
		position = Math.max(0, Math.min(newPosition, maxPosition()));
		int count = itemsCount();
		if (count > 0) {
			// currentItem changes here with no listener told, while the library's WheelView
			// notifies its changing listeners.
			currentItem = Math.max(0, Math.min(Math.round(position / (float) itemHeight()), count - 1));
		}
		invalidate();
	}

	/** Scrolls smoothly so that the current item rests in the centre band. */
	private void settle() {
		int target = currentItem * itemHeight();
		if (target != position) {
			scroller.startScroll(0, position, 0, target - position, SETTLE_MILLIS);
			postInvalidateOnAnimation();
		}
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			setPosition(scroller.getCurrY());
			if (scroller.isFinished()) {
				settle();
			} else {
				postInvalidateOnAnimation();
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || itemsCount() == 0) {
			return false;
		}
		gestureDetector.onTouchEvent(event);
		int action = event.getActionMasked();
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && scroller.isFinished()) {
			settle();
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		textPaint.setTextSize(textSizePx());
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		float widest = 0;
		for (int i = 0; i < itemsCount(); i++) {
			widest = Math.max(widest, textPaint.measureText(adapter.getItemText(i).toString()));
		}
		int width = Math.round(widest) + itemHeight() + getPaddingLeft() + getPaddingRight();
		int height = itemHeight() * visibleItems + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int itemHeight = itemHeight();
		float centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
		float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		canvas.drawRect(0, centerY - itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, bandPaint);

		textPaint.setTextSize(textSizePx());
		float baselineShift = -(textPaint.ascent() + textPaint.descent()) / 2f;
		int reach = (int) Math.ceil(getHeight() / 2f / itemHeight) + 1;
		for (int i = currentItem - reach; i <= currentItem + reach; i++) {
			if (i < 0 || i >= itemsCount()) {
				continue;
			}
			float y = centerY + i * itemHeight - position;
			float distance = Math.abs(y - centerY) / itemHeight;
			textPaint.setTypeface(i == currentItem ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
			textPaint.setColor(i == currentItem ? Color.BLACK : Color.DKGRAY);
			textPaint.setAlpha(Math.max(60, 255 - Math.round(distance * 70)));
			canvas.drawText(adapter.getItemText(i).toString(), centerX, y + baselineShift, textPaint);
		}
	}
}
