/*
 * Decodes pictures from file paths with BitmapFactory, either shrinking them by a power-of-two
 * sample or turning them upright from their EXIF orientation. Both paths write their result as a
 * JPEG through the shared save helper. On a decode or write failure, callers get null or the path
 * they passed in, never an exception. tryDecodeBitmap reads only the header, to tell whether a
 * path holds a readable picture.
 */
package com.jalnolio.hive.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImageUtil {

    private static final int MAX_SIDE = 1280;

    /** The picture scaled down to at most 1280 pixels a side and saved as a JPEG in target; null when it can't be read. */
    public static File getCompressBitmap(String srcPath, File target) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads the header only and allocates no pixels, so a huge picture costs
        // nothing to measure.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(srcPath, options);
        // A missing or non-image file leaves the sizes non-positive.
        if (options.outWidth <= 0 || options.outHeight <= 0) return null;
        // Sampling only doubles, so a 4000x3000 picture goes 4000 to 2000 to 1000 and decodes at
        // sample 4 as about 1000x750.
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) sample *= 2;
        // Fresh options turn inJustDecodeBounds off again, so this decode returns pixels.
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(srcPath, options);
        if (bitmap == null) return null;
        return save(bitmap, target) ? target : null;
    }

    /** The path of an upright copy of the picture, or the path itself when it needs no turning. */
    public static String getRotatedBitmap(String path) {
        int degrees;
        try {
            // With no orientation tag the default is normal, which turns out as 0 degrees.
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Orientations other than the three rotations, mirrored ones included, fall to 0 and
            // are returned untouched.
            degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                    : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                    : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
        } catch (IOException e) {
            degrees = 0;
        }
        if (degrees == 0) return path;
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) return path;
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // A 90 or 270 degree turn swaps the width and height, and the true flag filters the result
        // smoothly.
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // Each call writes a new time-stamped file in the photo cache folder.
        File target = new File(FileUtil.getCacheFolder(App.getContext(), "photo"), "rotated_" + System.currentTimeMillis() + ".jpg");
        return save(rotated, target) ? target.getAbsolutePath() : path;
    }

    public static boolean tryDecodeBitmap(String path) {
        if (path == null) return false;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options.outWidth > 0 && options.outHeight > 0;
    }

    /**
     * Writes JPEG at quality 80 and reports false when the stream can't be opened or written, or
     * when compress itself fails.
     */
    private static boolean save(Bitmap bitmap, File target) {
        try (OutputStream out = new FileOutputStream(target)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } catch (IOException e) {
            return false;
        }
    }
}
