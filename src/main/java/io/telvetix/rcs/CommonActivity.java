package io.telvetix.rcs;

import android.app.Activity;

/**
 * A {@link android.app.Activity} Actvity, just ensures that the onActivity callbacks are called.
 */
public class CommonActivity extends Activity {

	@Override
	protected void onResume() {
		super.onResume();
		// Subclasses that override onResume or onPause must call super to keep this notification.
		TelvetixApplication.onActivityResumed(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		TelvetixApplication.onActivityPaused(this);
	}
}
