package io.telvetix.rcs.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * This is a ViewGroup which lays out its child views in horizontal rows,
 * wrapping them onto the next row when a row is full and centering each row.
 */

public class FlowLayout extends ViewGroup {

    /**
     * The tallest child plus vertical_spacing, taken over all children rather than per row.
     * onLayout steps every row by this amount.
     */
    private int rowHeight;

    public FlowLayout(Context context) {
        super(context);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Calculate the available space for the child views
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int maxHeight = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();

        // Calculate the necessary height of the layout, without padding
        int neededHeight = 0;
        int neededHeightUsed = 0;
        int widthSoFar = 0;
        int count = getChildCount();

        // MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED) - meaning for the childs so far
        // MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
        int heightSpec = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST ?
            MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);

            if (child.getVisibility() != GONE) {
                ViewGroup.LayoutParams params = child.getLayoutParams();
                // Children without FlowLayout.LayoutParams are skipped here and in onLayout, so
                // they never get a position.
                if (!(params instanceof LayoutParams)) {
                    continue;
                }
                LayoutParams lp = (LayoutParams) params;

                child.measure(
                    MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST),
                    heightSpec);

                // Space it horizontally
                int childWidth = child.getMeasuredWidth();
                // This is never reset per row, so every row is counted at the tallest height seen
                // so far.
                neededHeightUsed = Math.max(neededHeightUsed, child.getMeasuredHeight() + lp.vertical_spacing);

                // widthSoFar includes the spacing after the previous child. With maxWidth 100,
                // spacing 4 and two 48-wide children, 52 + 48 = 100 is not over the limit, so both
                // fit on one row.
                if (widthSoFar + childWidth > maxWidth) {
                    neededHeight += neededHeightUsed;
                    widthSoFar = 0;
                }

                // Modify widthSoFar in either case to figure out when they will be in next row.
                widthSoFar += childWidth + lp.horizontal_spacing;
            }
        }
        rowHeight = neededHeightUsed; // for onLayout

        // Under EXACTLY the spec height is kept as it is. The padding is added back to both
        // dimensions when they are set.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            neededHeight += neededHeightUsed;
            maxHeight = neededHeight;
        }
        else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            neededHeight += neededHeightUsed;
            if (neededHeight < maxHeight) {
                maxHeight = neededHeight;
            }
        }
        setMeasuredDimension(maxWidth + getPaddingLeft() + getPaddingRight(), maxHeight + getPaddingTop() + getPaddingBottom());
    }

    /**
     * Every params built by this class carries 4 px of horizontal and vertical spacing. The
     * AttributeSet cannot change these values.
     */
    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // TODO: input horizontal and vertical spacing in constructor
        return new LayoutParams(0, 0, 4,4);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return (p instanceof LayoutParams);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs, 4, 4);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p, 4, 4);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // Break the children into rows and center each row horizontally.
        int count = getChildCount();

        if (count > 0) {
            int totalWidth = r - l;
            // The same width inside the padding that onMeasure measured the children against.
            int maxWidth = totalWidth - getPaddingLeft() - getPaddingRight();
            int startTop = getPaddingTop();

            int maxRow = 0;
            // There can never be more rows than children, so count entries are enough.
            int[] rowWidths = new int[count];
            int[] startLefts = new int[count];

            int widthSoFar = 0;
            for (int i = 0; i < count; i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == GONE) {
                    continue;
                }

                int childWidth = child.getMeasuredWidth();

                ViewGroup.LayoutParams params = child.getLayoutParams();
                if (!(params instanceof LayoutParams)) {
                    continue;
                }
                LayoutParams lp = (LayoutParams) params;

                if (widthSoFar + childWidth > maxWidth) {
                    widthSoFar = 0;
                    maxRow++;
                }
                // The row width stops at the last child and excludes its trailing spacing.
                rowWidths[maxRow] = widthSoFar + childWidth;
                widthSoFar += childWidth + lp.horizontal_spacing;
            }

            for (int i = 0; i <= maxRow; i++) {
                // Rows are centred inside the padding. For example, a 200 px row in a 300 px view
                // with no padding starts at 50.
                startLefts[i] = getPaddingLeft() + (maxWidth-rowWidths[i])/2;
            }

            int left = startLefts[0];
            int rowTop = startTop;
            int rowNumber = 0;
            for (int i = 0; i < count; i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == GONE) {
                    continue;
                }

                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();

                ViewGroup.LayoutParams params = child.getLayoutParams();
                if (!(params instanceof LayoutParams)) {
                    continue;
                }
                LayoutParams lp = (LayoutParams) params;

                // In this pass a row breaks when the child's right edge would pass the end of its
                // row as the first pass found it, so both passes break at the same children.
                if (left + childWidth > startLefts[rowNumber] + rowWidths[rowNumber]) {
                    rowNumber++;
                    left = startLefts[rowNumber];
                    // All rows advance by the same rowHeight, whatever their own tallest child.
                    rowTop += this.rowHeight;
                }

                child.layout(left, rowTop, left+childWidth, rowTop + childHeight );
                left += childWidth + lp.horizontal_spacing;
            }
        }

    }

    public static class LayoutParams extends ViewGroup.LayoutParams {
        public final int horizontal_spacing;
        public final int vertical_spacing;

        public LayoutParams(Context c, AttributeSet attrs, int horizontal_spacing, int vertical_spacing) {
            super(c, attrs);
            this.horizontal_spacing = horizontal_spacing;
            this.vertical_spacing = vertical_spacing;
        }

        public LayoutParams(ViewGroup.LayoutParams source, int horizontal_spacing, int vertical_spacing) {
            super(source);
            this.horizontal_spacing = horizontal_spacing;
            this.vertical_spacing = vertical_spacing;
        }

        public LayoutParams(int w, int h, int horizontal_spacing, int vertical_spacing) {
            super(w, h);
            this.horizontal_spacing = horizontal_spacing;
            this.vertical_spacing = vertical_spacing;
        }
    }
}
