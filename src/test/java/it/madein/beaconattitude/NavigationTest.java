/*
 * Builds MainActivity and moves through it with the drawer, SwitchFragment, onBackPressed and
 * notification intents. It checks which fragment the container holds, the static
 * MainActivity.mCurFragmentIndex and the row highlight colours. The idle helper draws each 16 ms
 * frame so that the drawer's slide finishes as it would on a screen. tapRow waits for the drawer
 * to open before it taps. The last test reports the monitoring service as already running and
 * makes unbinding throw, so that destroying the activity checks whether an unbind happens.
 */
package it.madein.beaconattitude;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import it.madein.beaconattitude.activities.MainActivity;
import it.madein.beaconattitude.app.AppConstant;
import it.madein.beaconattitude.app.AppPreferences;
import it.madein.beaconattitude.fragments.HomeFragment;
import it.madein.beaconattitude.fragments.LoginFragment;
import it.madein.beaconattitude.fragments.MyBeaconsFragment;
import it.madein.beaconattitude.fragments.PinnedBeaconsFragment;
import it.madein.beaconattitude.fragments.Template1Fragment;
import it.madein.beaconattitude.fragments.WebFragment;
import it.madein.beaconattitude.model.TemplateModel;
import it.madein.beaconattitude.service.BeaconMonitoringService;

