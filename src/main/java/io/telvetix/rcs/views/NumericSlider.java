package io.telvetix.rcs.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import io.telvetix.rcs.R;

import java.text.DecimalFormat;

/**
 * NumericSlider is a compound layout consisting of a TextView and a SeekBar.  The user drags
 * the SeekBar and the TextView displays the value at that position between <code>minValue</code>
 * and <code>maxValue</code>.
 *
 * The minValue and maxValue are set with their setters, and the value is set with setValue
 * or from a percentage with setProgress.
 *
 */
public class NumericSlider extends LinearLayout {

    protected TextView labelTextView;
    protected SeekBar seekBar;
    private boolean isInteger;
    private double maxValue;
    private double minValue;
    /**
     * Set on the first user drag and never cleared by this class.
     */
    public boolean wasModified;
    private String units;

    // This will be null if set up programmatically.
    private AttributeSet mAttrs = null;

    private DecimalFormat dfmt;

    private double value;

    /**
     * Nothing is inflated for a view made in code, so the label and seek bar are added here.
     */
    public NumericSlider(final Context context) {
        super(context);
        init(context, null);
        onFinishInflate();
    }

    public NumericSlider(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public void init(final Context context, final AttributeSet attrs) {
        setOrientation(LinearLayout.VERTICAL);
        mAttrs = attrs;
        dfmt = new DecimalFormat("0.0");
     }

    /**
     * When this view is inflated then it will call this function.
     */
    @Override
    protected void onFinishInflate() {
        // Now can inflate the layout.
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        // The layout must be inflated into this view before the findViewById lookups below.
        inflater.inflate(R.layout.numeric_slider, this);
        super.onFinishInflate();

        seekBar = findViewById(R.id.slider_seekbar);
        labelTextView = findViewById(R.id.slider_label);

        // Implement the SeekBarListener that updates the value and the label on user changes
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                // Only user drags recompute value. The seekBar.setProgress in setValue keeps the
                // exact value given to it.
                if (fromUser) {
                    wasModified = true;
                    setProgress(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar){}

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar){}
        });
        // min and max are usually still 0 at this point, so the first label shows 0.
        setProgress(0);
    }

    private void setLabelFromValue() {
        String labelText;
        if (isInteger) {
            // Rounds halves up, so 2.5 shows as "3".
            labelText = Long.toString(Math.round(value));
        } else {
            labelText = dfmt.format(value);
        }
        if (units != null && units.length() > 0) {
            // Units are appended with no space, so 12 with "%" shows "12%".
            labelText += units;
        }
        labelTextView.setText(labelText);
    }

    /**
     * Set the value from a percentage of the range between minValue and maxValue
     * and update the label.
     */
    public void setProgress(final int progress) {
        double range = maxValue - minValue;
        // progress is read as a percentage of the range. With min 10, max 30 and progress 25, the
        // value is 15.
        value = minValue + (progress*range/100.0);
        setLabelFromValue();
    }

    public boolean isInteger() {
        return isInteger;
    }

    public void setInteger(final boolean isInteger) {
        this.isInteger = isInteger;
    }

    public double getMaxValue() {
        return maxValue;
    }

    /**
     * The min and max setters refresh neither the label nor the bar, so call setValue or
     * setProgress after changing them.
     */
    public void setMaxValue(final double maxValue) {
        this.maxValue = maxValue;
    }

    public double getMinValue() {
        return minValue;
    }

    public void setMinValue(final double minValue) {
        this.minValue = minValue;
    }

    public double getValue() {
        return value;
    }

    public void setValue(final double value) {
        this.value = value;
        setLabelFromValue();
        double range = maxValue - minValue;
        // This is the inverse of setProgress: with min 10, max 30 and value 15, the bar goes to
        // 25.
        long percent = Math.round((value - minValue)*100/range);
        seekBar.setProgress((int)percent);
    }

    public String getUnits() {
        return units;
    }

    public void setUnits(String units) {
        this.units = units;
    }

    /**
     * In case the hosting view wants direct operations
     */
    public SeekBar getSeekBar(){
        return seekBar;
    }

    public TextView getSeekBarTextView(){
        return labelTextView;
    }

}
