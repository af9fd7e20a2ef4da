/*
 * Shows a document or the server dashboard in a WebView, or passes a link to another app. onCreate
 * takes url and flavor from the extras: operation 7007 builds the dashboard address and forces
 * "html", and otherwise the "url" and "flavor" extras are used. "deeplink" and "pdf" hide the
 * WebView and open a chooser for ACTION_VIEW, and onActivityResult finishes when it returns. Every
 * other flavor loads in the WebView, whose client serves a generated insert.js in dashboard mode.
 * onPause and onResume pause and resume the WebView's timers.
 */
package io.telvetix.rcs;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.telvetix.rcs.misc.VLog;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.Map;

public class DocumentViewerActivity extends CommonAppCompatActivity {
	private static final String TAG = "DocumentViewerActivity";
	public static final int REQUEST_VIEW = 666;

	private WebView webView;
	private String url;
	private String flavor;
	private boolean isDashboard;
	private int operation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_document_viewer);

		ActionBar actionBar = getSupportActionBar();

		actionBar.setDisplayHomeAsUpEnabled(true);

		webView = (WebView) findViewById(R.id.webView);

		// Get the Extras from the Intent and set our vars accordingly
		Intent intent = getIntent();

		if (intent.getExtras() != null) {
			Bundle extras = intent.getExtras();

			operation = extras.getInt("operation");

			// isDashboard is set only here, so script injection happens only on this path.
			if (operation == 7007) {
				String startTab = extras.getString("startTab");

				isDashboard = true;
				if (startTab != null && startTab.length() > 0) {
					// Example: startTab "x" gives server +
					// "/ui/db/index.html?startTab=x#/dashboard", with the query placed before the
					// hash route.
					url = TelvetixApplication.INSTANCE.getServer() + "/ui/db/index.html?startTab=" + startTab + "#/dashboard";
				} else {
					url = TelvetixApplication.INSTANCE.getServer() + "/ui/db/index.html#/dashboard";
				}
				flavor = "html";
			} else {
				url = extras.getString("url");
				flavor = extras.getString("flavor");
			}

			switch (flavor) {
				case "html": // intentional fall-through:
				case "vimage":
				// default shares this branch, so any flavor other than "deeplink" or "pdf" is
				// loaded in the WebView.
				default:
					getSupportActionBar().setDisplayHomeAsUpEnabled(true);
					WebSettings webSettings = webView.getSettings();
					webSettings.setBuiltInZoomControls(true);
					webSettings.setAllowFileAccessFromFileURLs(false);
					webSettings.setAllowUniversalAccessFromFileURLs(false);
					webSettings.setJavaScriptEnabled(true);
					webSettings.setDomStorageEnabled(true);
					webSettings.setUseWideViewPort(true);
					webSettings.setLoadWithOverviewMode(true);
					// The header map stays empty for "html", so only /docs/ loads carry the
					// Authorization header.
					Map<String, String> map = new Hashtable<>();

					String newURL;

					if (flavor.equals("html")) {
						newURL = url;
					} else {
						// Example: url "a.png" becomes server + "/docs/a.png", requested with
						// "Bearer " plus the current access token.
						newURL = TelvetixApplication.INSTANCE.getServer() + "/docs/" + url;
						String auth = "Bearer " + TelvetixApplication.INSTANCE.getAccessToken();

						map.put("Authorization", auth);
					}

					// The client is set before loadUrl so that even the first page's requests pass
					// through shouldInterceptRequest.
					webView.setWebViewClient(new myWebClient());

					VLog.e(TAG, "Loading URL " + newURL);
					webView.loadUrl(newURL, map);
					break;

				case "deeplink":
					webView.setVisibility(View.GONE);
					Uri deeplinkUri = Uri.parse(url);
					Intent intent2 = new Intent(Intent.ACTION_VIEW);
					intent2.setData(deeplinkUri);
					intent2.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

					Intent chooser = Intent.createChooser(intent2, (getString(R.string.view_deeplink)));
					try {
						// The result arrives in onActivityResult with REQUEST_VIEW, which closes
						// this activity; if no chooser can be launched, the error is logged and
						// the screen stays with the WebView hidden.
						startActivityForResult(chooser, REQUEST_VIEW);
					} catch (ActivityNotFoundException e) {
						VLog.e(TAG, "Chooser Failed to launch: " + e.getMessage());
					}
					break;

				case "pdf":
					webView.setVisibility(View.GONE);
					Uri pdfUri = Uri.parse(url);
					Intent intent1 = new Intent(Intent.ACTION_VIEW);
					intent1.setData(pdfUri);
					intent1.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

					Intent chooser1 = Intent.createChooser(intent1, (getString(R.string.view_pdf)));
					try {
						startActivityForResult(chooser1, REQUEST_VIEW);
					} catch (ActivityNotFoundException e) {
						VLog.e(TAG, "Chooser Failed to launch: " + e.getMessage());
					}
					break;
			}
		}
	}

	@Override
    protected void onPause() {
		super.onPause();
		if (webView != null) {
			// When finishing, loading about:blank stops the current page; otherwise the WebView is
			// only paused so it can resume.
			if (isFinishing()) {
				VLog.e(TAG, "ON PAUSE: Finishing");
				webView.loadUrl("about:blank");
			} else {
				VLog.e(TAG, "ON PAUSE:");
				webView.onPause();
				webView.pauseTimers();
			}
		}
	}

	@Override
    protected void onResume() {
		super.onResume();

		if (webView != null) {
			VLog.e(TAG, "ON RESUME");
			// Undoes pauseTimers from onPause.
			webView.resumeTimers();
			webView.onResume();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		super.onActivityResult(requestCode, resultCode, resultData);

		// Only the chooser's return closes the viewer; other request codes are ignored.
		if (requestCode == REQUEST_VIEW) {
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	public class myWebClient extends WebViewClient {
        public myWebClient() { }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false keeps navigations inside this WebView instead of handing them to
            // another app.
            return false;
        }

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view,
														  String url) {
			WebResourceResponse response = null;

			// Only in dashboard mode, a request to the server ending in "/insert.js" gets a
			// generated script that defines the access token and username. Every other request
			// returns null and loads from the network.
			if (isDashboard && url.startsWith(TelvetixApplication.INSTANCE.getServer() + "/") && url.endsWith("/insert.js")) {
				VLog.e(TAG, "shouldInterceptRequest: " + url);

				TelvetixApplication va = TelvetixApplication.INSTANCE;
				String jsData = "var DB_ACCESS_TOKEN = \"" + va.getAccessToken() + "\";\n";

				jsData += "var DB_USERNAME = \"" + va.getUsername() + "\";\n";

				ByteArrayInputStream bis = new ByteArrayInputStream(jsData.getBytes());

				// The body is the generated script, served with a JavaScript MIME type so the page
				// runs it in place of a network fetch.
				response = new WebResourceResponse("application/javascript", "utf-8", bis);
			}
			return response;
		}

		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			super.onReceivedError(view, request, error);

			// Load failures are only logged; the page is not reloaded and the activity is not
			// closed.
			VLog.e(TAG, "onReceivedError: " + error.toString());
		}

		@Override
		public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
			super.onReceivedHttpError(view, request, errorResponse);

			VLog.e(TAG, "onReceivedHttpError: " + errorResponse.toString());
		}
	}
}
