/*
 * Takes a photo with the camera, shows it as a thumbnail with its size, and reports it in the form
 * response as an upload path. CameraHelper holds the image file name, a validity flag, the photo
 * URI and the decoded bitmap. The fragment saves and restores these across instance state and
 * rebuilds the bitmap from the file. A capture result arrives in onActivityResult, goes to the
 * helper and then refreshes the thumbnail; tapping the thumbnail opens the full bitmap in
 * ImageViewerActivity.
 */
package io.telvetix.rcs.elements;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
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
import io.telvetix.rcs.helper.CameraHelper;
import io.telvetix.rcs.misc.VLog;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

//---------------------------------------------------
public class CameraFragment extends GenericFragment {
    private static final String TAG = "CameraFragment";

    /**
     * Public so that the nested Configuration and the click listeners can reach the image state.
     * It is replaced on every onCreateView.
     */
    public CameraHelper helper;

    //-------------------------------------------
    public static class Configuration extends TextViewConfiguration {

        public String backgroundColor;

        public Configuration (JsonObject config) {
            super(config);
            // Camera permission is always demanded for this element.
            isCameraRequired = true;
            backgroundColor = TelvetixApplication.getString(config, "backgroundColor", "#d0d0d0");
        }

        @Override
        public String validate() {
            if (!isOptional && !wasModified)
                return fragment.getResources().getString(R.string.photo_not_optional);
            return null;
        }

        @Override
        public boolean cleanupResources() {
            CameraFragment f = (CameraFragment)fragment;
            // Returns true once delete was called on an existing image file, whatever delete
            // reported.
            if (f.helper.imageFileName != null) {
                File file = new File(f.helper.imageFileName);
                if (file.exists()) {
                    VLog.e(TAG, "Camera file '" + f.helper.imageFileName + "' deleted");
                    file.delete();
                    return true;
                }
            }
            return false;
        }

