package it.madein.beaconattitude;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import it.madein.beaconattitude.activities.MainActivity;
import it.madein.beaconattitude.fragments.Template1Fragment;

/**
 * A picture from the gallery or the camera goes through the crop screen and becomes the
 * row's favicon (cropped square) or template 1's image (kept whole).
 */
@RunWith(RobolectricTestRunner.class)
public class PictureTest extends AccountScreens {

    /**
     * The device's media scanner: for an app targeting API 29 the system has it index a camera
     * intent's file output, and keeps the file's Uri here.
     */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            // Hands back a file Uri for the path it was asked to index.
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return out;
        }

        /**
         * Only call is used; the rest answer nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Bluetooth is on and the permissions granted, so the home screen behind asks for nothing:
     * fragments get activity results in the reverse order of their requests.
     */
    @Before
    public void deviceReady() {
        Radio.enable(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Registered under the media authority, so the system's lookup reaches this provider.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
    }

    /** The next intent started for a result that matches (the home screen's requests are skipped). */
    private Intent started(Predicate<Intent> match) {
        // Every intent it passes over is used up, so callers must ask in the order the app starts
        // them.
        for (ShadowActivity.IntentForResult r; (r = shadowOf(main).getNextStartedActivityForResult()) != null; ) {
            if (match.test(r.intent))
                return r.intent;
        }
        throw new AssertionError("not started");
    }

    /** Taps the image frame, then the chooser's button; returns the intent started with the action. */
    private Intent choose(View frame, int button, String action) {
        frame.performClick();
        Dialog chooser = ShadowDialog.getLatestDialog();
        chooser.findViewById(button).performClick();
        // Choosing a source must close the chooser.
        assertFalse(chooser.isShowing());
        return started(i -> action.equals(i.getAction()));
    }

    /** Writes a 60 x 30 PNG. */
    private static void photo(File file) throws Exception {
        // A 60 x 30 picture: a square crop comes out 30 x 30, and a whole picture stays 60 x 30.
        ImageIO.write(new BufferedImage(60, 30, BufferedImage.TYPE_INT_RGB), "png", file);
    }

    /** Answers the picker with data, runs the crop screen it opens, and hands its result back. */
    private void pickAndCrop(Intent picker, Intent data) {
        ShadowActivity shadow = shadowOf(main);
        // The result goes to the fragment that asked for it, and that fragment then starts the
        // crop screen.
        shadow.receiveResult(picker, Activity.RESULT_OK, data);
        Intent crop = started(i -> i.getComponent() != null
                && i.getComponent().getClassName().equals(CropImageActivity.class.getName()));
        CropImageActivity screen = Robolectric.buildActivity(CropImageActivity.class, crop).create().get();
        // The crop screen must finish at once with a result for the test to pass it on.
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        shadow.receiveResult(crop, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
    }

    /** The bitmap shown by a RectImageView. */
    private static Bitmap shownBy(View rectImageView) {
        ImageView image = rectImageView.findViewById(R.id.circle_avatar);
        // Assumes the image was set as a bitmap.
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    @Test
    public void galleryPictureBecomesTheSquareFavicon() throws Exception {
        open(OWNER, MainActivity.FRAGMENT_MY_BEACONS);
        View first = row(0);
        Intent gallery = choose(first.findViewById(R.id.layer_favicon), R.id.btn_gallery, Intent.ACTION_PICK);
        assertEquals("image/*", gallery.getType());

        File picked = new File(main.getCacheDir(), "picked.png");
        photo(picked);
        pickAndCrop(gallery, new Intent().setData(Uri.fromFile(picked)));
        Bitmap favicon = shownBy(first.findViewById(R.id.img_favicon));
        // The shorter side sets the square: 60 x 30 crops to 30 x 30.
        assertEquals(30, favicon.getWidth());
        assertEquals(30, favicon.getHeight());
    }

    @Test
    public void cameraPictureBecomesTemplate1Image() throws Exception {
        open(OWNER, MainActivity.FRAGMENT_MY_BEACONS);
        row(1).findViewById(R.id.layer_template1).performClick();
        View editor = shown().getView();
        Intent camera = choose(editor.findViewById(R.id.layer_image), R.id.btn_camera, MediaStore.ACTION_IMAGE_CAPTURE);

        // The camera would write to this output; the test writes the picture there in its place.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        photo(new File(output.getPath()));
        // A camera result carries no data; the picture is found through its output file.
        pickAndCrop(camera, null);
        Bitmap image = shownBy(editor.findViewById(R.id.img_templ_add_image));
        // Template 1 keeps the whole picture, 60 x 30.
        assertEquals(60, image.getWidth());
        assertEquals(30, image.getHeight());
        // The editor's model holds the same bitmap it shows.
        assertEquals(image, Template1Fragment.mTemplModel.template1_image);

        editor.findViewById(R.id.txt_save).performClick();
        awaitToast(R.string.save_success);
    }
}
