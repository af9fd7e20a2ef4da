/*
 * Fills a form field by scanning a barcode with the camera, or starts it from a configured
 * default. The value lives in scannedValue, is saved across instance state, is shown through
 * setScannedValue, and is returned as-is by the nested Configuration's addResponse. Scan results
 * arrive in onActivityResult and are handed on to TelvetixMode.
 */
package io.telvetix.rcs.elements;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.gson.JsonObject;

import io.telvetix.rcs.R;
import io.telvetix.rcs.TelvetixApplication;
import io.telvetix.rcs.TelvetixMode;
import io.telvetix.rcs.helper.BarCodeHelper;
import io.telvetix.rcs.misc.VLog;

//---------------------------------------------------
public class BarCodeFragment extends GenericFragment {
    private static final String TAG = "BarCodeFragment";

    private BarCodeHelper helper;
    private String scannedValue;

    //-------------------------------------------
    public static class Configuration extends TextViewConfiguration {

        /**
         * Read from the config key default. When present, the field starts filled and validate
         * never fails.
         */
        public String defaultValueAsString;

        public Configuration (JsonObject config) {
            super(config);
            isCameraRequired = true;
            defaultValueAsString = TelvetixApplication.getString(config, "default", null);
        }

        @Override
        public String validate() {
            // A default value lets the element pass even if the user never scans.
            if (defaultValueAsString == null) {
                if (!isOptional && !wasModified)
                    return fragment.getResources().getString(R.string.barcode_not_optional);
            }
            return null;
        }

        @Override
        public void addResponse(JsonObject response) {
            BarCodeFragment f = (BarCodeFragment) fragment;
            // With no scan and no default the value is null, which Gson stores as JSON null.
            response.addProperty(id, f.scannedValue);
        }

    }
    //-------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        BarCodeFragment thisObj = this;

        helper = new BarCodeHelper(this);
        // The restore happens before the default check below, so the default applies only when
        // nothing was scanned earlier.
        if (savedInstanceState != null) {
            scannedValue = savedInstanceState.getString("scannedValue");
        }

        v = inflater.inflate(R.layout.fragment_barcode, null);
        VLog.e(TAG, "onCreate");
        Configuration c = (Configuration) config;
        ImageButton button = (ImageButton) v.findViewById(R.id.button);
        TextView label = (TextView) v.findViewById(R.id.label);

        c.setAID(button);
        if (c.label != null && c.label.length() > 0) {
            setTextViewProperties(label, c);
            label.setText(c.label);
        }  else {
                label.setVisibility(View.GONE);
        }

        // now, there can be either a scanned value from a prior session or a default value.  Scanned takes
        // priority.  Set it and then deal with appropriate interpretation
        if (scannedValue == null && c.defaultValueAsString != null) {
            scannedValue = c.defaultValueAsString;
        }
        // Going through this code automatically also sets it up if it is just the default
        setScannedValue(scannedValue);

        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                thisObj.onButtonClicked(v);
            }
        });
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        // Stored with putSerializable; because the value is a String, getString in onCreateView
        // reads it back.
        outState.putSerializable("scannedValue", scannedValue);
    }

    /**
     * Must run after the view is inflated, because it writes into the scannedValue view. Any
     * non-null code, a default included, marks the element as answered and clears its error flag.
     * Null shows the placeholder or the scan prompt.
     */
    public void setScannedValue(String code) {
        scannedValue = code;
        TextView tv = (TextView) v.findViewById(R.id.scannedValue);
        Configuration c = (Configuration) config;
        if (scannedValue == null) {
            if (c.placeholder != null) {
                tv.setText(c.placeholder);
            } else
                tv.setText(R.string.button_scan);
        } else {
            config.wasModified = true;
            config.clearErrorFlag();
            tv.setText(scannedValue);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 2001 is passed on to TelvetixMode. Other results are dropped.
        if (requestCode == BarCodeHelper.REQUEST_SCAN) {
            TelvetixMode.onActivityResult(this, requestCode, resultCode, data);
        }
    }

    public void onButtonClicked(View v) {
        // The checks run in order: camera permission first, then camera hardware. A scan starts
        // only when both pass.
        if (!TelvetixApplication.INSTANCE.hasCameraPermission) {
            noCameraPermission(getActivity());
        } else if (!TelvetixApplication.isCameraAvailable(getActivity())) {
            noCamera(getActivity());
        } else {
            helper.scanBarCode();
        }
    }
}
