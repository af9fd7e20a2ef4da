package io.telvetix.rcs.helper;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;

import io.telvetix.rcs.R;
import io.telvetix.rcs.TelvetixApplication;
import io.telvetix.rcs.TelvetixMode;
import io.telvetix.rcs.elements.GenericFragment;
import io.telvetix.rcs.misc.VLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Handle the sequence to take a photo (or pick one from the gallery) and give back the image file
 * and its bitmap.
 */
public class CameraHelper {

    private final static String TAG = "CameraHelper";

    /**
     * Request codes sit in the 3000s, apart from the other helpers, so one onActivityResult can
     * tell them apart.
     */
    public static final int REQUEST_IMAGE_CAPTURE = 3001;
    public static final int REQUEST_PERMISSIONS = 3002;

    private Activity ctx;
    private Fragment fragment;
    public Bitmap imageBitmap;
    public String imageFileName;
    public Uri photoURI;
    public boolean imageFileValid;

    /**
     * The temp file the camera writes to. imageFileName keeps the earlier photo until a new one
     * arrives, so a cancelled capture leaves it in place.
     */
    private String tempFileName;

    public CameraHelper(Activity ctx) {
        this.ctx = ctx;
        this.fragment = null;
    }

    public CameraHelper(Fragment fragment) {
        this.ctx = fragment.getActivity();
        this.fragment = fragment;
    }

    /**
     * Gives read and write access on photoURI to every app that answers ACTION_IMAGE_CAPTURE,
     * because the user may pick any of them. The grant is revoked when the result comes back OK.
     */
    private void grantFileWritePermissionsToCameraApps() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        List<ResolveInfo> resInfoList = ctx.getPackageManager().queryIntentActivities(takePictureIntent,
                PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            ctx.grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }

    /**
     * Starts the camera/gallery chooser with REQUEST_IMAGE_CAPTURE. When the camera permission is
     * missing it is requested with REQUEST_PERMISSIONS instead, and takePhoto has to be called
     * again after the grant. May be called from the JavaBridge thread, so the work runs on the UI
     * thread.
     */
    public void takePhoto() {
        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startCapture();
            }
        });
    }

    private void startCapture() {
        // Below API 23 there is no runtime check, and permissions are granted at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int check = ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA);
            if (check == PackageManager.PERMISSION_DENIED) {
                // ask for permission...
                ActivityCompat.requestPermissions(ctx,
                        new String[]{Manifest.permission.CAMERA},
                        REQUEST_PERMISSIONS);
                return;
            } else {
                TelvetixApplication.INSTANCE.hasCameraPermission = true;
            }
        }
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // No app can take a picture, so the no-camera notice is shown.
        if (takePictureIntent.resolveActivity(ctx.getPackageManager()) == null) {
            GenericFragment.noCamera(ctx);
            return;
        }
        // The camera writes into the shared dir, which is what the FileProvider serves.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String prefix = "JPEG_" + timeStamp + "_";
        File destinationDir = new File(ctx.getFilesDir(), "shared");
        if (!destinationDir.exists()) {
            VLog.e(TAG, "Creating Shared dir " + destinationDir.getAbsolutePath());
            destinationDir.mkdirs();
        }
        File photoFile;
        try {
            photoFile = File.createTempFile(prefix, ".jpg", destinationDir);
        } catch (IOException ex) {
            VLog.e(TAG, "Could not create image file");
            return;
        }
        tempFileName = photoFile.getAbsolutePath();
        VLog.e(TAG, "shared imageFileName=" + tempFileName);

        photoURI = FileProvider.getUriForFile(ctx, TelvetixMode.getFileProvider(), photoFile);
        grantFileWritePermissionsToCameraApps();

        Intent chooserIntent = getPickImageChooserIntent(ctx, photoURI);
        try {
            if (fragment != null) {
                fragment.startActivityForResult(chooserIntent, REQUEST_IMAGE_CAPTURE);
            } else {
                ctx.startActivityForResult(chooserIntent, REQUEST_IMAGE_CAPTURE);
            }
        } catch (SecurityException ex) {
            // Failing to launch is reported the same way as having no camera.
            GenericFragment.noCamera(ctx);
        }
    }

    /**
     * Only RESULT_OK for REQUEST_IMAGE_CAPTURE is handled. The photo is moved (camera) or copied
     * (gallery) into the account's images dir, and imageFileName, imageBitmap and imageFileValid
     * describe it afterwards.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || requestCode != REQUEST_IMAGE_CAPTURE) {
            return;
        }
        if (photoURI != null) {
            ctx.revokeUriPermission(photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // After recreation only photoURI was saved; its last segment names the temp file.
        if (tempFileName == null && photoURI != null) {
            tempFileName = new File(new File(ctx.getFilesDir(), "shared"), photoURI.getLastPathSegment())
                    .getAbsolutePath();
        }
        if (tempFileName == null) {
            VLog.e(TAG, "No photo was requested");
            return;
        }

        // No returned data, data without a URI, data pointing at photoURI, or the capture action
        // means the camera wrote the photo. Anything else is a gallery pick.
        Uri pickedUri = null;
        if (data != null && data.getData() != null && !data.getData().equals(photoURI)
                && !MediaStore.ACTION_IMAGE_CAPTURE.equals(data.getAction())) {
            pickedUri = data.getData();
        }

        TelvetixApplication app = TelvetixApplication.INSTANCE;
        File tempFile = new File(tempFileName);
        File destinationDir = new File(ctx.getFilesDir(), "account/" + app.currentAccount.nodeId + "/" +
                app.currentAccount.currentNamespace + "/" + app.currentAccount.username + "/images");
        if (!destinationDir.exists())
            destinationDir.mkdirs();
        File finalFile = new File(destinationDir, tempFile.getName());

        boolean ok;
        if (pickedUri == null) {
            // move file if it's from the camera
            ok = tempFile.renameTo(finalFile);
        } else {
            // for gallery copy it
            ok = copyUriToFile(ctx, pickedUri, finalFile.getAbsolutePath());
            tempFile.delete();
        }
        tempFileName = null;
        if (!ok) {
            VLog.e(TAG, "Photo could not be stored in " + finalFile.getAbsolutePath());
            return;
        }
        imageFileName = finalFile.getAbsolutePath();
        VLog.e(TAG, "final imageFileName=" + imageFileName);
        imageBitmap = TelvetixApplication.loadBitmapFromFile(ctx, imageFileName);
        imageFileValid = true;
    }

    /**
     * Copies the content behind src into destPath. Returns false when nothing could be copied.
     */
    public static boolean copyUriToFile(Context ctx, Uri src, String destPath) {
        if (src == null) {
            return false;
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = ctx.getContentResolver().openInputStream(src);
            if (in == null) {
                return false;
            }
            out = new FileOutputStream(destPath);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            VLog.e(TAG, "Copy of " + src + " failed: " + e.getMessage());
            return false;
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
                VLog.e(TAG, "Close failed: " + e.getMessage());
            }
        }
    }

    /**
     * A chooser that picks an image from the gallery, with the camera (writing to outputUri)
     * offered as an initial choice.
     */
    public static Intent getPickImageChooserIntent(Context ctx, Uri outputUri) {
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        captureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        galleryIntent.setType("image/*");
        galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);

        Intent chooserIntent = Intent.createChooser(galleryIntent, ctx.getString(R.string.menu_item_take_photo));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{captureIntent});
        return chooserIntent;
    }
}