        @Override
        public void addResponse(JsonObject response) {
            CameraFragment f = (CameraFragment) fragment;
            String targetFileLocation = null;
            // Every call queues an upload under a new random path below rcs/image/ and sends that
            // path. With no image file, the id maps to JSON null.
            if (f.helper.imageFileName != null) {
                TelvetixApplication app = (TelvetixApplication) f.getActivity().getApplication();
                targetFileLocation = "rcs/image/" + UUID.randomUUID().toString() + ".jpg";
                app.enqueueDocumentUpload(targetFileLocation, f.helper.imageFileName, "image/jpeg", null, null);
            }
            response.addProperty(id, targetFileLocation);
        }

    }
    //-------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final CameraFragment thisObj = this;
        Configuration c = (Configuration) config;
        helper = new CameraHelper(this);
        if (savedInstanceState != null) {

            // The name and validity flag are restored first, because the bitmap is rebuilt from
            // the file only when the flag says the file is usable.
            helper.imageFileName = savedInstanceState.getString("imageFileName");
            helper.imageFileValid = savedInstanceState.getBoolean("imageFileValid");
            String uri = savedInstanceState.getString("photoURI");
            if (uri != null)
                helper.photoURI = Uri.parse(uri);
            if (helper.imageFileValid) {
                File file = new File(helper.imageFileName);
                Uri photoURI = Uri.fromFile(file);
                if (file.exists()) {
                    VLog.e(TAG,"Exists: " + file.getAbsolutePath());
                }
                try {
                    // The bitmap is read through the content resolver from a file URI. Only a
                    // successful read marks the element as answered, so a failed read leaves the
                    // placeholder showing.
                    helper.imageBitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), photoURI);
                    c.wasModified = true;

                } catch (IOException e) {
                    // silently drop ..w/ nothing
                }
            }
            VLog.e(TAG, "onCreate RESTORE");
        } else
            VLog.e(TAG, "onCreate");
        v = inflater.inflate(R.layout.fragment_camera, null);
        final ImageButton button = (ImageButton) v.findViewById(R.id.button);
        TextView label = (TextView) v.findViewById(R.id.label);
        ImageView thumbnail_iv = (ImageView) v.findViewById(R.id.thumbnail);
        c.setAID(button);
        c.setAID(thumbnail_iv, "image");
        if (c.label != null && c.label.length() > 0) {
            setTextViewProperties(label, c);

            label.setText(c.label);
        } else {
            label.setVisibility(View.GONE);
        }
        // Runs after the restore above, so a reloaded bitmap appears in the thumbnail.
        initializeWithImage();

        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                thisObj.onButtonClicked(v);
            }
        });
        thumbnail_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // show the full image in a separate viewer
                if (thisObj.helper.imageBitmap != null) {
                    // The bitmap is passed through a shared application field, not the intent, so
                    // the viewer shows whatever was last stored there.
                    TelvetixApplication.INSTANCE.selectedBitmap = thisObj.helper.imageBitmap;
                    Intent viewer = new Intent(thisObj.getActivity(), ImageViewerActivity.class);
                    thisObj.getActivity().startActivity(viewer);
                }
            }
        });
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("imageFileValid", helper.imageFileValid);
        // Strings stored with putSerializable are read back with getString in onCreateView. The
        // URI is saved as text and parsed again on restore.
        outState.putSerializable("imageFileName", helper.imageFileName);
        String uri = null;
        if (helper.photoURI != null)
            uri = helper.photoURI.toString();
        outState.putSerializable("photoURI", uri);
    }

    private void initializeWithImage() {
        TextView status = (TextView) v.findViewById(R.id.status);
        ImageView thumbnail = (ImageView) v.findViewById(R.id.thumbnail);
        Configuration c = (Configuration) config;
        // The status shows the width, height and byte count of the bitmap in memory, not the size
        // of the file on disk.
        if (helper.imageBitmap != null) {
            thumbnail.setImageBitmap(helper.imageBitmap);
            status.setText(String.format(getString(R.string.photo_status),
                    helper.imageBitmap.getWidth(), helper.imageBitmap.getHeight(), helper.imageBitmap.getByteCount()));
            thumbnail.setVisibility(View.VISIBLE);
        } else {
            thumbnail.setVisibility(View.GONE);
            if (c.placeholder != null)
                status.setText(c.placeholder);
            else
                status.setText(R.string.take_photo);
        }
    }

    /**
     * Scales the longer side to newSize and the other side in proportion, using integer division.
     * For a 4000 × 3000 image and newSize 800, the width is the longer side: height = 800 × 3000 /
     * 4000 = 600, giving 800 × 600. Square and portrait images get height newSize.
     */
    public static Bitmap scaleToFit(Bitmap bitmap, int newSize) {
        int h = bitmap.getHeight();
        int w = bitmap.getWidth();
        int scaleWidth,scaleHeight;
        scaleWidth = newSize;
        scaleHeight = newSize;
        if(w > h) {
            scaleHeight = scaleWidth * h / w;
        } else {
            scaleWidth = scaleHeight * w / h;
        }
        return Bitmap.createScaledBitmap(bitmap, scaleWidth, scaleHeight, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful capture counts; cancelled results and other request codes change
        // nothing. The element is marked as answered before the helper processes the data, and
        // then the thumbnail and status are redrawn.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == CameraHelper.REQUEST_IMAGE_CAPTURE) {
                config.wasModified = true;
                config.clearErrorFlag();
                helper.onActivityResult(requestCode, resultCode, data);
                initializeWithImage();
            }
        }
    }

    public void onButtonClicked(View v) {
        // Checks camera permission first, then camera hardware. The capture starts only when both
        // pass.
        if (!TelvetixApplication.INSTANCE.hasCameraPermission) {
            noCameraPermission(getActivity());
        } else if (!TelvetixApplication.isCameraAvailable(getActivity())) {
            noCamera(getActivity());
        } else {
            helper.takePhoto();
        }
    }



}
