/*
 * Builds a form element that lets the user take or edit a picture and later uploads it as the
 * element's answer. MarkupFragment inflates the view, restores the helper's saved file name,
 * validity flag and photo URI across recreation, and reloads the bitmap from disk when the saved
 * file was valid. Acquiring or editing the image is left to MarkupHelper; onActivityResult lets
 * the helper handle the result first and then redraws the thumbnail and status. The nested
 * Configuration reads the JSON definition, turns the source string into a source type, checks that
 * a required image was supplied, deletes the local file and queues it for upload under a random
 * name.
 */
package io.telvetix.rcs.elements;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import io.telvetix.rcs.ImageViewerActivity;
import io.telvetix.rcs.R;
import io.telvetix.rcs.TelvetixApplication;
import io.telvetix.rcs.helper.MarkupHelper;
import io.telvetix.rcs.misc.VLog;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class MarkupFragment extends GenericFragment {
    private final static String TAG = "MarkupFragment";
    private MarkupHelper helper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Configuration tvc = (Configuration) config;
        // A new helper is created on every onCreateView, so anything it holds beyond source,
        // source type, file name, validity flag and photo URI does not survive recreation.
        helper = new MarkupHelper(this);
        helper.source = tvc.source;
        helper.sourceType = tvc.sourceType;
        // Restoration has to finish before initializeWithImage runs below, because that method
        // shows the thumbnail only when helper.imageBitmap has already been loaded.
        if (savedInstanceState != null) {
            helper.imageFileName = savedInstanceState.getString("imageFileName");
            helper.imageFileValid = savedInstanceState.getBoolean("imageFileValid");
            String sval = savedInstanceState.getString("photoURI");
            if (sval != null) {
                helper.photoURI = Uri.parse(sval);
            }
            // The bitmap is reloaded from the saved file path instead of being kept in the Bundle;
            // only the path and a flag are saved.
            if (helper.imageFileValid) {
                File f = new File(helper.imageFileName);
                Uri resultUri = Uri.fromFile(f);
                if (f.exists()) {
                    VLog.e(TAG, "Exists: " + f.getAbsolutePath());
                }
                try {
                    // If reading fails, the IOException is swallowed: imageBitmap stays null,
                    // wasModified is left as it was, and the thumbnail stays hidden.
                    helper.imageBitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), resultUri);
                    // Marking the element as modified here lets a restored image pass the
                    // required-image check in Configuration.validate.
                    tvc.wasModified = true;
                } catch (IOException ex) {
                    // Ignore any errors
                }
            }
            VLog.e(TAG, "onCreate RESTORE");
        }
        else {
            VLog.e(TAG, "onCreate");
        }
        v = inflater.inflate(R.layout.fragment_markup, null);
        ImageButton imageButton = (ImageButton) v.findViewById(R.id.button);
        TextView labelView = (TextView) v.findViewById(R.id.label);
        ImageView thumb = (ImageView) v.findViewById(R.id.thumbnail);
        // Gives the button the element's accessibility id, so the capture button can be found by
        // that id.
        tvc.setAID(imageButton);

        // label - don't show if null
        if ((tvc.label != null) && (tvc.label.length() > 0)) {
            setTextViewProperties(labelView, tvc);
            labelView.setText(tvc.label);
        }
        else {
            // no label
            labelView.setVisibility(View.GONE);
        }

        // Called once the view exists, because it looks up the status and thumbnail views through
        // v.
        initializeWithImage();

        // setup handler for button
        final MarkupFragment thisObj = this;
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                thisObj.onButtonClicked(v);
            }
        });

        // setup handler for thumbnail
        thumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps do nothing until a bitmap exists; the bitmap is handed to the viewer
                // through the application-wide selectedBitmap field, not through the Intent.
                if (thisObj.helper.imageBitmap != null) {
                    TelvetixApplication.INSTANCE.selectedBitmap = thisObj.helper.imageBitmap;
                    Intent intent = new Intent(thisObj.getActivity(), ImageViewerActivity.class);
                    thisObj.getActivity().startActivity(intent);
                }
            }
        });

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These three keys must match the ones read back in onCreateView; imageFileName and
        // photoURI are stored as Strings, so getString can read them.
        outState.putBoolean("imageFileValid", helper.imageFileValid);
        outState.putSerializable("imageFileName", helper.imageFileName);
        outState.putSerializable("photoURI", helper.photoURI == null ? null : helper.photoURI.toString());
    }

    /**
     * Shows either the loaded image with its size, or a prompt that fits the source, and is called
     * both at creation and after a new image arrives.
     */
    private void initializeWithImage() {
        TextView status = (TextView) v.findViewById(R.id.status);
        ImageView thumb = (ImageView) v.findViewById(R.id.thumbnail);
        Configuration tvc = (Configuration) config;
        if (helper.imageBitmap != null) {
            // populate thumbnail
            thumb.setImageBitmap(helper.imageBitmap);
            // The photo_status format receives width, height and byte count, so a 640 by 480
            // ARGB_8888 bitmap gives 640, 480 and 1228800.
            status.setText(String.format(getString(R.string.photo_status), helper.imageBitmap.getWidth(),
                    helper.imageBitmap.getHeight(), helper.imageBitmap.getByteCount()));
            thumb.setVisibility(View.VISIBLE);
        }
        else {
            // no image (yet)
            thumb.setVisibility(View.GONE);

            // A configured placeholder takes priority over the prompts chosen by source type.
            if (tvc.placeholder != null) {
                status.setText(tvc.placeholder);
            }
            else {
                // NOSOURCE has no case here, so in that case the status keeps whatever text the
                // layout gives it.
                switch (tvc.sourceType) {
                    case MarkupHelper.HTTPSOURCE: // download from URL
                    case MarkupHelper.RCSSOURCE: // read from rcs/ document
                        status.setText(R.string.edit_image);
                        break;
                    case MarkupHelper.CAMERASOURCE: // camera
                        status.setText(R.string.take_photo_edit);
                        break;
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Cancelled or failed results return at once and do not reach the helper, so the existing
        // image and flags are kept.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        // The helper handles the result before the thumbnail is redrawn, so any bitmap it stores
        // is in place when initializeWithImage reads helper.imageBitmap.
        helper.onActivityResult(requestCode, resultCode, intent);

        // Only the three markup request codes count as a new image; any other OK result is passed
        // to the helper but does not change the form state.
        boolean imageReceived = false;
        switch (requestCode) {
            case MarkupHelper.MARKUP_IMAGE:
            case MarkupHelper.MARKUP_VIMAGE:
            case MarkupHelper.MARKUP_CAMERAIMAGE:
                imageReceived = true;
                break;
        }

        if (imageReceived) {
            // image received
            Configuration tvc = (Configuration) config;
            tvc.wasModified = true;
            // Clears the validation error now that the required image exists.
            tvc.clearErrorFlag();
            initializeWithImage();
        }
    }

    public void onButtonClicked(View view) {
        // Permission and camera checks apply only to the camera source; HTTP, rcs and unknown
        // sources go straight to the helper.
        if (helper.sourceType == MarkupHelper.CAMERASOURCE) {
            if (!TelvetixApplication.INSTANCE.hasCameraPermission) {
                noCameraPermission(getActivity());
                return;
            }
            // if got here, we know we have a camera permission
            if (!TelvetixApplication.isCameraAvailable(getActivity())) {
                // Permission is checked before the hardware, so a user without permission sees the
                // permission message even when no camera exists.
                noCamera(getActivity());
                return;
            }
        }

        // markUpImage returns null on success or an error message; the error is only logged and
        // nothing is shown to the user.
        String errMsg = helper.markUpImage();
        if (errMsg != null) {
            VLog.e(TAG, errMsg);
        }
    }

    public static class Configuration extends TextViewConfiguration {
        public String backgroundColor;
        public String source;
        public int sourceType;

        /**
         * Every markup element is marked as needing the camera, whatever its source, and
         * backgroundColor falls back to a light grey when the JSON omits it.
         */
        public Configuration(JsonObject theObject) {
            super(theObject);
            isCameraRequired = true;
            backgroundColor = TelvetixApplication.getString(theObject, "backgroundColor", "#d0d0d0");
            source = TelvetixApplication.getString(theObject, "source", null);
            // source types: 0 invalid, 1 download, 2 file read, 3 camera
            if (source == null) {
                // A missing source means camera capture.
                sourceType = MarkupHelper.CAMERASOURCE;
            }
            else if (source.startsWith("http")) {
                // Prefix matching means any source starting with http, including https, is treated
                // as a download.
                sourceType = MarkupHelper.HTTPSOURCE;
            }
            else if (source.startsWith("rcs/")) {
                sourceType = MarkupHelper.RCSSOURCE;
            }
            else if (source.equals("camera")) {
                sourceType = MarkupHelper.CAMERASOURCE;
            }
            else {
                sourceType = MarkupHelper.NOSOURCE;
            }
        }

        @Override
        public String validate() {
            String errorMessage = null;
            // An element that is not optional is valid only after an image was received or
            // restored.
            if (!isOptional && !wasModified) {
                errorMessage = fragment.getResources().getString(R.string.markup_not_optional);
            }
            return errorMessage;
        }

        /**
         * Returns true only when a saved image file existed and delete was called; without a file
         * name or with a missing file it returns false.
         */
        @Override
        public boolean cleanupResources() {
            MarkupFragment mf = (MarkupFragment) fragment;
            if (mf.helper.imageFileName == null) {
                return false;
            }
            File f = new File(mf.helper.imageFileName);
            if (f.exists()) {
                VLog.e(TAG, "Image file '" + mf.helper.imageFileName + "' deleted");
                f.delete();
                return true;
            }
            else {
                return false;
            }
        }

        @Override
        public void addResponse(JsonObject response) {
            String fileUploadName = null;
            MarkupFragment mf = (MarkupFragment) fragment;
            if (mf.helper.imageFileName != null) {
                // Have image - upload file, pass id to where file can be retrieved
                TelvetixApplication app = (TelvetixApplication) mf.getActivity().getApplication();
                // A fresh random name is made on each call, so calling addResponse twice queues
                // two uploads under different names.
                fileUploadName = "rcs/image/" + UUID.randomUUID().toString() + ".jpg";
                app.enqueueDocumentUpload(fileUploadName, mf.helper.imageFileName,
                        "image/jpeg", null, null);
            }
            // Without an image the property is added as JSON null, so the id key is always present
            // in the response.
            response.addProperty(id, fileUploadName);
        }
    }
}
