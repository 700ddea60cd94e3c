package com.smart.workshop.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Scales a photo down so its longest side is at most MAX_SIDE pixels and saves it in its own format:
 * PNG when the target's name ends in .png, JPEG otherwise.
 */
public class PhotoScalerAndSaver {

    private static final String TAG = "PhotoScalerAndSaver";
    private static final int MAX_SIDE = 1280;
    private static final int JPEG_QUALITY = 80;

    public static boolean saveScaledPhotoToFile(Context foContext, Bitmap foBitmap, String asPath) {
        try (OutputStream loStream = new FileOutputStream(asPath)) {
            return writeScaled(foBitmap, loStream, asPath);
        } catch (Exception e) {
            Log.logException(TAG, e);
            return false;
        }
    }

    public static boolean saveScaledPhotoToFile(Context foContext, Bitmap foBitmap, Uri foUri) {
        try (OutputStream loStream = foContext.getContentResolver().openOutputStream(foUri)) {
            // Content Uri paths often lack an extension, so such targets are written as JPEG.
            return loStream != null && writeScaled(foBitmap, loStream, foUri.getPath());
        } catch (Exception e) {
            Log.logException(TAG, e);
            return false;
        }
    }

    /**
     * Keeps the aspect ratio and never scales up; a scaled copy is recycled once written.
     */
    private static boolean writeScaled(Bitmap foBitmap, OutputStream foStream, String asName) {
        int liWidth = foBitmap.getWidth();
        int liHeight = foBitmap.getHeight();
        // Example: 4000 x 3000 gives 1280 / 4000 = 0.32, so 1280 x 960; smaller photos keep a
        // scale of 1.
        float lfScale = Math.min(1f, (float) MAX_SIDE / Math.max(liWidth, liHeight));
        Bitmap loScaled = foBitmap;
        if (lfScale < 1f) {
            // Math.max(1, ...) keeps a very thin image from rounding to a zero side, which
            // createScaledBitmap rejects.
            loScaled = Bitmap.createScaledBitmap(foBitmap, Math.max(1, Math.round(liWidth * lfScale)),
                    Math.max(1, Math.round(liHeight * lfScale)), true);
        }
        boolean lbPng = "png".equals(Common.getFileType(asName));
        boolean lbSaved = loScaled.compress(lbPng ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG,
                JPEG_QUALITY, foStream);
        // Only the scaled copy is recycled; the caller keeps ownership of the bitmap passed in.
        if (loScaled != foBitmap) {
            loScaled.recycle();
        }
        return lbSaved;
    }
}
