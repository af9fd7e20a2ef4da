/*
 * Shows a form element made of an optional caption and a styled button, and hands each click to
 * the hosting MultiFormActivity together with this element's Configuration. The Configuration
 * reads the button's label, size, style and colours from the element's JSON, and onCreateView
 * applies them to the inflated layout. The element adds nothing to the form's response, so its
 * only effect is the click it forwards.
 */
package io.telvetix.rcs.elements;

import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.JsonObject;

import io.telvetix.rcs.MultiFormActivity;
import io.telvetix.rcs.R;
import io.telvetix.rcs.TelvetixApplication;

public class InlineButtonFragment extends GenericFragment {
    public static class Configuration extends GenericFragment.TextViewConfiguration{
        public int value;

        public String buttonLabel;
        public int buttonLabelSize;
        public String buttonLabelStyle;
        public String buttonLabelColor;
        public String buttonBackgroundColor;

        public Configuration(JsonObject c) {
            super(c);
            value = TelvetixApplication.getInt(c, "value", 0);
            buttonLabel = TelvetixApplication.getString(c, "buttonLabel", "*Not Specified*");
            buttonLabelSize = TelvetixApplication.getInt(c, "buttonLabelSize", 18);
            buttonLabelStyle = TelvetixApplication.getString(c, "buttonLabelStyle", "normal");
            buttonLabelColor = TelvetixApplication.getString(c, "buttonLabelColor", "#000000");
            buttonBackgroundColor = TelvetixApplication.getString(c, "buttonBackgroundColor", "#d0d0d0");
        }

        @Override
        public void addResponse(JsonObject jsonObject) {
            // An inline button contributes nothing to the response.
        }
    }
    private static final String TAG = InlineButtonFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        v = inflater.inflate(R.layout.fragment_inlinebutton, null);
        // The anonymous click listener calls back into this fragment through this captured
        // reference.
        final InlineButtonFragment thisObj = this;
        final Configuration c = (Configuration) config;
        Button button = (Button) v.findViewById(R.id.button);
        TextView labelTextView = (TextView) v.findViewById(R.id.label);

        c.setAID(button);

        // The caption row is hidden when the label is null or empty, so a bare button takes no
        // extra space.
        if (c.label != null && c.label.length() > 0) {
            setTextViewProperties(labelTextView, c);
            labelTextView.setText(c.label);
        } else {
            labelTextView.setVisibility(View.GONE);
        }

        button.setText(c.buttonLabel);

        // SRC_IN keeps the shape and transparency of the button's background drawable and replaces
        // its colour with the configured one.
        button.getBackground().setColorFilter(parseColor(c.buttonBackgroundColor), PorterDuff.Mode.SRC_IN);
        int button_style;
        // Only the three listed strings change the weight or slant; "normal" and any unrecognised
        // value fall through to Typeface.NORMAL.
        switch (c.buttonLabelStyle) {
            case "bold":
                button_style = Typeface.BOLD;
                break;
            case "italic":
                button_style = Typeface.ITALIC;
                break;
            case "bold-italic":
                button_style = Typeface.BOLD_ITALIC;
                break;
            default:
                button_style = Typeface.NORMAL;
                break;
        }
        // Passing the current typeface keeps the button's font family and changes only its style.
        button.setTypeface(button.getTypeface(), button_style);
        button.setTextColor(parseColor(c.buttonLabelColor));
        // A size of zero or less falls back to 18, so a configured 0 or -4 still gives 18 dip
        // text.
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, c.buttonLabelSize > 0 ? c.buttonLabelSize : 18);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                thisObj.onButtonClicked(view);
            }
        });

        return v;
    }

    public void onButtonClicked(View view) {
        // The cast assumes the fragment is hosted by MultiFormActivity; any other host throws
        // ClassCastException here.
        MultiFormActivity activity = (MultiFormActivity) getActivity();
        activity.onSubmitButtonClicked(view, (Configuration) config);
    }
}
