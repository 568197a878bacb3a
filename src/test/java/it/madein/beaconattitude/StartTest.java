/*
 * Tests the launch path. SplashActivity asks for five permissions in one request, clears the
 * stored scanned beacons, waits, then starts MainActivity and finishes. MainActivity must open on
 * HomeFragment with title_home_str1. The second test resumes the splash twice with nothing
 * granted, and expects exactly one permission request and one start of MainActivity. shownTexts
 * only prints the visible texts of the started screen.
 */
package it.madein.beaconattitude;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import it.madein.beaconattitude.activities.MainActivity;
import it.madein.beaconattitude.activities.SplashActivity;
import it.madein.beaconattitude.database.DBManager;
import it.madein.beaconattitude.fragments.HomeFragment;
import it.madein.beaconattitude.model.BeaconModel;

/** The launcher asks for its permissions, clears the stored scans, then opens the home screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashAsksPermissionsThenOpensHome() {
        BeaconModel stored = new BeaconModel();
        stored.eddystoneURL = "https://uuid.it/abcd01";
        DBManager.getInstance().addNewBeacon(stored);

        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        ShadowActivity shadow = shadowOf(splash.get());
        assertEquals(5, shadow.getLastRequestedPermission().requestedPermissions.length);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadow.getNextStartedActivity().getAction());
        assertEquals(null, shadow.getNextStartedActivity());

        shadowOf(splash.get().getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Pausing and resuming acts as the return from the permission dialog, now with all five
        // granted. The next 2 s give the splash time to start home.
        splash.pause().resume();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        Intent next = shadow.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
        assertTrue(DBManager.getInstance().loadDatabase().isEmpty());

        // MainActivity is built with the intent the splash started, as the system would pass it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertNotNull(main.getSupportFragmentManager().findFragmentById(R.id.fl_container));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fl_container) instanceof HomeFragment);
        // mCurFragmentIndex is static, so it is read on the class, not on the instance.
        assertEquals(MainActivity.FRAGMENT_HOME, MainActivity.mCurFragmentIndex);
        assertEquals(main.getString(R.string.title_home_str1),
                ((TextView) main.findViewById(R.id.txt_title)).getText().toString());
        // The printout is only for reading the test output; nothing is asserted on it.
        System.out.println("The started app shows:" + shownTexts(main.getWindow().getDecorView()));
    }

    @Test
    public void deniedPermissionsAreAskedOnceAndAPauseDoesNotOpenHomeTwice() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        ShadowActivity shadow = shadowOf(splash.get());
        splash.pause().resume(); // back from the dialog, nothing granted
        // One second passes between the two resumes, so the second falls while the first one's
        // wait is still running.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        splash.pause().resume(); // screen off and on
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        // Latest first: one start of MainActivity, after one request.
        assertEquals(MainActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        // Only one permission request was started, although the second resume also found nothing
        // granted.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadow.getNextStartedActivity().getAction());
        assertEquals(null, shadow.getNextStartedActivity());
    }

    /** The texts of the views on screen, as a person sees them. */
    private static String shownTexts(View view) {
        // A hidden view adds nothing, and neither do its children, since the method returns before
        // visiting them.
        if (!view.isShown()) {
            return "";
        }
        // Any TextView, including its subclasses, is a leaf here. Each text goes on its own
        // indented line.
        if (view instanceof TextView) {
            return "\n  " + ((TextView) view).getText();
        }
        StringBuilder texts = new StringBuilder();
        // The loop condition also checks for ViewGroup, so any other leaf view gives an empty
        // string.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(shownTexts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }
}
