/*
 * Draws a filled circle with a number centred in it as white bold text. XML attributes supply the
 * starting number, text size and circle colour, and init sets up the two paints before measuring
 * the text and the circle diameter. The diameter depends only on the text size, so onMeasure
 * reports the same square for every number, and onDraw centres both circle and text inside the
 * padding. setNumber and setColor recompute the text and its bounds, then ask for a redraw.
 */
package io.telvetix.rcs.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import io.telvetix.rcs.R;

/**
 * BadgeView is a circular view that displays a number.
 */
public class BadgeView extends View {
    private int theNumber = 0;
    private int theColor = Color.GREEN;
    private String text;

    // Size parameters
    private float diameter;
    private float textSize;

    private TextPaint mTextPaint;
    private Paint mCirclePaint;
    private Rect TextBounds;

    public BadgeView(Context context) {
        super(context);
        init(null, 0);
    }

    public BadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public BadgeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // Load attributes (indices into R.styleable.BadgeView)
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.BadgeView, defStyle, 0);

        // Without the badgeValue attribute the badge starts at zero.
        theNumber = a.getInt(R.styleable.BadgeView_badgeValue, 0);
        // textSize is still zero at this point, so without the badgeTextSize attribute the text
        // gets a size of zero.
        textSize = a.getDimension(R.styleable.BadgeView_badgeTextSize, textSize);
        // The countBadge colour resource is the fallback, so the field's initial green is always
        // replaced here.
        theColor = a.getColor(R.styleable.BadgeView_badgeColor,
                ContextCompat.getColor(getContext(), R.color.countBadge));

        // The TypedArray must be recycled after the last read; nothing is read from it past this
        // point.
        a.recycle();

        // Set up a default TextPaint object
        mTextPaint = new TextPaint();
        mTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTextAlign(Paint.Align.CENTER);

        mCirclePaint = new Paint();
        mCirclePaint.setColor(theColor);

        // Update TextPaint and text measurements from attributes
        invalidateTextPaintAndMeasurements();

        setBackgroundColor(Color.TRANSPARENT);
    }

    private void invalidateTextPaintAndMeasurements() {
        mTextPaint.setTextSize(textSize);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setFakeBoldText(true);

        // Set the text
        text = Integer.toString(theNumber);

        TextBounds = new Rect();
        // These bounds are relative to the baseline, so top is negative; onDraw uses them to
        // centre the text vertically.
        mTextPaint.getTextBounds(text, 0, text.length(), TextBounds);

        Rect TestBounds = new Rect();
        String testString = "00";
        mTextPaint.getTextBounds(testString, 0, testString.length(), TestBounds);

        // Sized from a two-character sample rather than the current text, so the circle stays the
        // same for every number; a sample 30 px wide and 22 px high gives 30 + 20 = 50.
        diameter = Math.round(Math.max(TestBounds.height(), TestBounds.width())) + 20;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The incoming specs are ignored; the view is always a square of the diameter, truncated
        // to int.
        setMeasuredDimension((int) diameter, (int) diameter);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Draw the circle background
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();

        int contentWidth = getWidth() - paddingLeft - paddingRight;
        int contentHeight = getHeight() - paddingTop - paddingBottom;

        // contentWidth / 2 is integer division, so a 31 px content width gives an offset of 15.
        float cx = paddingLeft + contentWidth / 2;
        float cy = paddingTop + contentHeight / 2;
        canvas.drawCircle(cx, cy, diameter / 2, mCirclePaint);

        // Center the text in the middle of the circle instead of middle of the text.
        // The text might have a "descender" that offsets the center of the text.
        Rect bounds = TextBounds;
        // Moving the baseline by the midpoint of the bounds puts the glyphs' centre on cy; with
        // top -20 and bottom 4 the baseline lands at cy + 8.
        float adjustedY = cy - (bounds.bottom + bounds.top) / 2.0f;
        canvas.drawText(text, cx, adjustedY, mTextPaint);
    }

    public int getNumber() {
        return theNumber;
    }

    /**
     * Set the number to display.
     *
     * @param number The number to display.
     */
    public void setNumber(int number) {
        theNumber = number;
        invalidateTextPaintAndMeasurements();
        invalidate();
    }

    public void setColor(int theColor) {
        this.theColor = theColor;
        mCirclePaint.setColor(this.theColor);
        invalidateTextPaintAndMeasurements();
        invalidate();
    }
}
