package it.madein.beaconattitude.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import it.madein.beaconattitude.app.AppConstant;
import it.madein.beaconattitude.app.BeaconAttitudeApp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * File, bitmap and device helpers.
 */
public class ResourceUtil {

    /**
     * Deletes the saved images under CACHE_IMAGE_DIRECTORY on external storage.
     */
    public static void deleteCacheDirectory() {
        deleteFiles(new File(Environment.getExternalStorageDirectory(), AppConstant.CACHE_IMAGE_DIRECTORY));
    }

    /**
     * Deletes the contents of the app's cache directory.
     */
    public static void deleteAppCacheData() {
        deleteFiles(BeaconAttitudeApp.getContext().getCacheDir());
    }

    /**
     * Deletes everything inside dir, keeping dir itself.
     */
    private static void deleteFiles(File dir) {
        // listFiles returns null for a plain file or an unreadable directory, which ends the
        // recursion.
        File[] files = dir.listFiles();
        if (files == null)
            return;
        for (File file : files) {
            deleteFiles(file);
            // Children are deleted first because a directory can only be deleted once it is empty;
            // failed deletes are ignored.
            file.delete();
        }
    }

    public static boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Decodes the image at uri, halving its size until neither side needs to exceed requiredSize.
     */
    public static Bitmap decodeUri(Context context, Uri uri, int requiredSize) throws FileNotFoundException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This first pass reads only the bounds and consumes the stream, so a second stream is
        // opened for the real decode.
        BitmapFactory.decodeStream(context.getContentResolver().openInputStream(uri), null, options);

        int scale = 1;
        // Example: for 2000x1500 and requiredSize 400, scale becomes 2, because at 4 the height
        // would be 375, which is below 400.
        while (options.outWidth / scale / 2 >= requiredSize && options.outHeight / scale / 2 >= requiredSize) {
            scale *= 2;
        }

        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inSampleSize = scale;
        return BitmapFactory.decodeStream(context.getContentResolver().openInputStream(uri), null, decodeOptions);
    }

    /**
     * Decodes the image file with the largest power-of-two sampling that keeps it at least
     * reqWidth x reqHeight.
     */
    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int sampleSize = 1;
        // Example: for 4000x3000 and a request of 1000x1000, sampleSize is 2, giving 2000x1500;
        // sampleSize 4 would drop the height to 750.
        while (options.outWidth / sampleSize / 2 >= reqWidth && options.outHeight / sampleSize / 2 >= reqHeight) {
            sampleSize *= 2;
        }

        // The same options object is reused, so inJustDecodeBounds must be cleared here, or the
        // second decode returns no bitmap.
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Saves the bitmap as PNG in dirPath/fileName, creating the directory when needed.
     */
    public static void saveBitmapToSdcard(Bitmap bitmap, String dirPath, String fileName) {
        File dir = new File(dirPath);
        // The result of mkdirs is ignored; a failure shows up when the file is opened, and that
        // exception is printed and swallowed.
        dir.mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(new File(dir, fileName));
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * External path of the database copy, next to the image cache.
     */
    public static String getDatabasePath() {
        // The leading slash is still joined as a child of the external storage directory.
        File dir = new File(Environment.getExternalStorageDirectory(), "/beaconattitude/");
        dir.mkdirs();
        return new File(dir, "beaconscan_database").getAbsolutePath();
    }
}
