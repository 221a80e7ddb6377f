/*
 * Works with two folders. The app's cache folder image_cache receives the compressed copies, and
 * clearCacheImageDir empties it. The album folder under the public pictures folder receives camera
 * photos and crops. For upload, compressImage first has compressImagePixels shrink the pixels and
 * turn the picture upright, then lowers JPEG quality until the file fits the compression's target
 * size. getImageOptions, getCompressibilitySize and getFileLength estimate the same outcome
 * without writing anything, using the same compressSampleSize rule. Display goes through Universal
 * Image Loader, which must be initialised before loadImage runs.
 */
package com.elvania.crm.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.elvania.crm.data.constant.Common;
import com.elvania.crm.storage.MainApplication;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Image helpers: loading into views, reading and rotating bitmaps, compressing photos before they
 * are uploaded, and taking and cropping photos.
 */
public class ImageUtil {

    /**
     * Folder name under the app's cache folder; every file in it is deleted by clearCacheImageDir.
     */
    private static final String CACHE_IMAGE_DIR = "image_cache";

    private ImageUtil() {
    }

    /**
     * Shows the image of the address in the view with rounded corners of the given radius; the
     * resources (any may be null) show while loading, for an empty address and on failure.
     */
    public static void loadImage(String uri, ImageView imageView, int cornerRadius, Integer loadingRes, Integer emptyRes,
            Integer failRes, ImageLoadingListener listener) {
        // A null view is ignored without calling the loader.
        if (imageView == null) {
            return;
        }
        // Memory and disk caching are on for every image; RGB_565 takes two bytes per pixel
        // instead of four, but has no alpha, so transparent parts are not kept.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565);
        if (loadingRes != null) {
            builder.showImageOnLoading(loadingRes);
        }
        if (emptyRes != null) {
            builder.showImageForEmptyUri(emptyRes);
        }
        if (failRes != null) {
            builder.showImageOnFail(failRes);
        }
        // A radius of 0 or less keeps the loader's plain displayer.
        if (cornerRadius > 0) {
            builder.displayer(new RoundedBitmapDisplayer(cornerRadius));
        }
        ImageLoader.getInstance().displayImage(uri, imageView, builder.build(), listener);
    }

    /**
     * Shows an image, animated or not, in the view.
     */
    public static void parseAnimateImage(String uri, ImageView imageView) {
        // Same as loadImage with no placeholders, no rounding and no listener.
        loadImage(uri, imageView, 0, null, null, null, null);
    }

