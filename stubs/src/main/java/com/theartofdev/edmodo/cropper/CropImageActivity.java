/*
 * Small stand-in for com.theartofdev.edmodo.cropper (Android Image Cropper), written from this
 * app's calls: the crop screen, without a UI. It crops the picture to the largest centred
 * rectangle of the requested aspect ratio (or keeps it whole when none is set), saves it as a
 * PNG in the cache dir and returns that file's Uri (CropImage.getActivityResult reads it).
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * No screen is shown: the stub crops the centred rectangle at once, where the library lets the
 * user move and resize it first.
 */
public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Uri source = intent.getParcelableExtra(CropImage.EXTRA_SOURCE);
        int aspectX = intent.getIntExtra(CropImage.EXTRA_ASPECT_X, 0);
        int aspectY = intent.getIntExtra(CropImage.EXTRA_ASPECT_Y, 0);
        try {
            InputStream in = getContentResolver().openInputStream(source);
            Bitmap bitmap;
            try {
                bitmap = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
            if (bitmap == null) {
                throw new IOException("Cannot decode " + source);
            }

            if (aspectX > 0 && aspectY > 0) {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                int cropWidth = width;
                int cropHeight = (int) ((long) width * aspectY / aspectX);
                if (cropHeight > height) {
                    cropHeight = height;
                    cropWidth = (int) ((long) height * aspectX / aspectY);
                }
                bitmap = Bitmap.createBitmap(bitmap, (width - cropWidth) / 2, (height - cropHeight) / 2,
                        Math.max(cropWidth, 1), Math.max(cropHeight, 1));
            }

            File file = new File(getCacheDir(), "cropped.png");
            FileOutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
            setResult(RESULT_OK, new Intent().putExtra(CropImage.EXTRA_RESULT, Uri.fromFile(file)));
        } catch (IOException | RuntimeException e) {
            Log.e("CropImageActivity", "Crop failed", e);
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
