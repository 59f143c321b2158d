/*
 * Draws an outline for each face handed to setFaces, scaled from the camera's face space to the
 * view on every draw, with setMirror flipping the horizontal axis. Both setters invalidate, so the
 * next onDraw uses the new values.
 */
package com.dalriren.cosmos_sync;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;
import android.view.View;

/**
 * Transparent overlay above the video preview that outlines the faces the camera detects. Face
 * rectangles come in the camera's coordinates (-1000..1000 on both axes) and are mapped to the
 * view; the front camera's image is mirrored, so its faces are flipped horizontally.
 */
public class FaceOverlayView extends View {
    private Camera.Face[] faces;
    private boolean mirror;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused across draws so onDraw allocates nothing; it is rebuilt on each draw, so it follows
     * size changes.
     */
    private final Matrix matrix = new Matrix();
    private final RectF rect = new RectF();

    public FaceOverlayView(Context context) {
        super(context);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5f);
        paint.setColor(Color.GREEN);
    }

    public void setFaces(Camera.Face[] faces) {
        this.faces = faces;
        invalidate();
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (faces == null || faces.length == 0) {
            return;
        }
        matrix.setScale(mirror ? -1 : 1, 1);
        matrix.postScale(getWidth() / 2000f, getHeight() / 2000f);
        // Example, view 1000 x 2000: camera x -1000 maps to -500 + 500 = 0 and x 1000 to 1000;
        // with mirror on, -1000 maps to 1000.
        matrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
        for (Camera.Face face : faces) {
            rect.set(face.rect);
            // mapRect stores the bounds of the mapped rectangle, so left stays below right after
            // the mirror flip.
            matrix.mapRect(rect);
            canvas.drawRect(rect, paint);
        }
    }
}
