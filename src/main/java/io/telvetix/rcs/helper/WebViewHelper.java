/*
 * Hosts the web page that runs a client inside a WebView and joins its JavaScript to native
 * features. Calls from the page reach the inner WebAppInterface, exposed as "ANDROID". It forwards
 * them to private methods that start lazily created helpers for camera, bar codes, markup, date
 * picking, audio, video, documents and maps, or that queue uploads. Results come back through
 * listener callbacks and through the public onActivityResult and onRequestPermissionsResult
 * relays, keyed by request code. Each result is sent to the page by loading a
 * "javascript:MPI_INSTANCE.…Complete(...)" URL. The flags readyForCommands, readyToRun and
 * preferencesHaveBeenChanged, plus the pending clientObject and clientName, decide whether
 * startWebView reloads the page, restarts it with a new client, or leaves the page to fetch the
 * client itself.
 */
package io.telvetix.rcs.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import io.telvetix.rcs.AbortActivity;
import io.telvetix.rcs.MainPageActivity;
import io.telvetix.rcs.R;
import io.telvetix.rcs.SplashActivity;
import io.telvetix.rcs.TelvetixApplication;
import io.telvetix.rcs.TelvetixMode;
import io.telvetix.rcs.elements.GenericFragment;
import io.telvetix.rcs.misc.GenericLatLng;
import io.telvetix.rcs.misc.LibraryItem;
import io.telvetix.rcs.misc.RunnableItem;
import io.telvetix.rcs.misc.UpdateResponseObject;
import io.telvetix.rcs.misc.UploadItem;
import io.telvetix.rcs.misc.UploadWithCallback;
import io.telvetix.rcs.misc.VLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;

/**
 * WebViewHelper hosts the WebView running the Telvetix web client (MPI) and bridges the calls
 * between its JavaScript and the native helpers (camera, audio, video, maps, documents, uploads).
 * The MPI and the Android app communicate with each other through a single shared object ("ANDROID").
 */
