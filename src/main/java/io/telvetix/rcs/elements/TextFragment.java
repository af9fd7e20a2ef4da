/*
 * Shows the configured label as read-only text, styled by the element's text properties, and adds
 * nothing to the form response.
 */
package io.telvetix.rcs.elements;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;

import io.telvetix.rcs.R;
import io.telvetix.rcs.TelvetixApplication;

public class TextFragment extends GenericFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		v = inflater.inflate(R.layout.fragment_text, null);
		Configuration tvc = (Configuration) config;
		TextView textView = (TextView) v.findViewById(R.id.text);
		// Styling is applied before the text is set, using the same settings as element labels.
		setTextViewProperties(textView, tvc);
		textView.setText(tvc.label);

		return v;
	}

	public static class Configuration extends TextViewConfiguration {

		public Configuration(JsonObject theObject) {
			// The label is read by the parent constructor; if it is null it is replaced by the
			// not_specified string, so setText never receives null from the configuration.
			super(theObject);
			// apply special rules, if applicable
            if (label == null) {
                label = TelvetixApplication.INSTANCE.getString(R.string.not_specified);
            }
		}

		@Override
		public void addResponse(JsonObject response) {
			// kinda silly to do anything here
		}
	}
}
