package io.telvetix.rcs.helper;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

import io.telvetix.rcs.DatePickerFragment;
import io.telvetix.rcs.misc.VLog;

import java.util.Date;

/**
 * Prompt for a date, or a date and time, with the DatePickerFragment dialog and hand the result to
 * the completeListener. Cancel gives no callback.
 */
public class DateTimeHelper {

    private final static String TAG = "DateTimeHelper";

    public interface DateTimeHelperCompleteListener {
        void onDateInputCompleted(Date d, boolean dateOnly);
    }

    public DateTimeHelperCompleteListener completeListener;

    private Activity ctx;
    private String dialogTag;

    public DateTimeHelper(Activity ctx) {
        this.ctx = ctx;
        this.dialogTag = TAG;
    }

    public DateTimeHelper(Fragment fragment) {
        this.ctx = fragment.getActivity();
        // Form fragments are tagged with their field id, so each field gets its own dialog tag.
        this.dialogTag = TAG + ":" + fragment.getTag();
    }

    /**
     * Shows the dialog starting at initial, or now when it is null. May be called from the
     * JavaBridge thread, so the dialog is shown on the UI thread.
     */
    public void getDateTime(final Date initial, final boolean dateOnly) {
        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DatePickerFragment dpf = new DatePickerFragment();
                Bundle args = new Bundle();
                args.putSerializable(DatePickerFragment.EXTRA_DATE, initial);
                args.putBoolean(DatePickerFragment.EXTRA_DATE_ONLY, dateOnly);
                dpf.setArguments(args);
                attach(dpf);
                VLog.e(TAG, "getDateTime initial=" + initial + " dateOnly=" + dateOnly);
                dpf.show(ctx.getFragmentManager(), dialogTag);
            }
        });
    }

    private void attach(final DatePickerFragment dpf) {
        dpf.setDialogResult(new DatePickerFragment.OnDatePickerDialogResult() {
            @Override
            public void dialogComplete(Date date) {
                // dateOnly is read back from the dialog that was asked for.
                boolean dateOnly = dpf.getArguments().getBoolean(DatePickerFragment.EXTRA_DATE_ONLY);
                if (completeListener != null) {
                    completeListener.onDateInputCompleted(date, dateOnly);
                }
            }
        });
    }
}
