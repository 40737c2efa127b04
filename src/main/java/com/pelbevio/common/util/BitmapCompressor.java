package com.pelbevio.common.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.pelbevio.common.media.CacheDirs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Decodes image files at a reduced size, turns them upright by their EXIF orientation, and
 * compresses them to JPEG (as Base64 text or as a file in the image cache).
 */
public class BitmapCompressor {

    private static final int JPEG_QUALITY = 80;

    /**
     * JPEG of the image, decoded to at most maxNumOfPixels pixels and turned upright, as Base64
     * text; null if the file can't be decoded.
     */
    public static String compress(String path, int maxNumOfPixels) {
        Bitmap bitmap = decodeSampledBitmap(path, -1, maxNumOfPixels);
        if (bitmap == null) return null;
        bitmap = rotateBitmap(bitmap, readPictureDegree(path));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        return Base64Codec.encode(out.toByteArray());
    }

    public static String compressToBase64(String path, int maxNumOfPixels) {
        return compress(path, maxNumOfPixels);
    }

    /**
     * The image decoded for display reqWidth pixels wide; see decodeSampledBitmap(String, int,
     * boolean).
     */
    public static Bitmap compress(String path, int reqWidth, boolean exactWidth) {
        return decodeSampledBitmap(path, reqWidth, exactWidth);
    }

    /**
     * Decodes with the largest power-of-two sample size that keeps the image at most
     * maxNumOfPixels pixels (when maxNumOfPixels > 0) while its shorter side stays at least
     * minSideLength (when minSideLength > 0). Null if the file can't be decoded.
     */
    public static Bitmap decodeSampledBitmap(String path, int minSideLength, int maxNumOfPixels) {
        BitmapFactory.Options options = readBounds(path);
        options.inSampleSize = computeSampleSize(options.outWidth, options.outHeight, minSideLength, maxNumOfPixels);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Decodes with the largest power-of-two sample size that keeps the width at least reqWidth.
     * With exactWidth, an image still wider than reqWidth is then scaled to reqWidth, keeping its
     * aspect ratio. Null if the file can't be decoded.
     */
    public static Bitmap decodeSampledBitmap(String path, int reqWidth, boolean exactWidth) {
        BitmapFactory.Options options = readBounds(path);
        int sampleSize = 1;
        if (reqWidth > 0) {
            while (options.outWidth / (sampleSize * 2) >= reqWidth) {
                sampleSize *= 2;
            }
        }
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap != null && exactWidth && reqWidth > 0 && bitmap.getWidth() > reqWidth) {
            int height = Math.max(1, (int) ((long) bitmap.getHeight() * reqWidth / bitmap.getWidth()));
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, reqWidth, height, true);
            if (scaled != bitmap) bitmap.recycle();
            bitmap = scaled;
        }
        return bitmap;
    }

    /**
     * Rotation in degrees (0, 90, 180 or 270) that the file's EXIF orientation asks for; 0 when
     * there is none or the file can't be read.
     */
    public static int readPictureDegree(String path) {
        int degree = 0;
        try {
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
                default:
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return degree;
    }

    public static int readRotationDegree(String path) {
        return readPictureDegree(path);
    }

    public static int getRotationDegree(String path) {
        return readPictureDegree(path);
    }

    /**
     * The bitmap turned clockwise by degrees; the same bitmap when degrees is a multiple of 360 or
     * the bitmap is null.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
        if (bitmap == null || degrees % 360 == 0) return bitmap;
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (rotated != bitmap) bitmap.recycle();
        return rotated;
    }

    /**
     * Writes the image, decoded as decodeSampledBitmap(path, minSideLength, maxNumOfPixels) and
     * turned upright, as a JPEG file in the image cache. Returns that file's path, or null if the
     * image can't be decoded or written.
     */
    public static String compressImage(String path, int minSideLength, int maxNumOfPixels) {
        Bitmap bitmap = decodeSampledBitmap(path, minSideLength, maxNumOfPixels);
        if (bitmap == null) return null;
        return saveJpeg(rotateBitmap(bitmap, readPictureDegree(path)));
    }

    /** Writes the bitmap as a JPEG file in the image cache; returns that file's path, or null if it can't be written. */
    public static String saveJpeg(Bitmap bitmap) {
        File imageFile = CacheDirs.getImageFile();
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(imageFile);
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
                return null;
            }
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return imageFile.getPath();
    }

    private static BitmapFactory.Options readBounds(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options;
    }

    private static int computeSampleSize(int width, int height, int minSideLength, int maxNumOfPixels) {
        int sampleSize = 1;
        if (width <= 0 || height <= 0) return sampleSize;
        while (true) {
            int next = sampleSize * 2;
            long w = width / sampleSize;
            long h = height / sampleSize;
            boolean tooManyPixels = maxNumOfPixels > 0 && w * h > maxNumOfPixels;
            boolean nextKeepsMinSide = minSideLength <= 0 || Math.min(width / next, height / next) >= minSideLength;
            if (tooManyPixels && nextKeepsMinSide) {
                sampleSize = next;
            } else {
                break;
            }
        }
        return sampleSize;
    }
}
