/*
 * Stand-in for the Baidu Map SDK's BitmapDescriptorFactory (com.baidu.mapapi.map.BitmapDescriptorFactory).
 * fromAsset decodes an image from the app's assets through the context given to
 * SDKInitializer.initialize, and returns null when the asset cannot be read or decoded.
 */
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.baidu.mapapi.SDKInitializer;

import java.io.IOException;
import java.io.InputStream;

public class BitmapDescriptorFactory {
    public static BitmapDescriptor fromAsset(String assetName) {
        InputStream in = null;
        try {
            in = SDKInitializer.getContext().getAssets().open(assetName);
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                return null;
            }
            return new BitmapDescriptor(bitmap);
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
