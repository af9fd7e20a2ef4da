/*
 * Lets the user draw on an image, then saves the result as a JPEG and returns its path to the
 * caller. The "sourcetype" intent extra picks where the image comes from. Web and server images
 * download on background tasks, and both hand off to onImageLoaded, which either finishes with an
 * "errormessage" extra or shows the bitmap in the DrawingView. Local files are decoded directly in
 * onCreate. onButtonClick passes every click to the DrawingView first; for the save button it
 * writes the view's current bitmap over the local source file or into a new file under the
 * account's images directory.
 */
package io.telvetix.rcs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import io.telvetix.rcs.misc.VLog;
import io.telvetix.rcs.views.DrawingView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DrawingActivity extends Activity {
	private static final String TAG = "DrawingActivity";
	protected Bitmap imageBitmap;
	protected String source;
    protected int    sourceType;

	public DrawingActivity() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_drawing);
        Intent i=getIntent();
        // With no extras, source stays null and sourceType stays 0, so no case below matches and
        // no image is loaded.
        if(i.getExtras() != null) {
            Bundle extras = i.getExtras();
            source = extras.getString("source");
            sourceType = extras.getInt("sourcetype");
        }
        // 1: web URL, 2: server document, 3: local file
        switch (sourceType) {
            case 1:
                (new LoadWebImageTask(source)).execute();
                break;
            case 2:
                (new LoadServerImageTask(source)).execute();
                break;
            case 3:
                // Unlike the two download cases, a local image is decoded here on the UI thread.
                imageBitmap = TelvetixApplication.loadBitmapFromFile(this, source);
                DrawingView drawingView = (DrawingView)findViewById(R.id.dv);
                drawingView.setImageBitmap(imageBitmap);
                break;
        }
	}

    /**
     * Fetches a document from the server's /docs/ path, sending the access token as a bearer
     * header. Failures are recorded in errorMessage rather than thrown, and a null errorMessage
     * tells onImageLoaded that the load succeeded.
     */
    private class LoadServerImageTask extends AsyncTask<String, Void, Bitmap> {
        int statusCode;
        String documentName;
        String errorMessage;

        public LoadServerImageTask(String docName) {
            documentName = docName;
        }

        @Override
        protected Bitmap doInBackground(String... args) {
            Bitmap bitmap = null;
            // A server value S and document name d give S/docs/d; the name is appended as given,
            // without encoding.
            String downloadUrl = TelvetixApplication.INSTANCE.getServer() + "/docs/" + documentName;
            statusCode = 0;
            errorMessage = null;

            try {
                String access_token = "Bearer " + TelvetixApplication.INSTANCE.getAccessToken();

                URL url = new URL(downloadUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.setDoOutput(false);
                connection.setUseCaches(false);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Authorization", access_token);


                statusCode = connection.getResponseCode();
                // Any status other than 200 counts as a failure, redirects included, and its
                // reason phrase becomes the error text.
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    InputStream in = connection.getInputStream();
                    // If the body cannot be decoded, decodeStream yields null while errorMessage
                    // stays null, so onImageLoaded takes its success path with a null bitmap.
                    bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                } else {
                    errorMessage = connection.getResponseMessage();
                }
                connection.disconnect();
            } catch (Exception e) {
                errorMessage = e.getMessage();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            onImageLoaded(result, statusCode, errorMessage);
        }
    }

    /**
     * Shared completion step for both download tasks, called from onPostExecute on the UI thread.
     * An error ends the activity with RESULT_OK, an "errormessage" extra and a null
     * "imagefilename", so callers must check the extras rather than the result code. Otherwise the
     * bitmap is kept in imageBitmap and shown.
     */
    protected void onImageLoaded(Bitmap result, int statusCode, String errorMessage) {
        if (errorMessage != null) {
            VLog.e(TAG, errorMessage);
            Intent returnIntent = new Intent();
            returnIntent.putExtra("errormessage", errorMessage);
            returnIntent.putExtra("imagefilename", (String) null);
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        } else {
            imageBitmap = result;
            DrawingView drawingView = (DrawingView) findViewById(R.id.dv);
            drawingView.setImageBitmap(imageBitmap);
        }
    }

    /**
     * Downloads an image from any web URL without an authorization header, following at most one
     * redirect by hand.
     */
    public class LoadWebImageTask extends AsyncTask<Void, Void, Bitmap> {
        private String url;
        int statusCode;
        String errorMessage;

        public LoadWebImageTask(String url) {
            this.url = url;
        }

        protected Bitmap doInBackground(Void... args) {
            Bitmap bitmap = null;
            try {
                HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
                int status = conn.getResponseCode();
                boolean redirect = (status != HttpURLConnection.HTTP_OK);
                if (redirect) {
                    // Follow the new location
                    if (status == HttpURLConnection.HTTP_MOVED_TEMP
                            || status == HttpURLConnection.HTTP_MOVED_PERM
                            || status == HttpURLConnection.HTTP_SEE_OTHER) {
                        // For 302, 301 or 303, the Location header is opened once; if that
                        // response redirects again, it is not followed.
                        String newUrl = conn.getHeaderField("Location");
                        VLog.e(TAG, "Redirect to " + newUrl);
                        conn.disconnect();
                        conn = (HttpURLConnection)new URL(newUrl).openConnection();
                        status = conn.getResponseCode();
                    }
                }
                // Other non-200 statuses also reach this point; for error statuses getInputStream
                // throws, so the catch records the exception text.
                InputStream in = conn.getInputStream();
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
                conn.disconnect();
                // A body that cannot be decoded is reported with its status, for example "Unknown
                // failure 200", so onImageLoaded finishes with an error.
                if (bitmap == null)
                    errorMessage = "Unknown failure " + status;
            } catch (Exception e) {
                errorMessage = e.toString();
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            onImageLoaded(result, statusCode, errorMessage);
        }
    }

	/**
	 * The DrawingView sees every click first, including save, before the saving below runs.
	 */
	public void onButtonClick(View v) {
		// use resource IDs to determine what was clicked
		DrawingView drawingView = (DrawingView) findViewById(R.id.dv);
		drawingView.onButtonClick(v);

		if (v.getId() == R.id.dvBtnSave) {
            File imageFile = null;
            // A local file image is already written to file, in this case just pass the filename
            if (sourceType == 3) {
                imageFile = new File(source);
            } else {
                // The prefix is JPEG_ plus the local time as yyyyMMdd_HHmmss plus an underscore.
                // createTempFile adds a unique part and ".jpg", so two saves in the same second
                // still get different names.
                String filenamePrefix = "JPEG_"
                        + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_";
                TelvetixApplication app = TelvetixApplication.INSTANCE;
                // Saved images are kept per account inside the app's private files directory,
                // under the node, namespace and username taken from currentAccount.
                File storageDir = new File(getFilesDir(),
                        "account/" + app.currentAccount.nodeId + "/" + app.currentAccount.currentNamespace + "/" + app.currentAccount.username + "/images");
                if (!storageDir.exists()) {
                    VLog.e(TAG, "Creating Image dir " + storageDir.getAbsolutePath());
                    // The result of mkdirs is not checked; if the directory is missing,
                    // createTempFile throws, imageFile stays null and nothing is saved.
                    storageDir.mkdirs();
                }
                try {
                    imageFile = File.createTempFile(filenamePrefix, ".jpg", storageDir);
                } catch (IOException e) {
                    VLog.e(TAG, "Could not create image file");
                }
            }
            if (imageFile != null) {
                try {
                    FileOutputStream out = new FileOutputStream(imageFile);
                    // JPEG quality is 90 on a scale of 0 to 100.
                    drawingView.getImageBitmap().compress(Bitmap.CompressFormat.JPEG, 90, out);
                    out.flush();
                    out.close();
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("imagefilename", imageFile.getAbsolutePath());
                    setResult(Activity.RESULT_OK, returnIntent);
                    // Only a successful write returns the path and closes the activity; after a
                    // failure it stays open and only a log entry is written.
                    finish();
                } catch (IOException e) {
                    VLog.e(TAG, "Could not write/compress image file");
                }
            }
		}
	}
}
