/*
 * An EditText that rules a line under every line of its text. The rules are drawn first and the
 * normal text drawing follows, so the text appears on top of them.
 */
package com.dalriren.cosmos_sync.draw;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.EditText;

public class NoteBook extends EditText {
	
	private Rect bounds = new Rect();
	private Paint linePaint = new Paint();

	public NoteBook(Context context, AttributeSet attrs) {
		super(context, attrs);
		linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(0x800000FF);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int count = getLineCount();
        Rect rect = bounds;
        Paint paint = linePaint;

        int baseline;
        for (int i = 0; i < count; i++) {

            // getLineBounds fills rect with the bounds of line i and returns its baseline. The
            // rule is drawn one pixel below that baseline and runs across the full width of the
            // line.
            baseline = getLineBounds(i, rect);

            canvas.drawLine(rect.left, baseline + 1, rect.right, baseline + 1, paint);
        }

	    super.onDraw(canvas);
	}
}
