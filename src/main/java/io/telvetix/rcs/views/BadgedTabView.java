/*
 * Combines an icon and a BadgeView from an inflated layout into one tab, hiding the badge while
 * its count is zero. Only the two-argument constructor supplies the icon resource; every
 * constructor and onFinishInflate find both children by id and set the icon.
 */
package io.telvetix.rcs.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import io.telvetix.rcs.R;

public class BadgedTabView extends RelativeLayout {

    private ImageView tabImageView;
    private BadgeView badgeView;
    private int iconResId;

    public BadgedTabView(Context context, int iconResId) {
        super(context);
        this.iconResId = iconResId;
        initializeViews(context);
    }

    public BadgedTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeViews(context);
    }

    public BadgedTabView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initializeViews(context);
    }

    public void setNumber(int number) {
        badgeView.setNumber(number);
        // GONE rather than INVISIBLE, so the badge takes no space in the layout while the count is
        // zero.
        if (number == 0) {
            badgeView.setVisibility(GONE);
        } else {
            badgeView.setVisibility(VISIBLE);
        }
    }

    private void initializeViews(Context context) {
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating into this view makes both children its own, which lets findViewById below
        // locate them.
        inflater.inflate(R.layout.badged_tab_view, this);
        tabImageView = findViewById(R.id.tabImageView);
        badgeView = findViewById(R.id.badge);

        tabImageView.setImageResource(iconResId);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        tabImageView = findViewById(R.id.tabImageView);
        badgeView = findViewById(R.id.badge);

        tabImageView.setImageResource(iconResId);
    }
}
