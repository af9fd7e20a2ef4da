/*
 * Shows one image in a zoomable TouchImageView, choosing the source from intent extras. A
 * "docname" means a server document fetched with a bearer token, a "weburl" means a plain
 * download, and with no extras the application's selectedBitmap is shown. Downloads run in
 * DownloadImageTask, whose onPostExecute shows the bitmap or the error text. An "Unauthorized"
 * reason ends the activity with the force-login result. A bitmap that loads successfully is kept
 * in loadedDocBitmap and handed through onRetainCustomNonConfigurationInstance, so recreation
 * reuses it instead of downloading again.
 */
package io.telvetix.rcs;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import io.telvetix.rcs.misc.VLog;
import io.telvetix.rcs.views.TouchImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.Map;

public class ImageViewerActivity extends CommonAppCompatActivity {
    private static final String TAG = "ImageViewerActivity";
    private String docName;
    private String weburl;
    private Bitmap loadedDocBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);

        // A bitmap kept across recreation is shown instead of downloading again.
        loadedDocBitmap = (Bitmap) getLastCustomNonConfigurationInstance();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TouchImageView tiv = (TouchImageView) findViewById(R.id.tiv);
        TelvetixApplication app = (TelvetixApplication)getApplication();
        Intent i=getIntent();
        if(i.getExtras() != null) {
            Bundle extras = i.getExtras();
            docName = extras.getString("docname");
            weburl = extras.getString("weburl");

            // Order of preference: a retained bitmap, then docname, then weburl. If extras exist
            // but none of these apply, nothing is shown.
            if(loadedDocBitmap != null){
                tiv.setImageBitmap(loadedDocBitmap);
            }else if(docName != null){
                Map<String,String> headers = new Hashtable<String,String>();
                // Same document path as other server downloads: the server address, then "/docs/",
                // then the document name.
                String downloadUrl = TelvetixApplication.INSTANCE.getServer() + "/docs/" + docName;
                headers.put("Authorization", "Bearer " + TelvetixApplication.INSTANCE.getAccessToken());
                Uri target = Uri.parse(downloadUrl);
                new DownloadImageTask(tiv, true).execute(target.toString());
            }else if(weburl != null){
                new DownloadImageTask(tiv, false).execute(weburl);
            }



        }else {
            // This bitmap is not copied into loadedDocBitmap, so it is not handed over on
            // recreation; after recreation it is read from the application again.
            tiv.setImageBitmap(app.selectedBitmap);
        }

        VLog.e(TAG, "onCreate");
    }

    //Keep the loaded bitmap in memory across recreation; the saved state is too small for it
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Hands over the bitmap, which may be null, so onCreate can skip the download after
        // recreation.
        return loadedDocBitmap;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();

        // The up arrow simply finishes the activity, returning to whatever started it.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // do not inflate menu
        return true;
    }

    /**
     * Works in one of two modes set at construction. Server documents send the bearer token and
     * turn a non-200 status into its reason phrase. Web URLs are fetched plainly. Either way,
     * errors become errorMessage for onPostExecute.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;
        int statusCode;
        String errorMessage;
        boolean isTelvetixDocument;

        public DownloadImageTask(ImageView bmImage, boolean bTelvetixDocument) {
            this.bmImage = bmImage;
            this.isTelvetixDocument = bTelvetixDocument;
        }

        @Override
        protected Bitmap doInBackground(String... args) {
            String downloadUrl = args[0];
            Bitmap bitmap = null;
            statusCode = 0;
            errorMessage = null;
            if (isTelvetixDocument) {
                try {
                    String access_token = "Bearer " + TelvetixApplication.INSTANCE.getAccessToken();

                    URL url = new URL(downloadUrl);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.setDoOutput(false);
                    connection.setUseCaches(false);
                    connection.setRequestMethod("GET");
                    connection.setRequestProperty("Authorization", access_token);

                    // For a 401 response the reason phrase is normally "Unauthorized", which
                    // onPostExecute checks to force a new login.
                    statusCode = connection.getResponseCode();
                    if (statusCode == HttpURLConnection.HTTP_OK) {
                        InputStream in = connection.getInputStream();
                        bitmap = BitmapFactory.decodeStream(in);
                        in.close();
                    } else {
                        errorMessage = connection.getResponseMessage();
                    }
                    connection.disconnect();
                }catch (Exception e){
                    errorMessage = e.getMessage();
                }
            } else {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(downloadUrl).openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    // For error statuses getInputStream throws, so the catch records the message.
                    // A body that cannot be decoded yields a null bitmap with no error set.
                    bitmap = BitmapFactory.decodeStream(connection.getInputStream());
                    connection.disconnect();
                } catch (Exception e) {
                    errorMessage = e.getMessage();
                }
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            TextView tv = (TextView)findViewById(R.id.errorText);
            if (errorMessage == null) {
                tv.setVisibility(View.GONE);
                // Kept so onRetainCustomNonConfigurationInstance can hand it over.
                loadedDocBitmap = result;
                bmImage.setImageBitmap(result);
            } else {
                VLog.e(TAG, errorMessage);
                // Only this exact text ends the activity with RESULT_FORCE_LOGIN. Every other
                // error is shown in the errorText view and the activity stays open.
                if (errorMessage.equals("Unauthorized")) {
                    setResult(MultiFormActivity.RESULT_FORCE_LOGIN);
                    finish();
                } else {
                    tv.setText(errorMessage);
                    tv.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
