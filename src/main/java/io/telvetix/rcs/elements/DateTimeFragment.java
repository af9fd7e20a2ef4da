package io.telvetix.rcs.elements;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.gson.JsonObject;

import io.telvetix.rcs.R;
import io.telvetix.rcs.TelvetixApplication;
import io.telvetix.rcs.helper.DateTimeHelper;
import io.telvetix.rcs.misc.VLog;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Wraps a button that prompts for a date or a date and time through a {@link DateTimeHelper}, depending on whether
 * a datetime or date only is desired. 
 */
public class DateTimeFragment extends GenericFragment
				implements DateTimeHelper.DateTimeHelperCompleteListener
{
	private final static String TAG = "DateTimeFragment";

	private SimpleDateFormat	sdf;
	private Date				dateTimeValue;
	private DateTimeHelper		helper;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		final DateTimeFragment self = this;

		helper = new DateTimeHelper(this);
		helper.completeListener = this;

		v = inflater.inflate(R.layout.fragment_date_time, null);
		VLog.e(TAG, "onCreate");

		Configuration dtc = (Configuration)config;
		ImageButton b = (ImageButton)v.findViewById(R.id.button_datetime);
		TextView l = (TextView)v.findViewById(R.id.label);
		
		dtc.setAID(b);
		// sdf must be set before setDateValue below, which formats with it. It is used only for
		// display; addResponse uses its own formats.
		if (dtc.isDateOnly) {
			sdf = (SimpleDateFormat)SimpleDateFormat.getDateInstance();
		} else {
			sdf = (SimpleDateFormat)SimpleDateFormat.getDateTimeInstance();
		}

		if (dtc.label != null && dtc.label.length() > 0) {
			setTextViewProperties(l, dtc);
			l.setText(dtc.label);
		} else {
			l.setVisibility(View.GONE);
		}

		if (dtc.defaultValue != null && dtc.defaultValue.length() > 0) {
			// The default string is parsed by Joda's DateTime (ISO 8601). A malformed value throws
			// here, while the view is being built.
			setDateValue(new DateTime(dtc.defaultValue).toDate());
		} else {
			// With no default, the prompt text is shown and wasModified is left unchanged.
			setDateValue(null);
		}

		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				self.onButtonClicked(v);
			}
		});

		VLog.e(TAG, "onCreate DONE");
		return v;
	}

	/**
	 * Change the date value being used in the view. Use a value of "null" to revert to the default display value in case the
	 * user wants to omit the optional field or something.
	 *
	 * @param newDate	The date value to be used.
	 */
	public void setDateValue(Date newDate) {
		dateTimeValue = newDate;
		TextView t = (TextView) v.findViewById(R.id.dateTimeValue);
		Configuration c = (Configuration)config;

		// Only a non-null date marks the field modified and clears the error. Reverting to null
		// does not reset wasModified.
		if (newDate != null) {
			t.setText(sdf.format(newDate));
			c.wasModified = true;
			c.clearErrorFlag();
		} else if (c.isDateOnly) {
			t.setText(getString(R.string.button_date));
		} else {
			t.setText(getString(R.string.button_datetime));
		}
	}

	@Override
	public void onDateInputCompleted(Date whatInput, boolean dateOnly) {
		setDateValue(whatInput);
	}

	/**
	 * Invoke the dialog prompt whenever the button is pressed (or the text displayed is executed).
	 */
	public void onButtonClicked(View v) {
		Configuration c = (Configuration)config;
		// The current value, which is null when unset, is passed so the helper has it when
		// prompting.
		helper.getDateTime(dateTimeValue, c.isDateOnly);
	}

	/**
	 * Our class-specific configuration.
	 */
	public static class Configuration extends TextViewConfiguration {

		/**
		 * Only want the date portion, not the time.
		 */
		public boolean		isDateOnly;
		/**
		 * If present, this is the default date/time.
		 */
		public String		defaultValue;

		public Configuration(JsonObject j) {
			super(j);
			defaultValue  = TelvetixApplication.getString(j, "default", null);
		}

		/**
		 * Checks to see if the configuration data is valid.
		 *
		 * @return		The error text to be displayed or null for no failure.
		 */
		@Override
		public String validate() {
			// Validation passes if there is a default, the field is optional, or a date has ever
			// been set. The error text comes from the owning fragment's resources.
			if (defaultValue != null || isOptional || wasModified) {
				return null;
			} else if (isDateOnly) {
				return fragment.getResources().getString(R.string.date_not_optional);
			} else {
				return fragment.getResources().getString(R.string.datetime_not_optional);
			}
		}

		/**
		 * Express the response in JSON.
		 *
		 * @param base			The JSON object to which this should be added.
		 */
		@Override
		public void addResponse(JsonObject base) {
			DateTimeFragment dtf = (DateTimeFragment)fragment;

			if (dtf.dateTimeValue != null) {
				if (isDateOnly) {
					// Reported in the operator's time zone as an ISO8601 date (yyyy-MM-dd).
					SimpleDateFormat	sdf = new SimpleDateFormat("yyyy-MM-dd");
					String				ds = sdf.format(dtf.dateTimeValue);
					base.addProperty(id, ds);
				} else {
					// Reported as an ISO8601 date-time string without milliseconds.
					DateTime date = new DateTime(dtf.dateTimeValue);
					// The pattern is yyyy-MM-dd'T'HH:mm:ssZZ, so the output keeps the default
					// zone's offset rather than converting to UTC.
					DateTimeFormatter isoFormatter = ISODateTimeFormat.dateTimeNoMillis();
					base.addProperty(id, isoFormatter.print(date));
				}
			} else {
				// An explicit JSON null keeps the key present in the response when no date was
				// chosen.
				base.addProperty(id, (String)null);
			}
		}
	}
}
