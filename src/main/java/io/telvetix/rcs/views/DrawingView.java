package io.telvetix.rcs.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import io.telvetix.rcs.R;

import java.util.ArrayList;
import java.util.List;

/**
 * DrawingView is a simple view that accepts touch events to draw in-place on a background image.
 *
 * Uses a List of Paths and Paints to get multiple colors and handle new/undo
 */
public class DrawingView extends View {
    private static final String TAG="DrawingView";

    /** Reference to the background image during drawing operations. */
    private Bitmap backgroundBitmap;

    /**
     * The set of Path objects that will be drawn as overlay.
     * There is one for each continuous stroke, to handle multiple colors.
     */
    private List<Path> paths = new ArrayList<>();

    /** Corresponding paint definitions for our drawing - one for each path. */
    private List<Paint> paints = new ArrayList<>();

    /** The current color and paint to be drawn until the color is changed. */
    private int currentPenColor = Color.RED;
    /**
     * currentPath is always the last element of paths. Touch events only ever extend this stroke.
     */
    private Path currentPath;

    /** Target rectangle for the background image copy. */
    private Rect dst;
    /** Paint for the white background. */
    private Paint bgPaint;

    // Size of pen
    private static final int pen_size = 10;

    public DrawingView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        // Default white background empty image
        bgPaint = new Paint();
        bgPaint.setAntiAlias(true);
        bgPaint.setStrokeWidth(0);
        bgPaint.setColor(Color.WHITE);

        // Starting with one path means currentPath is never null when the first touch arrives.
        addNewPath();
    }

    private void addNewPath() {
        Paint paint = new Paint();

        paint.setAntiAlias(true);
        paint.setStrokeWidth(pen_size);
        paint.setColor(currentPenColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);

        currentPath = new Path();

        // paths and paints are parallel lists: index i of one goes with index i of the other.
        // drawCanvas relies on both having the same length.
        paths.add(currentPath);
        paints.add(paint);
    }

    /**
     *  Callback for users of this class to set up this view when the background image
     *  is loaded asynchronously.
     *
     * @param imageBitmap - the bitmap to be used as the background
     */
    protected void onImageLoaded(Bitmap imageBitmap) {
        backgroundBitmap = imageBitmap;
        dst = null;
        invalidate();
    }

    /**
     * Sets the background Bitmap explicitly.
     * @param bitmap
     */
    public void setImageBitmap(Bitmap bitmap) {
        backgroundBitmap = bitmap;
        // so onDraw fits the new image
        dst = null;
        invalidate();
    }

    /**
     * Returns the whole image
     * @return backgroundBitmap
     */
    public Bitmap getImageBitmap() {
        return backgroundBitmap;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // so onDraw will pre-calculate it
        dst = null;
    }

    private void drawCanvas(Canvas canvas) {

        // Fill the background with the bitmap, and then draw the current paths in order over it.
        canvas.drawRect(0, 0, getWidth(), getHeight(), bgPaint);
        // dst is null until onDraw has computed it for the current size. Until then only the white
        // fill and the strokes are drawn.
        if (backgroundBitmap != null && dst != null) {
            canvas.drawBitmap(backgroundBitmap, null, dst, null);
        }
        for (int i=0; i<paths.size(); i++) {
            canvas.drawPath(paths.get(i), paints.get(i));
        }
    }


    @Override
    protected void onDraw(Canvas canvas) {
         // Computes dst lazily for the current size. For example, a 200x100 image in a 400x400
         // view gives x_scale 2 and y_scale 4. The image is then 200 high, top is 100, and dst is
         // (0,100,400,300).
         if (backgroundBitmap != null && dst == null) {
            float image_width = backgroundBitmap.getWidth();
            float image_height = backgroundBitmap.getHeight();
            float canvas_width = getWidth();
            float canvas_height = getHeight();
            float x_scale = canvas_width/image_width;
            float y_scale = canvas_height/image_height;

            // Scale to fit; center vertically if there is extra y space, otherwise horizontally.
            float top=0, left=0;
            float right = canvas_width;
            float bottom = canvas_height;
            if ( x_scale < y_scale ) {
                bottom = x_scale * image_height;
                top += (canvas_height-bottom)/2f;
                bottom += top;
            } else {
                right = y_scale * image_width;
                left += (canvas_width-right)/2f;
                right  += left;
            }
            // The int casts truncate, so the image edges can be up to one pixel short.
            dst = new Rect((int)left, (int)top, (int)right, (int)bottom);
        }
        drawCanvas(canvas);
    }

    public void onButtonClick(View v) {
        switch (v.getId()) {
            case R.id.dvBtnClear:
                // New lists replace the old ones. addNewPath then restores the rule that
                // currentPath is the last entry.
                paths = new ArrayList<>();
                paints = new ArrayList<>();
                addNewPath(); // resets the color to last selected, but that's fine.
                invalidate();
                break;
            case R.id.dvBtnSave:

                // Flatten the background and the strokes into a new background bitmap.
                Bitmap updatedBitmap;
                if (backgroundBitmap != null) {
                    // The flattened bitmap is view-sized, not image-sized. The strokes stay in
                    // paths and are drawn again on top. They land on the same pixels because the
                    // new dst covers the whole view.
                    updatedBitmap = Bitmap.createBitmap(getWidth(), getHeight(), backgroundBitmap.getConfig());
                } else {
                    updatedBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                }
                Canvas updateCanvas = new Canvas(updatedBitmap);
                drawCanvas(updateCanvas);
                backgroundBitmap = updatedBitmap;
                dst = null;
                invalidate();

                break;
            default:
                // Any other button must carry a String tag that Color.parseColor accepts, such as
                // "#0000FF". Otherwise this throws.
                String colorTag = (String)v.getTag();
                int color = Color.parseColor(colorTag);
                // A new path is started only when the colour actually changes, so repeated taps on
                // the same colour add no empty strokes.
                if (color != currentPenColor) {
                    currentPenColor = color;
                    addNewPath();
                    invalidate();
                }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float eventX = event.getX();
        float eventY = event.getY();

        switch (event.getAction()) {
            // Returning true on DOWN is what lets the later MOVE events arrive.
            case MotionEvent.ACTION_DOWN:
                currentPath.moveTo(eventX, eventY);
                return true;

            case MotionEvent.ACTION_MOVE:
                currentPath.lineTo(eventX, eventY);
                break;

            // UP and every other action are not consumed and add no point, so a stroke ends at its
            // last MOVE.
            default:
                return false;
        }

        // Schedules a repaint.
        invalidate();
        return true;
    }
}