    public static Bitmap readBitmap(int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        // The stream is closed in the finally block, whether decoding succeeds or throws.
        InputStream in = MainApplication.getInstance().getResources().openRawResource(resId);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // closing a resource stream
            }
        }
    }

    /**
     * Reads the picture scaled down to about the given size.
     */
    public static Bitmap readBitmap(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size, not the pixels, so the sample size is chosen before
        // any memory is spent on the picture.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight, width, height);
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeFile(path, options);
    }

    private static int sampleSize(int outWidth, int outHeight, int width, int height) {
        int sample = 1;
        // A zero or negative target means no scaling.
        if (width <= 0 || height <= 0) {
            return sample;
        }
        // Doubles while both sides would still reach the target after halving, so the result is
        // never smaller than asked on either side. Example, 4000x3000 toward 1000x1000: at 2 the
        // halved sides are 2000 and 1500, so sample becomes 2; at 4 they would be 1000 and 750,
        // and 750 < 1000, so 2 is returned and the picture decodes as 2000x1500.
        while (outWidth / (sample * 2) >= width && outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        return sample;
    }

    /**
     * The rotation (0, 90, 180 or 270) the camera recorded for the photo.
     */
    public static int readPictureDegree(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            // Mirrored and other orientations fall to the default and count as 0, as does any file
            // that can't be read.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }

    public static Bitmap rotaingImageView(int degree, Bitmap bitmap) {
        // For 0 degrees the same bitmap comes back; otherwise a new bitmap is made, and the
        // original stays with the caller.
        if (bitmap == null || degree == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * The bounds and type of the picture and the sample size the compression uses for it.
     */
    public static BitmapFactory.Options getImageOptions(String path, Common.ImageCompressibility compressibility) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Reads bounds only, and the returned options keep inJustDecodeBounds true, so passing
        // them straight to a decode call yields no bitmap.
        BitmapFactory.decodeFile(path, options);
        // The sample comes from the file's byte length, not its pixel size, the same way
        // compressImagePixels picks it.
        options.inSampleSize = compressSampleSize(new File(path).length(), compressibility);
        if (options.inSampleSize > 1) {
            // outWidth and outHeight are replaced by the expected size after sampling; for
            // example, 4000x3000 at sample 4 reports 1000x750.
            options.outWidth = options.outWidth / options.inSampleSize;
            options.outHeight = options.outHeight / options.inSampleSize;
        }
        return options;
    }

    /**
     * The sample size that brings a file of that length near the target size of the compression
     * (each halving of the sides quarters the pixels).
     */
    private static int compressSampleSize(long length, Common.ImageCompressibility compressibility) {
        if (compressibility == null || compressibility.getValue() <= 0) {
            return 1;
        }
        int sample = 1;
        long size = length;
        // Each step assumes the bytes fall to a quarter. Example, with a target value of 300000
        // and a 2000000-byte file: the first step gives sample 2 and 500000, still over, so the
        // next gives sample 4 and 125000, which stops the loop; the result is 4.
        while (size > compressibility.getValue()) {
            sample *= 2;
            size /= 4;
        }
        return sample;
    }

    /**
     * About how many bytes the photo will have once compressed.
     */
    public static long getCompressibilitySize(String path, long length, Common.ImageCompressibility compressibility) {
        // Files already within the target, or with no target at all, keep their length.
        if (compressibility == null || compressibility.getValue() <= 0 || length <= compressibility.getValue()) {
            return length;
        }
        int sample = compressSampleSize(length, compressibility);
        // Divides by the square of the sample, matching compressSampleSize: the 2000000-byte file
        // above at sample 4 gives 125000.
        return length / ((long) sample * sample);
    }

    /**
     * The compressed and the original sizes, added up, of the photos.
     */
    public static long[] getFileLength(ArrayList<String> paths) {
        long standard = 0;
        long original = 0;
        if (paths != null) {
            for (String uri : paths) {
                String path = uri != null && uri.startsWith("file://") ? uri.substring("file://".length()) : uri;
                File file = new File(path);
                long length = file.length();
                original += length;
                standard += getCompressibilitySize(path, length, Common.ImageCompressibility.STANDARD);
            }
        }
        // Index 0 holds the estimated total at STANDARD compression, index 1 the real total.
        return new long[]{standard, original};
    }

    /**
     * A copy of the photo with fewer pixels (for the compression's target size), upright, as JPEG
     * in the image cache; the photo itself when it is small enough or can't be read.
     */
    public static File compressImagePixels(String path, Common.ImageCompressibility compressibility) {
        File source = new File(path);
        int sample = compressSampleSize(source.length(), compressibility);
        int degree = readPictureDegree(path);
        // With nothing to shrink or turn, the original file is returned, not a copy, so the result
        // may be the user's own photo rather than a cache file.
        if (sample <= 1 && degree == 0) {
            return source;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        // Unlike readBitmap, this decode keeps the default ARGB_8888 config.
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return source;
        }
        // The JPEG written below carries no orientation tag, so the turn has to be made on the
        // pixels for the copy to show upright.
        bitmap = rotaingImageView(degree, bitmap);
        // Time-stamped names keep copies of the same photo from overwriting each other; .jpg is
        // appended when the source name has another extension, since the data written is always
        // JPEG.
        File target = new File(getCacheImageDir(), "c_" + System.currentTimeMillis() + "_" + source.getName());
        if (!target.getName().toLowerCase(Locale.US).endsWith(".jpg")) {
            target = new File(target.getPath() + ".jpg");
        }
        // If writing fails, the original file is returned instead of the copy.
        return writeJpeg(bitmap, target, 90) ? target : source;
    }

    /**
     * A copy of the photo compressed toward the compression's target size.
     */
    public static File compressImage(String path, Common.ImageCompressibility compressibility) {
        File pixels = compressImagePixels(path, compressibility);
        // With no target, or when reducing the pixels was already enough, no quality pass runs.
        if (compressibility == null || compressibility.getValue() <= 0 || pixels.length() <= compressibility.getValue()) {
            return pixels;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(pixels.getPath());
        if (bitmap == null) {
            return pixels;
        }
        // Every quality try overwrites this same file.
        File target = new File(getCacheImageDir(), "q_" + System.currentTimeMillis() + ".jpg");
        int quality = 90;
        // Tries 90, 75, 60, 45 and 30, and stops at the first that fits; if none fits, the file
        // holds the quality-30 result and is returned anyway.
        while (quality >= 30) {
            if (!writeJpeg(bitmap, target, quality)) {
                // A failed write falls back to the pixel-reduced file rather than a half-written
                // one.
                return pixels;
            }
            if (target.length() <= compressibility.getValue()) {
                break;
            }
            quality -= 15;
        }
        return target;
    }

    private static boolean writeJpeg(Bitmap bitmap, File target, int quality) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(target);
            // compress returns false when encoding fails, and the callers treat that like a write
            // error.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // nothing more to write
                }
            }
        }
    }

    private static File getCacheImageDir() {
        // Lies inside the app's own cache folder, so the system may also clear it when storage
        // runs low.
        File dir = new File(MainApplication.getInstance().getContext().getCacheDir(), CACHE_IMAGE_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Deletes the compressed copies and the cached images.
     */
    public static void clearCacheImageDir() {
        File dir = getCacheImageDir();
        // Only files lying directly in the folder are deleted, and of the loader only the memory
        // cache is cleared.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        ImageLoader.getInstance().clearMemoryCache();
    }

    /**
     * The folder photos taken in the app are kept in, ending with a slash: the one the album names
     * as the app's own, under the pictures folder where the file provider's camera_photos address
     * points (PhotoAlbumActivity turns that address back into this folder).
     */
    public static String getAlbumDir() {
        // Lies on public external storage, where other apps such as the gallery can reach the
        // photos.
        File dir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES + "/winbonsiCRM");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath() + "/";
    }

    /**
     * A new empty file for a photo in the album folder.
     */
    public static File createImageFile() throws IOException {
        // The name is fixed to the second: a second call within the same second returns the same
        // existing file instead of a new one.
        String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg";
        File file = new File(getAlbumDir(), name);
        if (!file.exists() && !file.createNewFile()) {
            throw new IOException("can't create " + file);
        }
        return file;
    }

    /**
     * Opens the camera for a photo saved in the album folder; the photo's address (from Android N
     * on the file provider's content address, which the camera is let write), or null when no
     * camera app or no file could be had.
     */
    public static Uri takePhoto(Activity activity, int requestCode) {
        try {
            File file = createImageFile();
            Uri uri = Utils.isVersion(android.os.Build.VERSION_CODES.N) ? Utils.getFileUri(file) : Uri.fromFile(file);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Without the write grant, the camera app could not save into the content address.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            activity.startActivityForResult(intent, requestCode);
            // The address is returned as soon as the camera opens, before any photo exists; the
            // file stays empty until the camera writes to it.
            return uri;
        } catch (Exception e) {
            MainApplication.logger.error(Utils.getStackTrace(e));
            // Any failure, whether in creating the file or finding a camera app, gives null.
            return null;
        }
    }

    /**
     * Opens the crop screen for the picture (square when the ratio is 0) and returns the path the
     * cropped picture will be written to.
     */
    public static String cropImage(Activity activity, Uri uri, int requestCode, int outputX, int outputY) {
        File target = new File(getAlbumDir(), "crop_" + System.currentTimeMillis() + ".jpg");
        Uri output = Utils.isVersion(android.os.Build.VERSION_CODES.N) ? Utils.getFileUri(target) : Uri.fromFile(target);
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        // The aspect is always 1:1 here, whatever outputX and outputY are.
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        // With return-data false, the crop app writes to the output address instead of putting the
        // bitmap in the result intent.
        intent.putExtra("return-data", false);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // The grant flags cover the intent's data and clip data, so the output address goes into
        // the clip data too, which lets the crop app write to it.
        intent.setClipData(ClipData.newRawUri(MediaStore.EXTRA_OUTPUT, output));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            MainApplication.logger.error(Utils.getStackTrace(e));
        }
        // The path is returned even when the crop screen failed to open, so the file may never
        // exist.
        return target.getAbsolutePath();
    }

    /**
     * Tells the gallery about a new picture.
     */
    public static void galleryAddPic(String path) {
        if (path == null) {
            return;
        }
        Context context = MainApplication.getInstance().getContext();
        Uri uri = path.startsWith("file://") ? Uri.parse(path) : Uri.fromFile(new File(path));
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
        context.sendBroadcast(intent);
    }
}