/** The drawer opens the screens and marks the current one; back closes, pops, goes home and exits. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    /**
     * Set again by each test before any helper reads it.
     */
    private MainActivity main;

    private Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.fl_container);
    }

    /** Lets 500 ms of frames pass, drawing each, so that the drawer's slide runs as on a screen. */
    private void idle(long millis) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        for (long t = 0; t < millis; t += 16) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            main.getWindow().getDecorView().draw(canvas);
        }
    }

    /** Opens the drawer from the toolbar and taps the row. */
    private void tapRow(int rowId) {
        // The toolbar click opens the drawer. The assertion makes sure it is open before the row
        // is tapped.
        main.findViewById(R.id.layer_toolbar).performClick();
        idle(500);
        assertTrue(((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START));
        main.findViewById(rowId).performClick();
        idle(500);
    }

    private boolean highlighted(int labelId) {
        // A row counts as highlighted only when its label uses the select colour.
        return ((TextView) main.findViewById(labelId)).getCurrentTextColor()
                == main.getResources().getColor(R.color.text_nav_select_color);
    }

    @Test
    public void drawerRowsOpenTheirScreens() {
        // The preferences hold no login here, so the My Beacons row starts hidden.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, main.findViewById(R.id.layer_mybeacons).getVisibility());

        tapRow(R.id.layer_pin);
        assertTrue(shown() instanceof PinnedBeaconsFragment);
        assertTrue(highlighted(R.id.txt_pin));
        assertFalse(highlighted(R.id.txt_scan));

        tapRow(R.id.layer_about);
        assertTrue(shown() instanceof WebFragment);
        assertEquals(AppConstant.ABOUT_LINK, WebFragment.mUrl);
        assertTrue(highlighted(R.id.txt_about));

        tapRow(R.id.layer_login);
        assertTrue(shown() instanceof LoginFragment);
        assertEquals(main.getString(R.string.str_login), ((TextView) main.findViewById(R.id.txt_login)).getText().toString());

        // The login is written straight to the preferences, without the login screen. Reopening
        // the drawer and tapping the row then shows My Beacons, the logout label and the
        // highlight.
        AppPreferences.writeBoolean("login_status", true);
        AppPreferences.writeString("login_email", "user@example.com");
        tapRow(R.id.layer_mybeacons);
        assertEquals(View.VISIBLE, main.findViewById(R.id.layer_mybeacons).getVisibility());
        assertEquals(main.getString(R.string.str_logout), ((TextView) main.findViewById(R.id.txt_login)).getText().toString());
        assertTrue(shown() instanceof MyBeaconsFragment);
        assertTrue(highlighted(R.id.txt_mybeacons));

        tapRow(R.id.layer_scan);
        assertTrue(shown() instanceof HomeFragment);
        // Returning home leaves a single back stack entry, however many screens were opened
        // before.
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void backClosesPopsGoesHomeAndExitsOnSecondPress() throws InterruptedException {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        main.findViewById(R.id.layer_toolbar).performClick();
        idle(500);
        // Back with the drawer open closes the drawer only.
        main.onBackPressed();
        idle(500);
        assertFalse(drawer.isDrawerOpen(Gravity.START));

        // The web screen opened from home is popped back to it.
        main.SwitchFragment(MainActivity.FRAGMENT_WEB);
        // A web screen opened from home is expected on back to return to home and set the index
        // back to FRAGMENT_HOME.
        assertTrue(shown() instanceof WebFragment);
        main.onBackPressed();
        assertTrue(shown() instanceof HomeFragment);
        assertEquals(MainActivity.FRAGMENT_HOME, MainActivity.mCurFragmentIndex);

        // A template is popped back to My Beacons; other screens go home.
        main.SwitchFragment(MainActivity.FRAGMENT_MY_BEACONS);
        // Template1Fragment reads its static model, so one is assigned before the switch.
        Template1Fragment.mTemplModel = new TemplateModel();
        main.SwitchFragment(MainActivity.FRAGMENT_TEMPLATE1);
        assertTrue(shown() instanceof Template1Fragment);
        main.onBackPressed();
        assertTrue(shown() instanceof MyBeaconsFragment);
        // Back from My Beacons goes home, not to the template.
        main.onBackPressed();
        assertTrue(shown() instanceof HomeFragment);

        // On home, presses over 2 s apart (by the wall clock that the app reads) stay; two within 2 s exit.
        main.onBackPressed();
        // The sleep is real time because the app reads the wall clock. The first press waits, and
        // the second comes 2.1 s later, too late to exit. The third follows at once, within 2 s of
        // the second, and finishes the activity.
        Thread.sleep(2100);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /** The intent of a tapped beacon notification. */
    private static Intent tap(String url) {
        // Carries the extras that a beacon notification's tap sets: the flag, the URL and a title.
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("EK_FROM_NOTIFICATION", true)
                .putExtra("EK_EDDYSTONE_URL", url).putExtra("EK_EDDYSTONE_TITLE", "Page");
    }

    private String shownUrl() {
        return shadowOf((WebView) main.findViewById(R.id.web_view)).getLastLoadedUrl();
    }

    @Test
    public void notificationPagesOpenAboveTheScreenShownAndBackLeavesThem() {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        main = screen.get();
        main.SwitchFragment(MainActivity.FRAGMENT_PINNED);
        // A notification tapped on the pinned screen shows its page above it. Back returns to
        // pinned, with the index restored.
        screen.newIntent(tap("http://uuid.it/p"));
        assertEquals("http://uuid.it/p", shownUrl());
        main.onBackPressed();
        assertTrue(shown() instanceof PinnedBeaconsFragment);
        assertEquals(MainActivity.FRAGMENT_PINNED, MainActivity.mCurFragmentIndex);
        screen.pause().stop().destroy();

        // Started from one notification, then another is tapped: back leaves both pages, then goes home.
        screen = Robolectric.buildActivity(MainActivity.class, tap("http://uuid.it/p")).setup();
        main = screen.get();
        // Started from one notification and then sent another: two web pages are stacked, so the
        // first back shows a web page again and the second goes home.
        screen.newIntent(tap("http://uuid.it/q"));
        assertEquals("http://uuid.it/q", shownUrl());
        main.onBackPressed();
        assertTrue(shown() instanceof WebFragment);
        main.onBackPressed();
        assertTrue(shown() instanceof HomeFragment);
        screen.pause().stop().destroy();
    }

    @Test
    public void startedWhileTheServiceRunsItDestroysWithoutUnbinding() {
        Context app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, BeaconMonitoringService.class);
        // ActivityManager reports the monitoring service as already running.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(running));
        // As on a device, unbinding a connection that was never bound throws.
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceShouldThrowIllegalArgument(true);
        // Unbinding an unbound connection now throws, so this chain passes only if the activity
        // does not unbind during destroy.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
    }
}
