/*
 * Loads images for display: an APK's own icon, with a generic resource when it cannot be read, and
 * bitmaps decoded at a reduced power-of-two scale so large pictures fit a requested size without
 * decoding every pixel.
 */
package com.ellalor.file.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.ellalor.file.v2.R;

import java.io.File;

public class ImageUtils {

    public static void loadApkIcon(Context context, String path, ImageView imageView) {
        try {
            // getPackageArchiveInfo returns null for an unparsable archive; the next line then
            // throws, and the catch shows the generic APK icon.
            PackageInfo info = context.getPackageManager().getPackageArchiveInfo(path, 0);
            ApplicationInfo appInfo = info.applicationInfo;
            // Pointing both source directories at the archive lets loadIcon read resources from an
            // APK that is not installed.
            appInfo.sourceDir = path;
            appInfo.publicSourceDir = path;
            Drawable drawable = appInfo.loadIcon(context.getPackageManager());
            imageView.setImageDrawable(drawable);
        } catch (Exception e) {
            imageView.setImageResource(R.drawable.ic_apk);
        }
    }


    public static Bitmap decodeSampledBitmap(File imageFile, int reqWidth, int reqHeight) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only fills in the image dimensions without allocating pixels; the second
        // decodes with the computed sample size.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);

        options.inSampleSize = computeInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);

    }

    /**
     * Doubles the factor while the halved image divided by it still meets both requested sides;
     * for 4000x3000 and 1000x1000, halves of 2000x1500 allow 2 and then fail at 4 (750 < 1000), so
     * 2 is returned and a 2000x1500 bitmap is decoded.
     */
    private static int computeInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }


}
