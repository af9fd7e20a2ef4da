/*
 * Displays an image downloaded from the field's URL, with an optional styled label above it.
 * ImageLoadTask fetches and decodes the bitmap off the UI thread and sets it on the ImageView when
 * done. Tapping the loaded image puts the bitmap in the application's selectedBitmap and opens
 * ImageViewerActivity to show it.
 */
package io.telvetix.rcs.elements;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import io.telvetix.rcs.ImageViewerActivity;
import io.telvetix.rcs.R;
import io.telvetix.rcs.TelvetixApplication;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageFragment extends GenericFragment {
    /**
     * Label styling comes from TextViewConfiguration, plus the image URL. Unlike its parent, it
     * writes nothing to the response.
     */
    public static class Configuration extends TextViewConfiguration {
        public Configuration(JsonObject jObj) {
            super(jObj);
            this.url = TelvetixApplication.getString(jObj, "url", null);
        }

        public void addResponse(JsonObject jObj) {}

        public String url;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Called first so that a restored fragment has its config rebuilt before the cast below.
        super.onCreateView(inflater, container, savedInstanceState);

        this.v = inflater.inflate(R.layout.fragment_image, null);

        final ImageFragment thisObj = this;
        ImageFragment.Configuration config = (ImageFragment.Configuration)this.config;
        TextView label = (TextView)v.findViewById(R.id.label);
        ImageView imageView = (ImageView)v.findViewById(R.id.image);

        // Without a URL, no download is started and the image view keeps whatever the layout gives
        // it.
        if(config.url != null && config.url.length() > 0 ) {
            new ImageLoadTask(config.url, imageView).execute();
        }

        if (config.label != null && config.label.length() > 0) {
            setTextViewProperties(label, config);
            label.setText(config.label);
        } else {
            label.setVisibility(View.GONE);
        }

        imageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Drawable drawable = ((ImageView)v).getDrawable();
                // Taps do nothing unless the view holds a BitmapDrawable, for example while the
                // download is still running or after it fails.
                Bitmap bitmap = drawable instanceof BitmapDrawable ? ((BitmapDrawable)drawable).getBitmap() : null;
                if (bitmap != null) {
                    // The bitmap is handed to the viewer through the application object instead of
                    // the intent.
                    TelvetixApplication.INSTANCE.selectedBitmap = bitmap;
                    Intent intent = new Intent(thisObj.getActivity(), ImageViewerActivity.class);
                    thisObj.getActivity().startActivity(intent);
                }
            }
        });

        return v;
    }

    /**
     * Downloads and decodes one image on a background thread, then applies the result on the UI
     * thread.
     */
    public class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {
        private String url;
        private ImageView imageView;

        public ImageLoadTask(String url, ImageView imageView) {
            this.url = url;
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // Any failure, such as a malformed URL, a network error or an HTTP error status, is
            // printed and yields null; undecodable data also yields null from decodeStream.
            try {
                URL urlConnection = new URL(url);
                HttpURLConnection connection = (HttpURLConnection)urlConnection.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                Bitmap bitmap = BitmapFactory.decodeStream(input);
                input.close();
                connection.disconnect();
                return bitmap;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // A null result clears the image view instead of leaving an old picture.
            imageView.setImageBitmap(result);
        }
        
    }

}
