/*
 * Shows a single labelled checkbox whose state goes into the form response as a boolean. Tapping
 * anywhere in the holder toggles the box, and the response is read from the live view rather than
 * from stored state.
 */
package io.telvetix.rcs.elements;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;

import io.telvetix.rcs.R;
import io.telvetix.rcs.TelvetixApplication;

public class CheckboxFragment extends GenericFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        v = inflater.inflate(R.layout.fragment_checkbox, null);

        Configuration c = (Configuration) config;
        final CheckBox cb = (CheckBox) v.findViewById(R.id.checkBox);
        TextView checkbox_tv = (TextView) v.findViewById(R.id.text);
        TextView label = (TextView) v.findViewById(R.id.label);
        LinearLayout checkBoxHolder = (LinearLayout) v.findViewById(R.id.checkBoxHolder);
        c.setAID(cb);
        if (c.label != null && c.label.length() > 0) {
            setTextViewProperties(label, c);
            label.setText(c.label);
        }  else {
            label.setVisibility(View.GONE);
        }
        // make sure that clicking anywhere on this element gets the checkbox.
        checkBoxHolder.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                cb.setChecked(!cb.isChecked());
            }
        });
        checkbox_tv.setText(c.checkboxLabel);
        // Reset from the config default on each view creation; it is false unless the config says
        // otherwise.
        cb.setChecked(c.defaultValue);
        return v;
    }

    //-------------------------------------------
    public static class Configuration extends TextViewConfiguration {

        public String checkboxLabel;
        public boolean defaultValue;

        public Configuration (JsonObject config) {
            super(config);
            defaultValue = TelvetixApplication.getBoolean(config, "default", false);
            // A missing checkboxLabel leaves the text beside the box empty.
            checkboxLabel = TelvetixApplication.getString(config, "checkboxLabel", "");
        }

        @Override
        public void addResponse(JsonObject response) {
            CheckboxFragment f = (CheckboxFragment)fragment;
            // Reads the state from the view, so the fragment's view must exist. The response holds
            // whatever the box shows when responses are collected.
            CheckBox cb = (CheckBox) f.v.findViewById(R.id.checkBox);

            response.addProperty(id, cb.isChecked());
        }
    }

}
