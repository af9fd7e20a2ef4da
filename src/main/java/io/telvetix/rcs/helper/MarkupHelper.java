/*
 * Runs the image markup sequence, starting from a source string. An http or "rcs/" image goes
 * straight to DrawingActivity. A camera source first captures or picks a photo through a chooser,
 * moves or copies it into the current account's images folder, and then opens DrawingActivity on
 * it. markUpImage starts the sequence and returns null once an activity was launched, or an error
 * string. The host must forward its onActivityResult calls to this same instance, because the
 * pending photo path and URI are kept in its fields. The final outcome lands in imageFileName,
 * imageBitmap, errorMessage and imageFileValid.
 */
package io.telvetix.rcs.helper;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;

import io.telvetix.rcs.DrawingActivity;
import io.telvetix.rcs.R;
import io.telvetix.rcs.TelvetixApplication;
import io.telvetix.rcs.TelvetixMode;
import io.telvetix.rcs.elements.GenericFragment;
import io.telvetix.rcs.misc.VLog;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Handle the sequence to show image, get a markup, and return
 */
public class MarkupHelper {

    private final static String TAG = "MarkupHelper";

    /**
     * Extra keys shared with DrawingActivity: SOURCE and SOURCETYPE are sent, and IMAGEFILENAME or
     * ERRORMESSAGE are read back from its result.
     */
    public static final String SOURCE = "source";
    public static final String SOURCETYPE = "sourcetype";
    public static final String IMAGEFILENAME = "imagefilename";
    public static final String ERRORMESSAGE = "errormessage";

    /**
     * The request code depends on the source: MARKUP_IMAGE for "rcs/", MARKUP_VIMAGE for http, and
     * MARKUP_CAMERAIMAGE after a capture or pick. onActivityResult treats all three the same way.
     */
    public static final int MARKUP_IMAGE = 5002;
    public static final int MARKUP_VIMAGE = 5003;
    public static final int MARKUP_CAMERAIMAGE = 5004;

    public static final int REQUEST_IMAGE_CAPTURE = 5001;
    public static final int REQUEST_PERMISSIONS = 5005;

    /**
     * Source kinds assigned by markUpImage from the source string.
     */
    public static final int NOSOURCE = 0;
    public static final int HTTPSOURCE = 1;
    public static final int RCSSOURCE = 2;
    public static final int CAMERASOURCE = 3;

    private Activity ctx;
    private Fragment fragment;
    public Bitmap imageBitmap;
    public String imageFileName;
    /**
     * Content URI from FileProvider for the pending temp photo file. It is set in markUpImage and
     * used there to grant access and in onActivityResult to revoke it.
     */
    public Uri photoURI;
    /**
     * Set by the caller before markUpImage: null or "camera" means capture, an "http" prefix a web
     * image, and an "rcs/" prefix an rcs image.
     */
    public String source;
    public int sourceType;
    public String errorMessage;
    public boolean imageFileValid;

    public MarkupHelper(Activity ctx) {
        this.ctx = ctx;
        this.fragment = null;
        this.errorMessage = null;
    }

    public MarkupHelper(Fragment fragment) {
        this.ctx = fragment.getActivity();
        this.fragment = fragment;
        this.errorMessage = null;
    }


    /**
     * Grants read and write on photoURI to every package with an activity answering
     * ACTION_IMAGE_CAPTURE, since any of them may be chosen and must be able to write the photo
     * into this app's file. photoURI must be set before this is called.
     */
    private void grantFileWritePermissionsToCameraApps() {
        final Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        List <ResolveInfo> resInfoList = ctx.getPackageManager().queryIntentActivities(takePictureIntent,
                PackageManager.MATCH_DEFAULT_ONLY);

        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            ctx.grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }


    /**
     * Results other than RESULT_OK are ignored, leaving every field as it was.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_IMAGE_CAPTURE) {
                // Access granted before the chooser was launched is withdrawn from all packages
                // once the capture has returned.
                ctx.revokeUriPermission(photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // without result data the picture came from the camera
                boolean cameraIntent = true;
                TelvetixApplication app = TelvetixApplication.INSTANCE;

                // Null result data counts as a camera capture, and so does data whose action is
                // ACTION_IMAGE_CAPTURE. Any other data is treated as a gallery pick whose content
                // URI is read from getData.
                if (data != null) {
                    String action = data.getAction();
                    if ((action == null) || !(action.equals(MediaStore.ACTION_IMAGE_CAPTURE)))
                        cameraIntent = false;
                }

                File tempFile = new File(imageFileName);

                // Images end up in files/account/<nodeId>/<currentNamespace>/<username>/images for
                // the current account, keeping the temp file's generated name.
                File destinationDir = new File(ctx.getFilesDir(), "account/" + app.currentAccount.nodeId + "/" +
                        app.currentAccount.currentNamespace + "/" + app.currentAccount.username + "/images");

                // make sure directory exists
                if(!destinationDir.exists())
                    destinationDir.mkdirs();

                File finalFile= new File(destinationDir, tempFile.getName());

                // imageFileName points at the final location in both branches, and it is this path
                // that is handed to DrawingActivity.
                imageFileName = finalFile.getAbsolutePath();

                if (cameraIntent) {
                    // move file if it's from the camera
                    tempFile.renameTo(finalFile);
                    VLog.e(TAG, "final imageFileName=" + imageFileName);
                } else {
                    // for gallery copy it
                    Uri uri = data.getData();
                    // For a gallery pick the image lives behind the returned URI, not in the temp
                    // file, so its content is copied into the final path.
                    CameraHelper.copyUriToFile(ctx, uri, imageFileName);
                }

                // so now we have a valid source and the file is in our account
                // so now we go next to the drawing activity
                Intent intent = new Intent(ctx, DrawingActivity.class);
                Bundle b = new Bundle();
                b.putString(SOURCE, imageFileName);
                // Camera and gallery images are both sent as CAMERASOURCE, and the drawing result
                // comes back under MARKUP_CAMERAIMAGE to the branch below.
                b.putInt(SOURCETYPE, CAMERASOURCE);
                intent.putExtras(b);
                if (fragment != null) {
                    fragment.startActivityForResult(intent, MARKUP_CAMERAIMAGE);
                } else {
                    ctx.startActivityForResult(intent, MARKUP_CAMERAIMAGE);
                }
            } else if (requestCode == MARKUP_IMAGE ||
                    requestCode == MARKUP_VIMAGE ||
                    requestCode == MARKUP_CAMERAIMAGE) {
                // An error extra from DrawingActivity clears the image state and marks it invalid;
                // otherwise the returned file name is loaded into imageBitmap.
                String errormessage = data.getStringExtra(MarkupHelper.ERRORMESSAGE);
                if (errormessage != null) {
                    errorMessage = errormessage;
                    imageFileName = null;
                    imageBitmap = null;
                    imageFileValid = false;
                } else {
                    errorMessage = null;
                    imageFileName = data.getStringExtra(MarkupHelper.IMAGEFILENAME);
                    imageBitmap = TelvetixApplication.loadBitmapFromFile(ctx, imageFileName);
                    imageFileValid = true;
                }
            }
        }
    }

    /**
     * Classifies source and starts the matching step. It returns null once something was launched,
     * or a message when it stopped, and the invalid-source message is also shown in a dialog.
     */
    public String markUpImage() {
        // check out what we have
        // If it's null, its really the camera
        if (source == null) {
            sourceType = CAMERASOURCE;
        } else if (source.startsWith("http")) {
            sourceType = HTTPSOURCE;
        } else if (source.startsWith("rcs/")) {
            sourceType = RCSSOURCE;
        } else if (source.equals("camera")) {
            sourceType = CAMERASOURCE;
        } else {
            sourceType = NOSOURCE;
        }

        switch (sourceType) {
            case NOSOURCE: {
                // The source_invalid resource is a format string, and the offending source is
                // substituted into it.
                final String err = String.format(ctx.getString(R.string.source_invalid), source);
                VLog.e(TAG, "Source invalid");
                // Not cancelable and the OK handler does nothing, so the user must tap OK to
                // dismiss. The error is returned as well. Web clients call from the bridge
                // thread, so the dialog is shown on the UI thread.
                ctx.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(ctx).setMessage(err).setCancelable(false)
                                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).show();
                    }
                });
                return err;
            }
            case CAMERASOURCE : {
                // Runtime camera permission applies only from Android M; below that no check is
                // made.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int check = ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA);
                    // When denied, the request is sent and nothing is launched. The answer reaches
                    // the host's permission callback under REQUEST_PERMISSIONS, and markUpImage
                    // has to be called again to continue.
                    if (check == PackageManager.PERMISSION_DENIED) {
                        // ask for permission...
                        ActivityCompat.requestPermissions(ctx,
                                new String[]{Manifest.permission.CAMERA},
                                REQUEST_PERMISSIONS);
                        return "Permission Denied";
                    } else if (check == PackageManager.PERMISSION_GRANTED) {
                        TelvetixApplication.INSTANCE.hasCameraPermission = true;
                    }
                }
                // Ask for a photo
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // resolveActivity returns null when no installed app handles image capture, in
                // which case the no-camera notice is shown.
                if (takePictureIntent.resolveActivity(ctx.getPackageManager()) != null) {
                    // gotta get a place to put the photo...
                    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                    String prefix = "JPEG_" + timeStamp + "_";
                    // The photo is written under files/shared first and is moved into the account
                    // folder only in onActivityResult.
                    File destinationDir = new File(ctx.getFilesDir(), "shared");
                    if(!destinationDir.exists()) {
                        VLog.e(TAG, "Creating Shared dir " + destinationDir.getAbsolutePath());
                        destinationDir.mkdirs();
                    }
                    File photoFile = null;
                    try {
                        photoFile = File.createTempFile(prefix, ".jpg", destinationDir);
                    } catch (IOException ex) {
                        // Hard to know how to handle this
                        VLog.e(TAG, "Could not create image file");
                    }
                    if (photoFile != null) {
                        // we have a file...
                        this.imageFileName = photoFile.getAbsolutePath();
                        VLog.e(TAG, "shared imageFileName=" + this.imageFileName);

                        photoURI = FileProvider.getUriForFile(ctx, TelvetixMode.getFileProvider(), photoFile);

                        // Grants must be made before the chooser starts, because the chosen camera
                        // app writes to photoURI directly.
                        grantFileWritePermissionsToCameraApps();

                        // The chooser receives photoURI, and onActivityResult later tells a camera
                        // capture from a gallery pick by the result data.
                        Intent chooserIntent = CameraHelper.getPickImageChooserIntent(ctx, photoURI);
                        try {
                            if (fragment != null) {
                                fragment.startActivityForResult(chooserIntent, REQUEST_IMAGE_CAPTURE);
                            } else {
                                ctx.startActivityForResult(chooserIntent, REQUEST_IMAGE_CAPTURE);
                            }
                        } catch (SecurityException ex) {
                            GenericFragment.noCamera(ctx);
                            return "No Camera";
                        }
                    } else {
                        return "Could not create image file";
                    }
                } else {
                    GenericFragment.noCamera(ctx);
                    return "No Camera";
                }
                // Once the chooser has started, this falls through to return null, like the http
                // and rcs cases.
                break;
            }
            // http and "rcs/" sources need no capture step and go straight to DrawingActivity,
            // differing only in source type and request code.
            case HTTPSOURCE: {
                Intent intent = new Intent(ctx, DrawingActivity.class);
                Bundle b = new Bundle();
                b.putString(SOURCE, source);
                b.putInt(SOURCETYPE, HTTPSOURCE);
                intent.putExtras(b);
                if (fragment != null) {
                    fragment.startActivityForResult(intent, MARKUP_VIMAGE);
                } else {
                    ctx.startActivityForResult(intent, MARKUP_VIMAGE);
                }
                break;
            }
            case RCSSOURCE: {
                Intent intent = new Intent(ctx, DrawingActivity.class);
                Bundle b = new Bundle();
                b.putString(SOURCE, source);
                b.putInt(SOURCETYPE, RCSSOURCE);
                intent.putExtras(b);
                if (fragment != null) {
                    fragment.startActivityForResult(intent, MARKUP_IMAGE);
                } else {
                    ctx.startActivityForResult(intent, MARKUP_IMAGE);
                }
                break;
            }
        }
        return null;
    }

}
