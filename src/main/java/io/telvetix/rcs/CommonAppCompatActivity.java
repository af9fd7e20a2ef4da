package io.telvetix.rcs;

import android.support.v7.app.AppCompatActivity;

/**
 * A {@link android.support.v7.app.AppCompatActivity} subclass, just ensures that the onActivity callbacks are called.
 */
public class CommonAppCompatActivity extends AppCompatActivity {

	@Override
	protected void onResume() {
		super.onResume();
		// Subclasses that override onResume or onPause must call super, or the application stops
		// receiving these calls.
		TelvetixApplication.onActivityResumed(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		TelvetixApplication.onActivityPaused(this);
	}
}
