package io.telvetix.rcs.helper;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import io.telvetix.rcs.AudioPlaybackActivity;
import io.telvetix.rcs.DocumentViewerActivity;
import io.telvetix.rcs.ImageViewerActivity;
import io.telvetix.rcs.VideoPlaybackActivity;
import io.telvetix.rcs.misc.VLog;

/**
 * Handle showing a document in the viewer that fits its flavor.
 */
public class DocumentHelper {

    private final static String TAG = "DocumentHelper";

    private static final String OPERATION = "operation";
    private static final String URL = "url";
    private static final String FLAVOR = "flavor";
    private static final String DOCNAME = "docname";
    private static final String WEBURL = "weburl";

    /**
     * Request codes sit in the 7000s. The viewers of server documents (7002-7004) may return 100
     * when the access token is no longer accepted.
     */
    public static final int REQUEST_SHOW_DOCUMENT = 7001;
    public static final int REQUEST_SHOW_VIMAGE = 7002;
    public static final int REQUEST_SHOW_VAUDIO = 7003;
    public static final int REQUEST_SHOW_VVIDEO = 7004;
    public static final int REQUEST_SHOW_WEBIMAGE = 7005;

    private Activity ctx;
    private Fragment fragment;

    public DocumentHelper(Activity ctx) {
        this.ctx = ctx;
        this.fragment = null;
    }

    public DocumentHelper(Fragment fragment) {
        this.ctx = fragment.getActivity();
        this.fragment = fragment;
    }

    /**
     * vimage, vaudio and vvideo name a server document; webimage is a web URL. Every other flavor
     * (html, pdf, deeplink) goes to the document viewer with the URL as given. May be called from
     * the JavaBridge thread, so the viewer is started from the UI thread.
     */
    public void showDocument(final String flavor, final String urlOrDocName) {
        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startViewer(flavor, urlOrDocName);
            }
        });
    }

    private void startViewer(String flavor, String urlOrDocName) {
        Intent intent;
        int requestCode;
        Bundle b = new Bundle();
        if (flavor == null) {
            flavor = "html";
        }
        VLog.e(TAG, "showDocument flavor=" + flavor + " name=" + urlOrDocName);
        if (flavor.equals("vimage")) {
            intent = new Intent(ctx, ImageViewerActivity.class);
            b.putString(DOCNAME, urlOrDocName);
            requestCode = REQUEST_SHOW_VIMAGE;
        } else if (flavor.equals("vaudio")) {
            intent = new Intent(ctx, AudioPlaybackActivity.class);
            b.putString(DOCNAME, urlOrDocName);
            requestCode = REQUEST_SHOW_VAUDIO;
        } else if (flavor.equals("vvideo")) {
            intent = new Intent(ctx, VideoPlaybackActivity.class);
            b.putString(DOCNAME, urlOrDocName);
            requestCode = REQUEST_SHOW_VVIDEO;
        } else if (flavor.equals("webimage")) {
            intent = new Intent(ctx, ImageViewerActivity.class);
            b.putString(WEBURL, urlOrDocName);
            requestCode = REQUEST_SHOW_WEBIMAGE;
        } else {
            intent = new Intent(ctx, DocumentViewerActivity.class);
            b.putInt(OPERATION, REQUEST_SHOW_DOCUMENT);
            b.putString(URL, urlOrDocName);
            b.putString(FLAVOR, flavor);
            requestCode = REQUEST_SHOW_DOCUMENT;
        }
        intent.putExtras(b);
        if (fragment != null) {
            fragment.startActivityForResult(intent, requestCode);
        } else {
            ctx.startActivityForResult(intent, requestCode);
        }
    }
}
