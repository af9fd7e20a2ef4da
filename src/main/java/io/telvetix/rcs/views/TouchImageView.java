/*
 * Every gesture edits one shared Matrix, which is then clamped and applied to the view. resetZoom
 * rebuilds it as fit-center with setRectToRect, zoomBy post-scales it about a focus point, and a
 * drag post-translates it. After each of these changes, fixBounds maps the drawable's bounds
 * through the matrix and shifts the image back into place. The zoom field tracks the scale
 * relative to fit-center, so zoomBy can clamp the total to between 1 and MAX_ZOOM. Touches go to
 * the scale detector first, and reach the gesture detector only while no pinch is in progress.
 */
package io.telvetix.rcs.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that starts fit-center and can be zoomed with a pinch or a double tap, and panned
 * with a drag while zoomed. Setting a new bitmap returns to fit-center.
 */
public class TouchImageView extends ImageView {
    private static final float MAX_ZOOM = 4f;
    private static final float DOUBLE_TAP_ZOOM = 2.5f;

    /**
     * All gesture paths mutate this one matrix; only setImageMatrix makes a change visible.
     */
    private final Matrix matrix = new Matrix();
    // Zoom relative to fit-center; 1 means the whole image is visible.
    private float zoom = 1f;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Without MATRIX scale type the view would ignore setImageMatrix.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true here keeps the GestureDetector reporting the scroll and
                // double-tap events that follow this down event.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                matrix.postTranslate(-distanceX, -distanceY);
                fixBounds();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Double tap toggles: any zoom above fit goes straight back to fit-center,
                // otherwise it zooms 2.5x about the tap point.
                if (zoom > 1f) {
                    resetZoom();
                } else {
                    zoomBy(DOUBLE_TAP_ZOOM, e.getX(), e.getY());
                }
                return true;
            }
        });
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        resetZoom();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Before layout the width and height are 0 and resetZoom returns early, so the fit is
        // computed again here once the view has a size.
        resetZoom();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // While a pinch is running, the finger movement must not also be taken as a drag.
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        return true;
    }

    private void resetZoom() {
        zoom = 1f;
        Drawable d = getDrawable();
        // Without a drawable with a positive size, or before layout, zoom is still reset to 1 but
        // the matrix is left untouched.
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0 || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        matrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        setImageMatrix(matrix);
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        // The new total is clamped and only the remaining ratio is applied; e.g. zoom 3 and factor
        // 2 give min(4, 6) = 4, so scale = 4/3, and at zoom 1 a factor of 0.8 gives scale 1, no
        // change.
        float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * factor));
        float scale = newZoom / zoom;
        zoom = newZoom;
        matrix.postScale(scale, scale, focusX, focusY);
        fixBounds();
    }

    /**
     * Keeps the image covering the view along an axis where it is larger than the view, and
     * centred along an axis where it is smaller, then applies the matrix.
     */
    private void fixBounds() {
        Drawable d = getDrawable();
        if (d == null) {
            return;
        }
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        matrix.mapRect(r);
        // The drawable's bounds after mapping give each axis the shift that offset computes.
        matrix.postTranslate(offset(r.left, r.right, getWidth()), offset(r.top, r.bottom, getHeight()));
        setImageMatrix(matrix);
    }

    /**
     * With size 100, an image spanning 10..70 (60 wide) shifts by 20 - 10 = 10 to 20..80, centred;
     * one spanning 20..220 shifts by -20 to start at 0; one spanning -150..50 shifts by 50 to end
     * at 100.
     */
    private static float offset(float start, float end, float size) {
        if (end - start <= size) {
            return (size - (end - start)) / 2f - start;
        } else if (start > 0) {
            return -start;
        } else if (end < size) {
            return size - end;
        }
        return 0;
    }
}
