package io.telvetix.rcs.elements;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;

import io.telvetix.rcs.R;
import io.telvetix.rcs.TelvetixApplication;
import io.telvetix.rcs.adapters.EnumerationAdapter;
import io.telvetix.rcs.misc.EnumeratedItem;

/**
 * A particular form of {@link ListFragment} that presents the options as a drop list.
 */
public class DroplistFragment extends ListFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		v = inflater.inflate(R.layout.fragment_droplist, null);
		Configuration dc = (Configuration) config;

		TextView  l = (TextView)v.findViewById(R.id.label);
		Spinner   s = (Spinner)v.findViewById(R.id.droplist);

		dc.setAID(s);

		if (dc.label != null && dc.label.length() > 0) {
			setTextViewProperties(l, dc);
			l.setText(dc.label);
		} else {
			l.setVisibility(View.GONE);
		}

		EnumerationAdapter ea = new EnumerationAdapter(getActivity(), android.R.layout.simple_spinner_item, dc.enumeratedItems, dc);
		s.setAdapter(ea);
		s.setSelection(dc.indexOfDefaultItem);

		s.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Any selection counts as a modification.
				config.wasModified = true;
				config.clearErrorFlag();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// Ignored
			}
		});

		return v;
	}

	public static class Configuration extends ListFragment.Configuration {
		/**
		 * CONSTRUCTOR: Takes the JSON configuration object and builds the data struct.
		 *
		 * @param what			The JSON object that configures this object.
		 */
		public Configuration(JsonObject what) {
			super(what);
			// A required list with no default gets a placeholder at index 0 so nothing real is
			// preselected. Every configured item's index then shifts by one.
			if (!isOptional && indexOfDefaultItem < 0) {
				// Then we'll insert a warning value...
				EnumeratedItem ei = new EnumeratedItem();
				// A null string value means selecting the placeholder reports a JSON null for this
				// id.
				ei.stringValue = null;
				ei.label = TelvetixApplication.INSTANCE.getResources().getString(R.string.select_value);
				ei.valueType = EnumeratedItem.ValueType.STRING;
				ei.isDefault = true;
				// isNotModified is what validate checks, so the placeholder alone fails a required
				// list.
				ei.isNotModified = true;

				enumeratedItems.add(0, ei);
				indexOfDefaultItem = 0;
			}
		}

		/**
		 * Checks to see if the configuration data is valid. A required droplist fails while its selected
		 * item is still the unmodified placeholder.
		 *
		 * @return		The error text to be displayed or null for no failure.
		 */
		@Override
		public String validate() {
			if (!isOptional) {
				Spinner spnr = (Spinner)((DroplistFragment)fragment).v.findViewById(R.id.droplist);
				EnumeratedItem ei = (EnumeratedItem)spnr.getSelectedItem();
				// Validation fails only while the placeholder is selected. wasModified is not
				// consulted here.
				if (ei.isNotModified) {
					return fragment.getResources().getString(R.string.droplist_not_optional);
				}
			}

			return null;
		}

		/**
		 * Adds the selected value to the response.
		 *
		 * @param base				The JSON thing we're building.
		 */
		@Override
		public void addResponse(JsonObject base) {
			Spinner spnr = (Spinner)((DroplistFragment)fragment).v.findViewById(R.id.droplist);
			EnumeratedItem ei = (EnumeratedItem)spnr.getSelectedItem();
			// The value is written with the JSON type of the selected item, so numbers are not
			// sent as strings.
			switch (ei.valueType) {
				case STRING:
					base.addProperty(id, ei.stringValue);
					break;
				case INTEGER:
					base.addProperty(id, ei.intValue);
					break;
				case DOUBLE:
					base.addProperty(id, ei.doubleValue);
					break;
			}
		}
	}
}
