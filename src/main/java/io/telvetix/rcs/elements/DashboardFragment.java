package io.telvetix.rcs.elements;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.gson.JsonObject;

import io.telvetix.rcs.DocumentViewerActivity;
import io.telvetix.rcs.R;
import io.telvetix.rcs.SplashActivity;
import io.telvetix.rcs.TelvetixApplication;
import io.telvetix.rcs.misc.VLog;

/**
 * A fragment that wraps a button that is intended to display a particular tab in the Telvetix dashboard.
 */
public class DashboardFragment extends GenericFragment {

	public final static String OPERATION = "operation";
	public final static String DOCNAME = "docname";
	public final static String STARTTAB = "startTab";

	private final static String TAG = "DashboardFragment";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		final DashboardFragment self = this;

		// The view is kept in the inherited field v so it can be reached later through
		// findViewById.
		v = inflater.inflate(R.layout.fragment_dashboard, null);
		Configuration dc = (Configuration)config;

		TextView	l = (TextView)v.findViewById(R.id.label);
		TextView	s = (TextView)v.findViewById(R.id.status);
		ImageButton d = (ImageButton)v.findViewById(R.id.viewDocument);

		dc.setAID(d);
		// A null or empty label hides the label view instead of showing a blank line.
		if (dc.label != null && dc.label.length() > 0) {
			setTextViewProperties(l, dc);
			l.setText(dc.label);
		} else {
			l.setVisibility(View.GONE);
		}

		// Only null falls back to the default text, so an empty placeholder shows as blank.
		if (dc.placeholder != null) {
			s.setText(dc.placeholder);
		} else {
			s.setText(R.string.view_dashboard);
		}

		d.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				self.onShowDashboardClicked(v);
			}
		});

		return v;
	}

	/**
	 * The configuration that was fed into this fragment.
	 */
	public static class Configuration extends TextViewConfiguration {

		/**
		 * Which dashboard tab should be initially viewed.
		 */
		public String				startTab;

		/* ****************************************************************************
		 * Type-Specific Methods:
		 */

		/**
		 * CONSTRUCTOR: Takes the JSON configuration object and builds the data struct.
		 *
		 * @param what			The JSON object that configures this object.
		 */
		public Configuration(JsonObject what) {
			super(what);
			startTab = TelvetixApplication.getString(what, "startTab", null);
		}

		@Override
		public void addResponse(JsonObject j) {
		}

	}

	/**
	 * Invoke the "show dashboard tab" activity when the button is pressed.
	 */
	public void onShowDashboardClicked(View v) {
		Configuration dc = (Configuration) config;

		Intent intent = new Intent(getActivity(), DocumentViewerActivity.class);
		Bundle params = new Bundle();
		// The same number, 7007, goes in as the operation extra and as the request code;
		// onActivityResult matches on the request code to recognise this launch.
		params.putInt(OPERATION, 7007);

		// startTab is null when the JSON has no "startTab"; it is put into the extras either way.
		params.putString(STARTTAB, dc.startTab);

		intent.putExtras(params);
		startActivityForResult(intent, 7007);
	}

	/**
	 * Call back from the document activity, to decide whether to hit the SignIn activity. This occurs if an access
	 * token has been expired or revoked.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Result code 100 from the 7007 launch starts the sign-in screen with returnToCaller set;
		// any other result is ignored. The 7006 result only logs and does not reopen the
		// dashboard.
		switch (requestCode) {
			case 7007: {
				// Check to see if the access token is still good...
				if (resultCode == 100) {
					VLog.e(TAG, "Access token invalid, login again and try to continue");
					Intent intent = new Intent(getActivity(), SplashActivity.class);
					Bundle params = new Bundle();
					params.putBoolean("returnToCaller", true);
					intent.putExtras(params);
					startActivityForResult(intent, 7006);
				}
				break;
			}
			case 7006: {
				VLog.e(TAG, "Login completed");
				break;
			}
		}

	}
}
