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
import io.telvetix.rcs.SplashActivity;
import io.telvetix.rcs.TelvetixApplication;
import io.telvetix.rcs.helper.DocumentHelper;
import io.telvetix.rcs.misc.VLog;

/**
 * A fragment that wraps a button for displaying a document of the configured flavor.
 */
public class DocumentFragment extends GenericFragment {

	private static final String TAG = "DocumentFragment";

	public DocumentHelper documentHelper = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		final DocumentFragment self = this;

		// The helper is created before the click listener that uses it can fire.
		documentHelper = new DocumentHelper(this);

		v = inflater.inflate(R.layout.fragment_document, null);
		Configuration dc = (Configuration)config;

		TextView	l 	  = (TextView)v.findViewById(R.id.label);
		TextView	s 	  = (TextView)v.findViewById(R.id.status);
		ImageButton d 	  = (ImageButton)v.findViewById(R.id.viewDocument);

		dc.setAID(d);
		if (dc.label != null && dc.label.length() > 0) {
			setTextViewProperties(l, dc);
			l.setText(dc.label);
		} else {
			l.setVisibility(View.GONE);
		}

		if (dc.placeholder != null) {
			s.setText(dc.placeholder);
		} else {
			// flavor is never null here because the constructor always settles it on one of the
			// six constants. html falls through to the generic text.
			if (dc.flavor.equals(Configuration.FLAVOR_PDF)) {
				s.setText(R.string.view_pdf);
			} else if (dc.flavor.equals(Configuration.FLAVOR_VDEEPLINK)) {
				s.setText(R.string.view_deeplink);
			} else if (dc.flavor.equals(Configuration.FLAVOR_VIMAGE)) {
				s.setText(R.string.view_vimage);
			} else if (dc.flavor.equals(Configuration.FLAVOR_VAUDIO)) {
				s.setText(R.string.view_vaudio);
			} else if (dc.flavor.equals(Configuration.FLAVOR_VVIDEO)) {
				s.setText(R.string.view_vvideo);
			} else {
				s.setText(R.string.view_doc);
			}
		}
				
		d.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Configuration dc = (Configuration)config;
				// Let the document helper show the document for its flavor and url.
				self.documentHelper.showDocument(dc.flavor, dc.url);
			}
		});
		
		return v;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Results for request codes 7002, 7003 and 7004 share the access-token check. Result 100
		// relaunches sign-in under 7006, which only logs on return.
		switch (requestCode) {
			case 7002:
			case 7003:
			case 7004: {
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

	/**
	 * The configuration that was fed into this fragment.
	 */
	public static class Configuration extends TextViewConfiguration {
		/**
		 * flavor identifies the type of document, html, pdf, vimage, vaudio, vvideo or deeplink. If not provided it defaults to html.
		 */
		public final static String	FLAVOR_HTML = "html";
		public final static String	FLAVOR_PDF = "pdf";
		public final static String	FLAVOR_VIMAGE = "vimage";
		public final static String	FLAVOR_VAUDIO = "vaudio";
		public final static String	FLAVOR_VVIDEO = "vvideo";
		public final static String	FLAVOR_VDEEPLINK = "deeplink";
		
		public String 	flavor;		// Must be one of the 6 values above.
		
		/**
		 * url value for built-in URL resolution.
		 */
		public String	url;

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
			// url is null when absent and is passed as is to the document helper on click.
			url 		  = TelvetixApplication.getString(what, "url", null);
			// A missing "flavor" becomes html. Matching is exact and case-sensitive, so any other
			// spelling (for example "PDF") is replaced with html by the default case.
			flavor		  = TelvetixApplication.getString(what, "flavor", FLAVOR_HTML);
			switch (flavor) {
				case FLAVOR_HTML:
				case FLAVOR_PDF:
				case FLAVOR_VIMAGE:
				case FLAVOR_VAUDIO:
				case FLAVOR_VVIDEO:
				case FLAVOR_VDEEPLINK:
					// Known flavor, keep it
					break;
				default:
					flavor = FLAVOR_HTML;
					break;
			}
		}

		/**
		 * This element contributes nothing to the response.
		 */
		@Override
		public void addResponse(JsonObject j) {
		}
	}
}
