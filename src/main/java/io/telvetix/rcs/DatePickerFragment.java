/*
 * Shows a dialog with a date picker, plus a time picker unless the caller asked for date only, and
 * hands the chosen Date to a registered OnDatePickerDialogResult when OK is pressed.
 * onCreateDialog reads the starting date and mode from the arguments and splits the date into
 * year, month, day, hour and minute fields. The picker listeners write those fields and call
 * updateDateTime, which rebuilds mDate and writes it back into the arguments. setDialogResult has
 * to be called before OK is pressed, because the OK handler calls mDialogResult directly.
 */
package io.telvetix.rcs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DatePickerFragment extends DialogFragment {

	public static final String EXTRA_DATE		= "initialDate";
	public static final String EXTRA_DATE_ONLY	= "isDateOnly";
	private Date		mDate;
	private			boolean			isDateOnly;
	private			int				year;
	private			int				month;
	private			int				day;
	private			int				hour;
	private			int				min;

	OnDatePickerDialogResult mDialogResult;

	@Override
	public Dialog onCreateDialog (Bundle savedInstanceState) {

		// compute initial dates, etc

		mDate = (Date) getArguments().getSerializable(EXTRA_DATE);
		isDateOnly = getArguments().getBoolean(EXTRA_DATE_ONLY);

		// A missing starting date falls back to the current time.
		if (mDate == null) {
			mDate = new Date();
		}

		Calendar cal = Calendar.getInstance();

		cal.setTime(mDate);
		year = cal.get(Calendar.YEAR);
		// Calendar months count from zero, the same numbering DatePicker.init and
		// GregorianCalendar expect, so no conversion is needed.
		month = cal.get(Calendar.MONTH);
		day = cal.get(Calendar.DAY_OF_MONTH);
		hour = cal.get(Calendar.HOUR_OF_DAY);
		min = cal.get(Calendar.MINUTE);

		View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_datetime, null);

		// get dialog view items and initialize them

		DatePicker dp = (DatePicker) v.findViewById(R.id.datePicker);
		TimePicker tp = (TimePicker) v.findViewById(R.id.timePicker);

		dp.init(year, month, day, new DatePicker.OnDateChangedListener() {
			public void onDateChanged (DatePicker picker, int year, int month, int day) {
				DatePickerFragment.this.year = year;
				DatePickerFragment.this.month = month;
				DatePickerFragment.this.day = day;
				updateDateTime();
			}
		});

		String title;

		// In date-only mode the time fields keep their first values but updateDateTime ignores
		// them, so the result is local midnight of the chosen day.
		if (isDateOnly) {
			tp.setVisibility(View.GONE);
			title = getString(R.string.choose_date);
		} else {
			title = getString(R.string.choose_datetime);

			tp.setCurrentHour(hour);
	        tp.setCurrentMinute(min);
			tp.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
				public void onTimeChanged (TimePicker picker, int hour, int min) {
					DatePickerFragment.this.hour = hour;
					DatePickerFragment.this.min = min;
					updateDateTime();
				}
			});
		}

		// Cancel has no listener, so it closes the dialog without any callback.
		return new AlertDialog.Builder(getActivity())
			.setView(v)
			.setTitle(title)
			.setCancelable(false)
			.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				public void onClick (DialogInterface dialog, int which) {
					// If the pickers were never touched, this is the original date with its
					// seconds intact; after any change, seconds and milliseconds are zero.
					mDialogResult.dialogComplete(mDate);
					dialog.dismiss();
				}
			})
			.setNegativeButton(R.string.button_cancel, null)
			.create()
			;
	}

	// value has changed.   Update variable and original bundle

	public void updateDateTime () {
		if (isDateOnly) {
			mDate = new GregorianCalendar(year, month, day).getTime();
		} else {
			mDate = new GregorianCalendar(year, month, day, hour, min).getTime();
		}

		// Writing back into the arguments means the dialog starts from the last choice if it is
		// rebuilt from those arguments.
		getArguments().putSerializable(EXTRA_DATE, mDate);
	}

	// What to do OnClick.

	public void setDialogResult (OnDatePickerDialogResult dialogResult) {
		mDialogResult = dialogResult;
	}

	// Method signature for the OnClick

	public interface OnDatePickerDialogResult {
		void dialogComplete (Date date);
	}
}