public class WebViewHelper implements AudioHelper.AudioHelperStopListener,
                                      DateTimeHelper.DateTimeHelperCompleteListener,
                                      SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = "WebViewHelper";

    /**
     * Loading indicator. It is made visible only by the 250 ms timers in startWebView, and hidden
     * by readyToRun, stopWebView, abortWithError, clientTerminated and the no-argument
     * getArsPageSetAsString.
     */
    private LinearLayout loadingInProgress;

    /**
     * Host activity, used for views, dialogs, UI-thread posting and startActivityForResult.
     * stopWebView casts it to MainPageActivity, so the host must be one.
     */
    public Activity ctx;
    public WebView webView;

    /**
     * Request code used when AbortActivity is started from abortWithError. onActivityResult
     * matches it and does nothing with the result.
     */
    public static final int REQUEST_ABORT = 50;

    /**
     * Serialized client handed to the page when it asks through getArsPageSetAsStringWithVersion.
     * It is null after stopWebView, and the page then receives null.
     */
    private String clientObject;
    private String clientName;

    private BarCodeHelper barcodeHelper;
    private CameraHelper cameraHelper;
    private MarkupHelper markupHelper;
    private DateTimeHelper dateTimeHelper;
    private AudioHelper audioHelper;
    private VideoHelper videoHelper;
    private DocumentHelper documentHelper;
    private MapHelper mapHelper;

    /**
     * Server and namespace are read from the application in loadMPI. Both must be non-null for a
     * page to be loaded.
     */
    private String MPIserver;
    private String MPInamespace;
    /**
     * Page address built by loadMPI from the server, choosing between the minified and full index
     * page.
     */
    private String url;

    /**
     * False from the start of each loadMPI until the page first asks for its client. While false,
     * startWebView sends no restart command, because the freshly loading page fetches clientObject
     * itself.
     */
    private boolean readyForCommands;
    /**
     * Reset by startWebView and set by readyToRun. The delayed indicator check shows the loading
     * view only while this is still false.
     */
    private boolean readyToRun;

    /**
     * Set by any preference change (except the one swallowed below) and by an aborted run with
     * isTelvetixError. The next startWebView then reloads the whole page instead of restarting it.
     */
    private boolean preferencesHaveBeenChanged;
    /**
     * One-shot guard that swallows the single change event caused by loadMPI writing
     * clearCachePending back to false.
     */
    private boolean ignorePreferencesChanged;

    /**
     * Marker inside a navigation URL. Everything after it is opened as an "html" document instead
     * of being followed in the WebView.
     */
    private final static String EXTERNAL_LINK_TOKEN = "**link**";
    /**
     * Prefix that turns a local path into a token the page can hold. For example, the token for
     * path P is "**filename**" + P, 12 characters of prefix followed by the path. Requests whose
     * URL contains it are served from disk by shouldInterceptRequest.
     */
    private final static String FILENAME_TOKEN = "**filename**";

    /**
     * Static, so it is shared by every helper instance. It is -1 until the page first asks for its
     * client, holds the version the page reports, and is 0 when the page uses the no-argument
     * getArsPageSetAsString. A value of 0 keeps the delayed loading indicator hidden.
     */
    public static int mpiVersion = -1;

    /**
     * loadStartTime marks the last page load and stays fixed. prevStartTime is advanced by each
     * log call, so log can print both total elapsed time and time since the previous entry.
     */
    private long loadStartTime;
    private long prevStartTime;

    /**
     * Constructor: Initializes the webview using the client object.
     * @param activity The MainActivity context
     * @param clientObject The String representing the client object to run
     * @param clientName The name of the client
     */
    public WebViewHelper(Activity activity, String clientObject, String clientName) {
        ctx = activity;
        this.clientObject = clientObject;
        this.clientName = clientName;

        // Registers this helper so that preference edits made elsewhere force a page reload on the
        // next startWebView.
        PreferenceManager.getDefaultSharedPreferences(ctx).registerOnSharedPreferenceChangeListener(this);

        webView = (WebView) ctx.findViewById(R.id.webView);
        loadingInProgress = (LinearLayout) ctx.findViewById(R.id.loadingInProgress);

        WebSettings webSettings;

        // The bridge keeps a reference back to this helper. Every page call goes through it under
        // the JavaScript name ANDROID, which the page must use.
        WebAppInterface myJavaScriptInterface = new WebAppInterface(this);
        webView.addJavascriptInterface(myJavaScriptInterface, "ANDROID");
        webSettings = webView.getSettings();
        webSettings.setBuiltInZoomControls(true);
        // These two settings let pages loaded from file URLs read other file URLs and content from
        // any origin.
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Wide viewport and overview mode start off. startWebView turns overview mode on and off
        // again around a scale reset for each new client.
        webSettings.setUseWideViewPort(false);
        webSettings.setLoadWithOverviewMode(false);

        // Both clients are set before loadMPI, so console messages, load events and URL
        // interception apply to the first page load.
        webView.setWebChromeClient(new myWebChromeClient());
        webView.setWebViewClient(new myWebClient());

        loadMPI();
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the first event after a guarded write is skipped, and the guard clears itself. A
        // second, unrelated change in the same moment would still mark a reload.
        if (ignorePreferencesChanged) {
            ignorePreferencesChanged = false;
        } else {
            VLog.e(TAG,"** PREFERENCES CHANGED **");
            preferencesHaveBeenChanged = true;
        }
    }

    private void loadMPI() {
        // Cleared first, so that a startWebView arriving during the load does not send a restart
        // to a page that cannot take it yet.
        readyForCommands = false;
        TelvetixApplication app = TelvetixApplication.INSTANCE;
        MPIserver = app.getServer();
        if (app.currentAccount != null) {
            MPInamespace = app.currentAccount.currentNamespace;
        } else {
            MPInamespace = null;
        }
        // Without a server or a namespace no page is loaded and readyForCommands stays false. A
        // later startWebView then sends nothing until preferences change and force another
        // loadMPI.
        if (MPIserver == null || MPInamespace == null) {
            VLog.e(TAG,"loadMPI ABORTING - NOT LOGGED IN");
        } else {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
            // A plain http server always gets the minified index. Otherwise the "useMinified"
            // preference decides, defaulting to true. For example, an https server with
            // useMinified false gives "<server>/ui/mpi/index-max.html?platform=android".
            if (MPIserver.startsWith("http:")) {
                url = MPIserver + "/ui/mpi/index.html?platform=android";
            } else if (pref.getBoolean("useMinified", true)) {
                url = MPIserver + "/ui/mpi/index.html?platform=android";
            } else {
                url = MPIserver + "/ui/mpi/index-max.html?platform=android";
            }
            VLog.e(TAG,"** URL="+url+" **");

            // A pending cache clear is a one-time request. The flag is written back to false
            // before the cache is cleared, so it runs only once.
            boolean clearCachePending = pref.getBoolean("clearCachePending", false);

            if (clearCachePending) {
                // Set before commit, so the change event that this write triggers is not taken as
                // a user change that would force yet another reload.
                ignorePreferencesChanged = true;
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("clearCachePending", false);
                editor.commit();

                VLog.e(TAG, "** CLEARING WEBVIEW CACHE **");
                // Passing true also deletes cached files on disk, so the next load fetches every
                // resource from the server again.
                webView.clearCache(true);
            }

            if (pref.getBoolean("isDebuggable", false)) {
                VLog.e(TAG, "** REMOTE DEBUGGING ENABLED **");
                // This setting is static on WebView and so applies to every WebView in the
                // process, not just this one.
                WebView.setWebContentsDebuggingEnabled(true);
            } else {
                VLog.e(TAG, "** REMOTE DEBUGGING DISABLED **");
                WebView.setWebContentsDebuggingEnabled(false);
            }

            // Both timestamps restart here, so log entries during this load show elapsed and delta
            // times measured from this moment.
            loadStartTime = prevStartTime = System.currentTimeMillis();

            // An empty header table, so the load uses only the WebView's default request headers.
            Hashtable<String, String> header = new Hashtable<>();
            VLog.e(TAG, "Loading URL " + url);
            webView.loadUrl(url, header);
        }
    }

    /**
     * Handler for onPause.
     */
    public void onPause() {
        if (webView != null) {
            // When the activity is finishing, the page is replaced by a blank one rather than
            // paused, which stops its scripts from running on.
            if (ctx.isFinishing()) {
                VLog.e(TAG, "ON PAUSE: Finishing");
                webView.loadUrl("about:blank");
            } else {
                VLog.e(TAG, "ON PAUSE:");
                webView.onPause();
                // pauseTimers pauses JavaScript timers for all WebViews in the process. onResume
                // undoes it with resumeTimers.
                webView.pauseTimers();
            }
        }
    }


    /**
     * Handler for onResume.
     */
    public void onResume() {
        if (webView != null) {
            VLog.e(TAG, "ON RESUME");
            // Timers are resumed before the view itself, reversing the order used in onPause.
            webView.resumeTimers();
            webView.onResume();
        }
    }


    /**
     * Starts the given client in the WebView.  If the preferences have changed, the MPI is
     * reloaded first; otherwise, once the MPI is ready for commands, it is told to restart
     * with the new client.
     * @param clientObject The String representing the client itself.
     * @param clientName The name of the client
     */
    public void startWebView(String clientObject, String clientName) {
        // The new client is stored before any branch. Both the reload path and a page that is not
        // yet ready pick it up later through getArsPageSetAsStringWithVersion.
        this.clientObject = clientObject;
        this.clientName = clientName;
        // Cleared so that the delayed check shows the indicator unless the page calls readyToRun
        // within 250 ms.
        readyToRun = false;
        // The "loadingInProgress" indicator is only shown if the client is not ready
        // to run after 250 ms, to avoid flicker between client executions.
        if (TelvetixApplication.INSTANCE.userCategory == 4) {
            // For userCategory 4 the timer is armed on every start, including a page reload. Other
            // categories arm it only when a restart is sent to a ready page. The Handler binds to
            // the calling thread's Looper, so this must run on a thread that has one.
            new Handler().postDelayed(new Runnable() {
                @Override public void run() {
                    // Also skipped when mpiVersion is 0, so a page that reports version 0 never
                    // shows the delayed indicator.
                    if (!readyToRun && mpiVersion != 0) {
                        loadingInProgress.setVisibility(View.VISIBLE);
                    }
                }
            }, 250);
        }
        WebSettings webSettings = webView.getSettings();
        // Reset the overview mode and the initial scale so the page is laid out again
        webSettings.setLoadWithOverviewMode(true);
        webView.setInitialScale(0);
        webSettings.setLoadWithOverviewMode(false);
        // A pending preference change takes priority. The page is reloaded, and the client runs
        // only after the new page asks for it.
        if (preferencesHaveBeenChanged) {
            VLog.e(TAG, "PREFERENCES CHANGED - FORCE RELOAD OF MPI (CLIENT "+clientName+" DEFERRED)");
            preferencesHaveBeenChanged = false;
            loadMPI();
        } else if (readyForCommands) {
            if (TelvetixApplication.INSTANCE.userCategory != 4) {
                // We check later if it is necessary to show a "loading in progress" message
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!readyToRun && mpiVersion != 0) {
                            loadingInProgress.setVisibility(View.VISIBLE);
                        }
                    }
                }, 250);
            }
            VLog.e(TAG, "RESTART WITH CLIENT "+clientName);
            // Backslashes are escaped before quotes so the backslashes added for quotes are not
            // doubled. For example, a name a"b becomes a\"b inside the JavaScript string literal.
            webView.loadUrl("javascript:MPI_INSTANCE.restart(\"" + clientName.replace("\\", "\\\\").replace("\"", "\\\"") + "\")");
        }
    }

    // Called by the MPI when the client is ready to run
    public void readyToRun() {
        // Called from the bridge thread. The flag is set at once so a pending 250 ms check sees
        // it, while the view change is posted to the UI thread.
        readyToRun = true;
        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingInProgress.setVisibility(View.GONE);
            }
        });
    }

    /**
     * A callback to stop the WebView from continuing.  This does not "shut down" the WebView.
     */
    public void stopWebView() {
        // Touches views and the WebView directly, so this must run on the UI thread.
        // abortWithError and clientTerminated call it from runOnUiThread.
        loadingInProgress.setVisibility(View.GONE);
        // With the client cleared, a page that asks for its client afterwards receives null.
        clientObject = null;
        clientName = null;
        webView.loadUrl("javascript:MPI_INSTANCE.stop()");
        // Notify the main activity that the client has stopped
        ((MainPageActivity) ctx).clientStopped();
    }

    /**
     * A callback to inform the WebView of a brand new access token, in case it is
     * waiting for one.
     * @param newAccessToken The new access token to send to the WebView.
     */
    public void accessTokenRefreshed(String newAccessToken) {
        webView.loadUrl("javascript:MPI_INSTANCE.accessTokenRefreshed(\""+newAccessToken+"\")");
    }

    /**
     * A callback to return the result of the native DateTimePicker.
     */
    @Override
    public void onDateInputCompleted(Date d, boolean dateOnly) {
        String dateTimeAsString;
        // A date-only pick is formatted in the device's default time zone as yyyy-MM-dd. A date
        // with time is converted to UTC and marked with a trailing Z, so the page receives an
        // absolute instant.
        if (dateOnly) {
            // When only a date is picked, the local date is returned
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            dateTimeAsString = sdf.format(d);
        } else {
            // When date and time is picked, we simply return UTC
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            dateTimeAsString = sdf.format(d);
        }
        webView.loadUrl("javascript:MPI_INSTANCE.enterDateTimeComplete(\""+dateTimeAsString+"\")");
    }

    /**
     * Logs a message in the console with timing information
     * @param message The message string to log
     */
    private void log(String message) {
        // For example, with a load at time T and log calls at T+1200 and T+1500, the second call
        // prints Elapsed=1500 and Delta=300.
        long curTime = System.currentTimeMillis();
        long elapsed = curTime - loadStartTime;
        long delta = curTime - prevStartTime;
        prevStartTime = curTime;
        VLog.e(TAG,"Elapsed="+elapsed+" ms  Delta="+delta+" ms: "+message);
    }

    private void discardFile(final String fileToken) {
        if (fileToken != null) {
            // The first 12 characters, the length of FILENAME_TOKEN, are removed, so the argument
            // is expected to be a token and not a bare path.
            String fileName = fileToken.substring(FILENAME_TOKEN.length());
            File f = new File(fileName);
            // A file is deleted only if it exists and lies in a captured-file folder. Any other
            // path is left alone.
            if (f.exists() && isCapturedFile(f)) {
                f.delete();
            }
        }
    }

    // Captured files lie in the shared folder or an account's folder, not beside the app's settings
    private boolean isCapturedFile(File f) {
        try {
            // The canonical path resolves ".." segments and symbolic links before the comparison,
            // so a path such as shared/../other is rejected.
            String path = f.getCanonicalPath();
            // The separator is appended so that a sibling folder such as "sharedX" does not match
            // the "shared" prefix. If the canonical path cannot be read, the IOException makes the
            // file count as not captured.
            return path.startsWith(new File(ctx.getFilesDir(), "shared").getCanonicalPath() + File.separator)
                    || path.startsWith(new File(ctx.getFilesDir(), "account").getCanonicalPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private void displayDialog(final String text) {
        // The dialog cannot be cancelled by touching outside it. Its only button just dismisses
        // it, and nothing is reported back to the page.
        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(ctx)
                        .setMessage(text)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        })
                        .show();
            }
        });
    }

    public void abortWithError(final boolean isTelvetixError, final String errorAsHtml) {
        // An isTelvetixError abort marks preferences as changed, so the next startWebView reloads
        // the page instead of restarting it.
        if (isTelvetixError) {
            // Setting the "changed" flag forces a reload of the MPI on the next start
            preferencesHaveBeenChanged = true;
        }
        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingInProgress.setVisibility(View.GONE);
                // The title and extras read clientName before stopWebView runs at the end of this
                // block, because stopWebView sets clientName to null.
                String titleString = String.format(ctx.getString(R.string.abort_title), clientName);
                Intent i = new Intent(ctx, AbortActivity.class);
                i.putExtra(AbortActivity.ABORTTEXT,errorAsHtml);
                i.putExtra(AbortActivity.CLIENTNAME,clientName);
                i.putExtra(AbortActivity.ISTELVETIXERROR,isTelvetixError);
                i.putExtra(AbortActivity.ABORTTITLE,titleString);
                ctx.startActivityForResult(i, REQUEST_ABORT);
                webView.loadUrl("javascript:MPI_INSTANCE.stop()");
                stopWebView();
            }
        });
    }

    /**
     * A callback to return the current location to the javascript.
     */
    private void getLocation() {
        TelvetixApplication app = (TelvetixApplication) ctx.getApplication();
        // The location comes from the application object. Its latitude and longitude are wrapped
        // in a small JSON object.
        Location location = app.getCurrentLocation();
        JsonObject locationObject = new JsonObject();
        locationObject.addProperty("latitude",location.getLatitude());
        locationObject.addProperty("longitude",location.getLongitude());
        String locationAsString = locationObject.toString();
        VLog.e(TAG,"RETURN CURRENT LOCATION "+locationAsString);
        // Every quote in the JSON is escaped so it fits in a double-quoted JavaScript string. For
        // example, {"latitude":1.5} becomes {\"latitude\":1.5}.
        final String jsCommand = "javascript:MPI_INSTANCE.getLocationComplete(\""
                + locationAsString.replaceAll(java.util.regex.Pattern.quote("\""),
                java.util.regex.Matcher.quoteReplacement("\\\"")) + "\")";
        // Bridge calls arrive off the UI thread, while WebView methods must be called on it, so
        // the load is posted there.
        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(jsCommand);
            }
        });
    }

    /**
     * A callback to inform the WebView that the current client has terminated.
     * @param errorMessage A message indicating the reason.
     */
    private void clientTerminated(final String errorMessage, final boolean terminatedNormally) {
        // Normal and error termination end the same way here: the indicator is hidden and the
        // client is stopped on the UI thread.
        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingInProgress.setVisibility(View.GONE);

                webView.loadUrl("javascript:MPI_INSTANCE.stop()");
                stopWebView();
            }
        });
    }


    /**
     * A callback for the client to take a photo and have it returned to WebView.
     */
    private void takePhoto(String jsCommand, final String callback) {
        // The helper is kept after first use so that the permission result and onActivityResult
        // can reach the same instance that started the capture.
        if (cameraHelper == null) {
            cameraHelper = new CameraHelper(ctx);
        }

        // Without a camera the user is told so and the page receives a null photo at once.
        // Otherwise the result arrives through onActivityResult or onRequestPermissionsResult.
        if (!TelvetixApplication.isCameraAvailable(ctx)) {
            GenericFragment.noCamera(ctx);
            this.onTakePhotoFailed();
        } else {
            cameraHelper.takePhoto();
        }
    }


    /**
     * A callback to pick a date, or a date and time, with the native picker.
     */
    private void enterDateTime(String jsCommand, final String callback, String isoDateTime, boolean dateOnly) {
        // The completion listener is attached only when the helper is created. The picked value
        // returns through onDateInputCompleted.
        if (dateTimeHelper == null) {
            dateTimeHelper = new DateTimeHelper(ctx);
            dateTimeHelper.completeListener = this;
        }
        Date dateToUse = null;
        // A given value is parsed as ISO-8601 by Joda-Time. A null value passes a null date, and
        // the picker then decides its own default.
        if (isoDateTime != null) {
            DateTime dtStart = new DateTime(isoDateTime);
            dateToUse = dtStart.toDate();
        }
        dateTimeHelper.getDateTime(dateToUse, dateOnly);
    }


    /**
     * A callback to mark up an image.
     */
    private void markUpImage(String jsCommand, final String callback, String imageName) {
        if (markupHelper == null) {
            markupHelper = new MarkupHelper(ctx);
        }
        // The source is set before the call, so a markup retried after a permission grant uses the
        // same image.
        markupHelper.source = imageName;
        String errorMessage = markupHelper.markUpImage();

        // A returned message means the markup could not start, and the page gets a null result
        // right away. Otherwise the result comes through the MarkupHelper cases of
        // onActivityResult.
        if (errorMessage != null) {
            VLog.e(TAG, errorMessage);
            this.onMarkupFailed();
        }
    }


    /**
     * Performs a callback to the javascript for scanBarCode.
     */
    private void scanBarCode(String jsCommand, final String callback) {
        if (barcodeHelper == null) {
            barcodeHelper = new BarCodeHelper(ctx);
        }
        // The scan result is delivered through the BarCodeHelper.REQUEST_SCAN case of
        // onActivityResult, or fails from onRequestPermissionsResult.
        if (!TelvetixApplication.isCameraAvailable(ctx)) {
            GenericFragment.noCamera(ctx);
            onBarCodeScanFailed();
        } else {
            barcodeHelper.scanBarCode();
        }
    }

    /**
     * Performs a callback to the javascript for recordVideo.
     */
    private void recordVideo(String jsCommand, final String callback, int durationInSeconds, int maxFileSizeKB,
                             String fileName) {
        if (videoHelper == null) {
            videoHelper = new VideoHelper(ctx);
        }

        if (!TelvetixApplication.isCameraAvailable(ctx)) {
            GenericFragment.noCamera(ctx);
            this.onRecordVideoFailed();
        } else {
            // A token prefix is removed when present, so the helper receives a plain path. Null or
            // untokenized names pass through unchanged.
            String cleanedUpFileName = fileName;
            if (cleanedUpFileName != null && cleanedUpFileName.startsWith(FILENAME_TOKEN)) {
                cleanedUpFileName = cleanedUpFileName.substring(FILENAME_TOKEN.length());
            }
            // Seconds become milliseconds and KB become bytes using a factor of 1000. For example,
            // 30 s and 500 KB become 30000 ms and 500000 bytes. Int arithmetic wraps for values
            // above 2147483.
            videoHelper.recordVideo(durationInSeconds * 1000, maxFileSizeKB * 1000, cleanedUpFileName);
        }
    }


    /**
     * Performs a callback to the javascript for playVideo.
     */
    private void playVideo(String jsCommand, final String callback, String localVideoFileName) {
        if (videoHelper == null) {
            videoHelper = new VideoHelper(ctx);
        }
        String cleanedUpFileName = localVideoFileName;
        if (cleanedUpFileName != null && cleanedUpFileName.startsWith(FILENAME_TOKEN)) {
            cleanedUpFileName = cleanedUpFileName.substring(FILENAME_TOKEN.length());
        }
        // Completion is reported through the VideoHelper.REQUEST_PLAY case of onActivityResult,
        // and only when the result is OK.
        videoHelper.playVideo(cleanedUpFileName);
    }


    /**
     * Performs a callback to the javascript for recordAudio.
     */
    private void recordAudio(String jsCommand, final String callback, int durationInSeconds, int maxFileSizeKB,
                             String fileName) {
        if (audioHelper == null) {
            // The helper shared by recording, playing and stopping is created on first use with
            // this helper as its stop listener, so completions reach onAudioRecordCompleted and
            // onAudioPlayCompleted.
            audioHelper = new AudioHelper(ctx);
            audioHelper.stopListener = this;
        }
        String cleanedUpFileName = fileName;
        if (cleanedUpFileName != null && cleanedUpFileName.startsWith(FILENAME_TOKEN)) {
            cleanedUpFileName = cleanedUpFileName.substring(FILENAME_TOKEN.length());
        }
        // Uses the same ms and byte conversion as recordVideo. For example, 10 s gives 10000 ms.
        audioHelper.recordAudio(durationInSeconds * 1000, maxFileSizeKB * 1000, cleanedUpFileName);
    }

    /**
     * Performs a callback to the javascript for playAudio.
     */
    private void playAudio(String jsCommand, final String callback, String fileName) {
        if (audioHelper == null) {
            audioHelper = new AudioHelper(ctx);
            audioHelper.stopListener = this;
        }
        String cleanedUpFileName = fileName;
        if (cleanedUpFileName != null && cleanedUpFileName.startsWith(FILENAME_TOKEN)) {
            cleanedUpFileName = cleanedUpFileName.substring(FILENAME_TOKEN.length());
        }
        audioHelper.playAudio(cleanedUpFileName);
    }

    /**
     * Performs a callback to the javascript to stop an audio play or recording in process
     */
    private void stopAudio(String jsCommand, final String callback) {
        // The helper is created if missing, so stopAudio always has an instance to call even
        // before any recording.
        if (audioHelper == null) {
            audioHelper = new AudioHelper(ctx);
            audioHelper.stopListener = this;
        }
        audioHelper.stopAudio();
    }

    /**
     * Initiates an upload to a Telvetix server, using the uploadRequestObject.
     * Every file of the request is enqueued for upload, and the response object
     * is queued for sending to the response topic.
     */
    private void startUpload(final JsonObject uploadRequestObject) {
        TelvetixApplication app = (TelvetixApplication) ctx.getApplication();
        // Each field falls back to a default when absent: no response topic, no termination, no
        // response object and no file requests.
        String responseTopic = TelvetixApplication.getString(uploadRequestObject, "responseTopic", null);
        boolean terminate = TelvetixApplication.getBoolean(uploadRequestObject, "terminate", false);
        JsonObject responseObject = TelvetixApplication.getJsonObject(uploadRequestObject, "responseObject", null);
        JsonArray requestArray = TelvetixApplication.getJsonArray(uploadRequestObject, "request", null);

        // Replace each documentToken by a generated documentName and enqueue the file upload
        if (requestArray != null && requestArray.size() > 0) {
            for (int i=0; i<requestArray.size(); i++) {
                JsonElement requestArrayElement = requestArray.get(i);
                if (requestArrayElement.isJsonObject()) {
                    JsonObject request = (JsonObject) requestArrayElement;
                    String widgetName = TelvetixApplication.getString(request, "widgetName", null);
                    String documentToken = TelvetixApplication.getString(request, "documentToken", null);
                    if (widgetName != null && documentToken != null) {
                        // The extension is the text after the last dot. For example, a token
                        // ending in "clip.m4a" gives "m4a", which maps to the audio subfolder and
                        // type.
                        String fileExtension = documentToken.substring(documentToken.lastIndexOf(".") + 1);
                        String mimeType = null;
                        String subFolder = null;

                        // Only jpg, mp4 and m4a are mapped. Any other extension leaves subFolder
                        // and mimeType null.
                        switch (fileExtension) {
                            case "jpg":
                                subFolder = "image";
                                mimeType = "image/jpeg";
                                break;
                            case "mp4":
                                subFolder = "video";
                                mimeType = "video/mp4";
                                break;
                            case "m4a":
                                subFolder = "audio";
                                mimeType = "audio/m4a";
                                break;
                        }

                        // Turn the documentToken into a documentName
                        String documentName = "rcs/" + subFolder + "/" + UUID.randomUUID().toString() + "." + fileExtension;
                        // The local path is the token with its 12-character prefix removed.
                        String filePath = documentToken.substring(FILENAME_TOKEN.length());
                        // The name is written into the request object itself. The same object
                        // travels with the queued response and is sent back by onUploadComplete,
                        // so the page learns the generated names.
                        request.addProperty("documentName", documentName);
                        VLog.e(TAG, "Enqueue upload of " + filePath + " to document " + documentName);
                        app.enqueueDocumentUpload(documentName, filePath, mimeType, null, null);
                    }
                }
            }
        }
        // A response is queued only when a topic was given. Caller-supplied username, deviceId and
        // deviceName are kept, while the fields of arsInfo are always overwritten.
        if (responseTopic != null) {
            // Queue the response object for sending to the response topic
            if (responseObject == null) {
                responseObject = new JsonObject();
            }
            if (!responseObject.has("username")) {
                responseObject.addProperty("username", app.getUsername());
            }
            if (!responseObject.has("deviceId")) {
                responseObject.addProperty("deviceId", TelvetixApplication.deviceId);
            }
            if (!responseObject.has("deviceName")) {
                responseObject.addProperty("deviceName", TelvetixApplication.deviceName);
            }
            JsonObject arsInfo;
            if (!responseObject.has("arsInfo")) {
                arsInfo = new JsonObject();
                responseObject.add("arsInfo",arsInfo);
            } else {
                arsInfo = responseObject.getAsJsonObject("arsInfo");
            }
            arsInfo.addProperty("username", app.getUsername());
            arsInfo.addProperty("deviceId", TelvetixApplication.deviceId);
            arsInfo.addProperty("deviceName", TelvetixApplication.deviceName);
            arsInfo.addProperty("clientName", clientName);

            final UpdateResponseObject requestObject = new UpdateResponseObject();
            requestObject.uploadRequestObject = uploadRequestObject;
            requestObject.responsePayload = responseObject;
            requestObject.responseTopic = responseTopic;

            app.uploadItemsQueue.add(requestObject);
        }

        // With terminate set, the pending runnable item takes over the request and response and is
        // queued for upload. The client is then stopped instead of waiting for completion.
        if (terminate) {
            // The pending runnable item now lives with the upload requests
            RunnableItem ri = app.pendingRunnableItem;
            ri.wvh = this;
            ri.uploadAndTerminate = true;
            // Overwrite request & response with the new one
            ri.uploadRequestObject = uploadRequestObject;
            ri.responsePayload = responseObject;
            ri.responseTopic = responseTopic;
            ri.responseTimestamp = System.currentTimeMillis();
            // Cleared so the same pending item cannot be taken up by a later call.
            app.pendingRunnableItem = null;

            // A library item is copied, a notification item is removed from the notifications
            if (ri.itemType == UploadItem.LIBRARYITEM) {
                ri = ((LibraryItem) ri).clone();
            }
            app.uploadItemsQueue.add(ri);

            if (ri.itemType == UploadItem.NOTIFICATION) {
                app.deleteNotificationByIndex(app.notifications.indexOf(ri), false);
            }
            // The item is also recorded as pending, and the upload list is saved so that the
            // queued work is persisted.
            app.pendingRunnableItems.add(ri);
            app.saveUploadItems();

            app.updatePendingBadge();
            if (app.pendingAdapter != null) {
                // The adapter refresh is posted to the main looper because this code can run on
                // the bridge thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        TelvetixApplication.INSTANCE.pendingAdapter.notifyDataSetChanged();
                    }
                });
            }

            // Stopping the client and starting the queue both run on the UI thread, in that order.
            ctx.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Stop the client and process the upload queue
                    stopWebView();
                    TelvetixApplication.INSTANCE.processUploadQueue();
                }
            });
        } else {
            // Keep the callback object so that uploadComplete can be called once the upload is done
            UploadWithCallback ct = new UploadWithCallback();
            ct.wvh = this;
            // Overwrite request & response with the new one
            ct.uploadRequestObject = uploadRequestObject;
            ct.responsePayload = responseObject;
            ct.responseTopic = responseTopic;
            app.uploadItemsQueue.add(ct);
            app.processUploadQueue();
        }
    }

    /**
     * Returns from an upload request.  This is only called for "startUpload" calls, not those from RunnableItem.
     */
    public void onUploadComplete(final UploadWithCallback callback) {
        // The request object, with its added documentName fields, is serialized and its quotes
        // escaped so it fits in a double-quoted JavaScript string.
        final String requestObject = callback.uploadRequestObject.toString().replaceAll(
                                                            java.util.regex.Pattern.quote("\""),
                                                            java.util.regex.Matcher.quoteReplacement("\\\""));
        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:MPI_INSTANCE.uploadComplete(\""+requestObject+"\")");
            }
        });
    }

    /**
     * Performs a callback to the javascript.
     */
    private void showDocument(String jsCommand, final String callback, String documentType, String documentName) {
        if (documentHelper == null) {
            documentHelper = new DocumentHelper(ctx);
        }
        // Completion is reported through the REQUEST_SHOW_DOCUMENT case of onActivityResult. The
        // page hears of it only when that result is RESULT_CANCELED.
        documentHelper.showDocument(documentType, documentName);
    }

    /**
     * Shows an image as a "webimage" document.
     */
    private void showImage(String jsCommand, String documentName) {
       if (documentHelper == null) {
           documentHelper = new DocumentHelper(ctx);
       }
       // Completion is reported through the REQUEST_SHOW_WEBIMAGE case of onActivityResult, again
       // only on RESULT_CANCELED.
       documentHelper.showDocument("webimage",documentName);
    }

    /**
     * Callback to show a map, centered on latLng, with optional additional markers.
     */
    private void showMap(String jsCommand, final String callback, JsonObject latLng, String mapType, double zoom,
                        JsonArray additionalMarkers) {
        if (mapHelper == null) {
            mapHelper = new MapHelper(ctx);
        }

        GenericLatLng location = MapHelper.getLatLngFromJson(latLng);
        // Three parallel lists hold one entry per marker at the same index. For example, two
        // markers give three lists of size 2.
        ArrayList<GenericLatLng> otherLatLngs = new ArrayList<>();
        ArrayList<String> otherLabels = new ArrayList<>();
        ArrayList<String> otherColors = new ArrayList<>();

        if (additionalMarkers != null && additionalMarkers.size() > 0) {
            for (int i=0; i< additionalMarkers.size(); i++) {
                // Each marker must be a JSON object, because Gson's getAsJsonObject throws
                // IllegalStateException for any other element. A missing label or color becomes an
                // empty string.
                JsonObject markerObject = additionalMarkers.get(i).getAsJsonObject();
                GenericLatLng additionalMarker = MapHelper.getLatLngFromJson(markerObject);
                otherLatLngs.add(additionalMarker);
                String label = TelvetixApplication.getString(markerObject,"label","");
                otherLabels.add(label);
                String color = TelvetixApplication.getString(markerObject,"color","");
                otherColors.add(color);
            }
        }

        // The clicked location comes back through the MapHelper.REQUEST_EDIT_MAP case of
        // onActivityResult.
        mapHelper.showMap(location, null, otherLatLngs, otherLabels, otherColors, mapType, zoom, true);
    }



    /**
     * A callback to return the result of the AudioRecord, should the setup fail.
     */
    public void onAudioRecordFailed() {
        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A failed recording is reported to the page as a null token with a duration of 0.
                webView.loadUrl("javascript:MPI_INSTANCE.recordAudioComplete(null,0)");
            }
        });
    }


    /**
     * A callback to return the result of the AudioRecord.
     */
    @Override
    public void onAudioRecordCompleted() {
        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The helper's file name and duration are read when the posted task runs, so they
                // reflect the recording that just ended. For example, a file named N is returned
                // as "**filename**N".
                String audioFileName = audioHelper.audioFileName;
                double audioDuration = audioHelper.durationInSeconds;
                String audioFileToken = FILENAME_TOKEN+audioFileName;
                webView.loadUrl("javascript:MPI_INSTANCE.recordAudioComplete(\""+audioFileToken+"\","+audioDuration+")");
            }
        });
    }


    /**
     * A callback to return the result of the AudioPlay.
     */
    @Override
    public void onAudioPlayCompleted() {
        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:MPI_INSTANCE.playAudioComplete()");
            }
        });
    }


    /**
     * A callback to return the result of the bar code scan, should the operation fail.
     */
    public void onBarCodeScanFailed() {
        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:MPI_INSTANCE.scanBarCodeComplete(null)");
            }
        });
    }


    /**
     * A callback to return the result of the OS TakePhoto, should the operation fail.
     */
    public void onTakePhotoFailed() {
        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:MPI_INSTANCE.takePhotoComplete(null)");
            }
        });
    }


    /**
     * A callback to return the result of the image markup, should the operation fail.
     */
    public void onMarkupFailed() {
        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:MPI_INSTANCE.markUpImageComplete(null)");
            }
        });
    }


    /**
     * A callback to return the result of the video recording, should the operation fail.
     */
    public void onRecordVideoFailed() {
        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:MPI_INSTANCE.recordVideoComplete(null,0)");
            }
        });
    }

    public void onUploadCompleteAndTerminate(RunnableItem runnableItem) {

    }

    /**
     * Inner class exposed to the MPI JavaScript as the "ANDROID" object.
     */
    public class WebAppInterface {
        WebViewHelper wvh;

        WebAppInterface(WebViewHelper wvh) {
            this.wvh = wvh;
        }


        /**
         * Called by the MPI when it is ready for commands.  Returns the pending client, if any.
         */
        @JavascriptInterface
        public String getArsPageSetAsStringWithVersion(int mpiVersionInput) {
            // The reported version is stored globally before the client is returned, so the
            // indicator timers see it.
            mpiVersion = mpiVersionInput;
            // The first call after a load marks the page ready for commands, whether or not a
            // client is pending. Later calls only log.
            if (wvh.clientObject != null) {
                if (wvh.readyForCommands) {
                    wvh.log("getArsPageSetAsString: Load Client "+wvh.clientName);
                } else {
                    wvh.log("getArsPageSetAsString: MPI READY FOR COMMANDS - Load Client "+wvh.clientName);
                    wvh.readyForCommands = true;
                }
            } else {
                if (wvh.readyForCommands) {
                    wvh.log("getArsPageSetAsString: SHOULD NOT HAPPEN - NO CLIENT PENDING");
                } else {
                    wvh.log("getArsPageSetAsString: MPI READY FOR COMMANDS - No Client pending");
                    wvh.readyForCommands = true;
                }
            }
            // Returns the pending client, or null when none is pending.
            return wvh.clientObject;
        }

        @JavascriptInterface
        public String getArsPageSetAsString() {
            // This entry hides the indicator at once and reports version 0, which also keeps the
            // delayed timers from showing it again.
            wvh.ctx.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadingInProgress.setVisibility(View.GONE);
                }
            });
            return getArsPageSetAsStringWithVersion(0);
        }

        @JavascriptInterface
        public String getAccessToken() {
            TelvetixApplication app = TelvetixApplication.INSTANCE;
            return app.getAccessToken();
        }

        @JavascriptInterface
        public String getUsername() {
            TelvetixApplication app = TelvetixApplication.INSTANCE;
            return app.getUsername();
        }


        @JavascriptInterface
        public String getNamespace() {
            // Falls back to "Unknown" when no account is set.
            if (TelvetixApplication.INSTANCE.currentAccount != null) {
                return TelvetixApplication.INSTANCE.currentAccount.currentNamespace;
            } else {
                return "Unknown";
            }
        }


        /**
         * This method aborts the client execution.
         * @param errorAsHtml The error message in HTML format so that it can be displayed directly.
         */
        @JavascriptInterface
        public void abortWithError(boolean isTelvetixError, String errorAsHtml) {
            wvh.abortWithError(isTelvetixError, errorAsHtml);
        }


        /**
         * This method is called by the MPI when the client has terminated normally.
         */
        @JavascriptInterface
        public void clientTerminatedNormally(boolean endExecution) {
            wvh.clientTerminated(null,endExecution);
        }

        /**
         * This method is called by the MPI when the webview asks for the current location.
         */
        @JavascriptInterface
        public void getLocation() {
            wvh.getLocation();
        }


        /**
         * This method is called by the MPI when the client has terminated with an error.
         */
        @JavascriptInterface
        public void clientTerminatedWithError(String termInfo) {
            wvh.clientTerminated(termInfo,false);
        }


        /**
         * Performs a callback to the javascript for takePhoto.
         */
        @JavascriptInterface
        public void takePhoto(String jsCommand, final String callback) {
            wvh.takePhoto(jsCommand,callback);
        }

        /**
         * Performs a callback to the javascript for markupImage.
         */
        @JavascriptInterface
        public void markUpImage(String jsCommand, final String callback, String imageName) {
            wvh.markUpImage(jsCommand,callback, imageName);
        }

        /**
         * Performs a callback to the javascript for scanBarCode.
         */
        @JavascriptInterface
        public void scanBarCode(String jsCommand, final String callback) {
            wvh.scanBarCode(jsCommand,callback);
        }

        /**
         * Performs a callback to the javascript for recordVideo.
         */
        @JavascriptInterface
        public void recordVideo(String jsCommand, final String callback, final int durationInSeconds,
                                final int maxFileSizeKB, String fileName) {
            wvh.recordVideo(jsCommand,callback,durationInSeconds, maxFileSizeKB, fileName);
        }

        /**
         * Performs a callback to the javascript for playVideo.
         */
        @JavascriptInterface
        public void playVideo(String jsCommand, final String callback, String fileName) {
            wvh.playVideo(jsCommand,callback, fileName);
        }

        /**
         * Performs a callback to the javascript for recordAudio.
         */
        @JavascriptInterface
        public void recordAudio(String jsCommand, final String callback, final int durationInSeconds,
                                final int maxFileSizeKB, String fileName) {
            wvh.recordAudio(jsCommand,callback,durationInSeconds, maxFileSizeKB, fileName);
        }

        /**
         * Performs a callback to the javascript for playAudio.
         */
        @JavascriptInterface
        public void playAudio(String jsCommand, final String callback, String fileName) {
            wvh.playAudio(jsCommand,callback, fileName);
        }

        /**
         * Performs a callback to the javascript to stop
         */
        @JavascriptInterface
        public void stopAudio(String jsCommand, final String callback) {
            wvh.stopAudio(jsCommand,callback);
        }

        /**
         * A callback to pick a date, or a date and time, with the native picker.
         */
        @JavascriptInterface
        public void enterDateTime(String jsCommand, final String callback, String isoDateTime, boolean dateOnly) {
            wvh.enterDateTime(jsCommand,callback,isoDateTime,dateOnly);
        }

        /**
         * Performs a callback to the javascript for showMap.
         */
        @JavascriptInterface
        public void showMap(String jsCommand, final String callback, String location, String mapType,
                            double zoom, String additionalMarkers) {
            JsonObject loc = null;
            JsonArray markers = null;

            // A location that is not a JSON object, or not valid JSON, is logged and passed on as
            // null. Markers are handled the same way, requiring a JSON array.
            if (location != null) {
                // Parse the location
                JsonParser jp = new JsonParser();
                try {
                    JsonElement je = jp.parse(location);
                    if (je.isJsonObject()) {
                        loc = (JsonObject) je;

                    }
                    else {
                        VLog.e(TAG, "location is not a valid JSON Object");
                    }
                } catch (JsonSyntaxException ex) {
                    VLog.e(TAG, "location is not valid JSON: " + ex.getMessage());
                }
            }

            if (additionalMarkers != null) {
                // Parse the markers
                JsonParser jp = new JsonParser();
                try {
                    JsonElement je = jp.parse(additionalMarkers);
                    if (je.isJsonArray()) {
                        markers = (JsonArray) je;
                    }
                    else {
                        VLog.e(TAG, "markers is not a valid JSON Array");
                    }
                } catch (JsonSyntaxException ex) {
                    VLog.e(TAG, "markers is not valid JSON: " + ex.getMessage());
                }
            }


            wvh.showMap(jsCommand,callback, loc, mapType, zoom, markers);
        }

        /**
         * Performs a callback to the javascript for showDocument.
         */
        @JavascriptInterface
        public void showDocument(String jsCommand, final String callback, String documentType, String documentName) {
            wvh.showDocument(jsCommand,callback,documentType,documentName);
        }

        /**
         * Performs a callback to the javascript for showImage.
         */
        @JavascriptInterface
        public void showImage(String jsCommand, String documentName) {
            wvh.showImage(jsCommand,documentName);
        }

        /**
         * Performs a callback to the javascript for startUpload.
         */
        @JavascriptInterface
        public void startUpload(String uploadRequestObject) {
            JsonObject uro = null;

            // An input that is null, not an object or not valid JSON reaches startUpload as null.
            if (uploadRequestObject != null) {
                // Parse the upload request
                JsonParser jp = new JsonParser();
                try {
                    JsonElement je = jp.parse(uploadRequestObject);
                    if (je.isJsonObject()) {
                        uro = (JsonObject) je;

                    }
                    else {
                        VLog.e(TAG, "uploadRequestObject is not a valid JSON Object");
                    }
                } catch (JsonSyntaxException ex) {
                    VLog.e(TAG, "uploadRequestObject is not valid JSON: " + ex.getMessage());
                }
            }
            wvh.startUpload(uro);
        }

        /**
         * Performs a log operation with a common start time.
         */
        @JavascriptInterface
        public void log(String msg) {
            wvh.log(msg);
        }


        /**
         * When the MPI no longer requires an attachment it can discard it.
         */
        @JavascriptInterface
        public void discardFile(String filename) {wvh.discardFile(filename);}

        /**
         * The WebView can display an arbitrary dialog.  It has one button which
         * says "OK".
         */
        @JavascriptInterface
        public void displayDialog(String text) {wvh.displayDialog(text);}


        /**
         * Called by the MPI when the client is ready to run.
         */
        @JavascriptInterface
        public void readyToRun() {
            wvh.readyToRun();
        }
    }

    /**
     * Inner class to implement the onConsole method so that javascript messages can be forwarded.
     */
    public class myWebChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage cm) {
            // Returning true marks each console message as handled after it is written to the log.
            VLog.d("CONSOLE", String.format("%s @%s:%d", cm.message(), cm.sourceId(), cm.lineNumber()));
            return true;
        }
    }

    /**
     * Inner class to manage interception of external links.
     */
    public class myWebClient extends WebViewClient {

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            VLog.e(TAG,"onReceivedError: " + error.toString());
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse error) {
            super.onReceivedHttpError(view, request, error);
            VLog.e(TAG,"onReceivedHttpError: " + error.toString());
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            log("onPageStarted: "+url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            log("onPageFinished: " + url);
        }

        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            super.onScaleChanged(view, oldScale, newScale);
            log("onScaleChanged: old="+oldScale+" new="+newScale);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // For example, a URL "…**link**XYZ" opens "XYZ" as an "html" document. Returning true
            // cancels the WebView's own navigation.
            if (url.contains(EXTERNAL_LINK_TOKEN)) {
                int startOfLink = url.indexOf(EXTERNAL_LINK_TOKEN);
                String link = url.substring(startOfLink+EXTERNAL_LINK_TOKEN.length(),url.length());
                log("INTERCEPT: " + link);
                showDocument("","","html",link);
                return true;
            } else {
                // Returning false lets the WebView load every other URL itself.
                return false;
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            if (url.contains(FILENAME_TOKEN)) {
                int startOfLink = url.indexOf(FILENAME_TOKEN);
                // Everything after the token is taken as a path on the device.
                String fileName = url.substring(startOfLink+FILENAME_TOKEN.length(),url.length());
                log("Intercept request for file: " + fileName);
                try {
                    // Only the app's own captured files (photos, recordings) are served
                    if (!isCapturedFile(new File(fileName))) {
                        // Paths outside the captured folders return null, and the WebView then
                        // handles the request as usual.
                        return null;
                    }
                    FileInputStream fis = new FileInputStream(fileName);
                    // The content type is guessed from the file name, and the encoding is left
                    // null. A missing file throws FileNotFoundException, which ends in the null
                    // return below.
                    return new WebResourceResponse(URLConnection.guessContentTypeFromName(fileName),null,fis);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }


    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == CameraHelper.REQUEST_PERMISSIONS) {

            // An empty result, or one that does not match the permission list in length, counts as
            // a failure. This covers an interrupted request.
            if(grantResults.length == 0 || !(grantResults.length == permissions.length)) {
                this.onTakePhotoFailed();
                return;
            }

            // Only the first result is checked. On a grant the same helper instance retries its
            // operation, which is why the helpers are kept in fields.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                VLog.e(TAG, "User granted permission to use camera");
                TelvetixApplication.INSTANCE.hasCameraPermission = true;
                cameraHelper.takePhoto();
            } else {
                VLog.e(TAG, "User denied permission to use camera");
                TelvetixApplication.INSTANCE.hasCameraPermission = false;
                this.onTakePhotoFailed();
            }
        } else if (requestCode == BarCodeHelper.REQUEST_PERMISSIONS) {

            if(grantResults.length == 0 || !(grantResults.length == permissions.length)) {
                this.onBarCodeScanFailed();
                return;
            }

            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                VLog.e(TAG, "User granted permission to use camera");
                TelvetixApplication.INSTANCE.hasCameraPermission = true;
                barcodeHelper.scanBarCode();
            } else {
                VLog.e(TAG, "User denied permission to use camera");
                TelvetixApplication.INSTANCE.hasCameraPermission = false;
                this.onBarCodeScanFailed();
            }
        } else if (requestCode == MarkupHelper.REQUEST_PERMISSIONS) {

            if(grantResults.length == 0 || !(grantResults.length == permissions.length)) {
                this.onMarkupFailed();
                return;
            }

            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                VLog.e(TAG, "User granted permission to use camera");
                TelvetixApplication.INSTANCE.hasCameraPermission = true;
                String errorMessage = markupHelper.markUpImage();
                if (errorMessage != null) {
                    this.onMarkupFailed();
                }
            } else {
                VLog.e(TAG, "User denied permission to use camera");
                TelvetixApplication.INSTANCE.hasCameraPermission = false;
                this.onMarkupFailed();
            }
        } else if (requestCode == AudioHelper.REQUEST_PERMISSIONS) {
            if(grantResults.length == 0 || !(grantResults.length == permissions.length)) {
                this.onAudioRecordFailed();
                return;
            }

            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                VLog.e(TAG, "User granted permission to use microphone");
                TelvetixApplication.INSTANCE.hasAudioPermission = true;
                // The retry reuses the limits and file name that the helper saved when the first
                // attempt asked for permission.
                audioHelper.recordAudio(audioHelper.saveMaxDurationMS, audioHelper.saveMaxFileSizeBytes,
                        audioHelper.saveAudioFileName);
            } else {
                VLog.e(TAG, "User denied permission to use audio");
                TelvetixApplication.INSTANCE.hasAudioPermission = false;
                this.onAudioRecordFailed();
            }
        } else if (requestCode == VideoHelper.REQUEST_PERMISSIONS) {
            if(grantResults.length == 0 || !(grantResults.length == permissions.length)) {
                this.onRecordVideoFailed();
                return;
            }

            // Index 0 is read as the microphone result and index 1 as the camera result. The
            // request must list the permissions in that order, and both must be granted before
            // recording starts.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                VLog.e(TAG, "User granted permission to use microphone");
                TelvetixApplication.INSTANCE.hasAudioPermission = true;
            } else {
                VLog.e(TAG, "User denied permission to use microphone");
                TelvetixApplication.INSTANCE.hasAudioPermission = false;
            }
            if (grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                VLog.e(TAG, "User granted permission to use camera");
                TelvetixApplication.INSTANCE.hasCameraPermission = true;
            } else {
                VLog.e(TAG, "User denied permission to use camera");
                TelvetixApplication.INSTANCE.hasCameraPermission = false;
            }

            if (TelvetixApplication.INSTANCE.hasCameraPermission && TelvetixApplication.INSTANCE.hasAudioPermission) {
                videoHelper.recordVideo(videoHelper.saveMaxDurationMS,
                        videoHelper.saveMaxFileSizeBytes,
                        videoHelper.saveVideoFileName);
            } else {
                this.onRecordVideoFailed();
            }
        }
    }

    /**
     *  When the user has returned from an Activity, such as when they have finished using the
     *  camera, we get the result here.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case BarCodeHelper.REQUEST_SCAN:
                // Bar code results are handled by TelvetixMode.onActivityResult, which receives
                // this helper.
                TelvetixMode.onActivityResult(this, requestCode, resultCode, data);
                break;
            case DocumentHelper.REQUEST_SHOW_DOCUMENT: {
                // Only a cancelled result is reported to the page. Any other result code sends
                // nothing.
                if (resultCode == Activity.RESULT_CANCELED) {
                    webView.loadUrl("javascript:MPI_INSTANCE.showDocumentComplete()");
                }
                break;
            }
            case DocumentHelper.REQUEST_SHOW_WEBIMAGE: {
                if (resultCode == Activity.RESULT_CANCELED) {
                    webView.loadUrl("javascript:MPI_INSTANCE.showImageComplete()");
                }
                break;
            }
            case DocumentHelper.REQUEST_SHOW_VIMAGE:
            case DocumentHelper.REQUEST_SHOW_VAUDIO:
            case DocumentHelper.REQUEST_SHOW_VVIDEO:
                if (resultCode == Activity.RESULT_CANCELED) {
                    webView.loadUrl("javascript:MPI_INSTANCE.showDocumentComplete()");
                } else if (resultCode == 100) {
                    // Access token invalid, login again and try to continue
                    VLog.e(TAG,"Access token invalid, login again and try to continue");
                    Intent i = new Intent(ctx, SplashActivity.class);
                    Bundle b = new Bundle();
                    b.putBoolean("returnToCaller", true);
                    i.putExtras(b);
                    ctx.startActivityForResult(i, 7006);
                }
                break;
            // Any result from the login request code reports the document as complete.
            case 7006:
                // We have completed a login, finish the job.
                VLog.e(TAG,"Login completed");
                webView.loadUrl("javascript:MPI_INSTANCE.showDocumentComplete()");
                break;
            case MapHelper.REQUEST_EDIT_MAP: {
                // Return the location clicked on the map, if any
                String locationAsString = null;
                // Without an OK result or a clicked location, locationAsString stays null and the
                // page receives the text "null" in quotes.
                if (resultCode == Activity.RESULT_OK) {
                    GenericLatLng clickedLocation = data.getParcelableExtra("clickedLocation");
                    if (clickedLocation != null) {
                        JsonObject locationObject = new JsonObject();
                        locationObject.addProperty("longitude", clickedLocation.longitude);
                        locationObject.addProperty("latitude", clickedLocation.latitude);
                        locationAsString = locationObject.toString().replaceAll(Pattern.quote("\""),
                                Matcher.quoteReplacement("\\\""));
                    }
                }
                webView.loadUrl("javascript:MPI_INSTANCE.showMapComplete(\""+locationAsString+"\")");
                break;
            }
            case REQUEST_ABORT:
                break;
            case CameraHelper.REQUEST_IMAGE_CAPTURE: {
                // An OK result lets the camera helper read its file before the token is built. If
                // no file name was set, the page receives "null" in quotes.
                if (resultCode == Activity.RESULT_OK) {
                    cameraHelper.onActivityResult(requestCode, resultCode, data);
                    String fileToken = null;
                    if (cameraHelper.imageFileName != null) {
                        fileToken = FILENAME_TOKEN + cameraHelper.imageFileName;
                    }
                    webView.loadUrl("javascript:MPI_INSTANCE.takePhotoComplete(\""+fileToken+"\")");
                } else {
                    this.onTakePhotoFailed();
                }
                break;
            }
            case MarkupHelper.REQUEST_IMAGE_CAPTURE: {
                if (resultCode == Activity.RESULT_OK) {
                    // An OK result is passed to the markup helper, which then starts the markup
                    // step. Its result arrives later under a MARKUP_* request code.
                    markupHelper.onActivityResult(requestCode, resultCode, data);
                } else {
                    this.onMarkupFailed();
                }
                break;
            }
            case MarkupHelper.MARKUP_IMAGE:
            case MarkupHelper.MARKUP_VIMAGE:
            case MarkupHelper.MARKUP_CAMERAIMAGE: {
                // All three markup request codes share this handling. A file name means success,
                // and otherwise the page gets null and any helper error is shown in a dialog.
                markupHelper.onActivityResult(requestCode, resultCode, data);

                if (markupHelper.imageFileName != null) {
                    String fileToken = FILENAME_TOKEN + markupHelper.imageFileName;
                    webView.loadUrl("javascript:MPI_INSTANCE.markUpImageComplete(\""+fileToken+"\")");
                } else {
                    webView.loadUrl("javascript:MPI_INSTANCE.markUpImageComplete(null)");
                    if (markupHelper.errorMessage != null) {
                        new AlertDialog.Builder(ctx)
                                .setMessage(markupHelper.errorMessage)
                                .setCancelable(false)
                                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                })
                                .show();
                    }
                }
            }
            break;
            case VideoHelper.REQUEST_RECORD: {
                if (resultCode == Activity.RESULT_OK) {
                    // The video file name and its length in seconds come from the result extras.
                    // The length defaults to 0 when absent.
                    String videoFileName = data.getStringExtra("videoFileName");
                    double videoLength = data.getDoubleExtra("videoLengthSeconds", 0);
                    String fileToken = FILENAME_TOKEN + videoFileName;
                    webView.loadUrl("javascript:MPI_INSTANCE.recordVideoComplete(\"" + fileToken + "\"," + videoLength + ")");
                } else {
                    this.onRecordVideoFailed();
                }
                break;
            }
            case VideoHelper.REQUEST_PLAY: {
                if (resultCode == Activity.RESULT_OK) {
                    String videoFileName = data.getStringExtra("videoFileName");
                    double videoLength = data.getDoubleExtra("videoLengthSeconds", 0);
                    // Completion is reported only on RESULT_OK. The file name and length read from
                    // the extras are not passed to the page.
                    webView.loadUrl("javascript:MPI_INSTANCE.playVideoComplete()");
                }
                break;
            }
        }
    }
}
