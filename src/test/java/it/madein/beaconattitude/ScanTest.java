/*
 * Tests the home screen: scanning, listing uuid.it beacons with metadata from their pages and the
 * back end, and refreshing by pull. A and B are uuid.it URLs, and only /a has a page, whose title,
 * description and relative icon link are set in setUp. Other tests cover dropping beacons unseen
 * for a minute, the Bluetooth enable request, cancelled or denied location permission, and asking
 * for beacon texts again after a request could not be sent or failed. The last two check that
 * recreating the activity leaves at most one scan callback, and that a slow earlier favicon load
 * does not replace a cached one.
 */
package it.madein.beaconattitude;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import it.madein.beaconattitude.activities.MainActivity;
import it.madein.beaconattitude.app.BeaconAttitudeApp;
import it.madein.beaconattitude.database.DBManager;
import it.madein.beaconattitude.model.BeaconModel;
import it.madein.beaconattitude.views.RectImageView;

/** The home screen scans, lists uuid.it beacons with the metadata the services give, and refreshes. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    static final String A = "http://uuid.it/a";
    static final String B = "http://uuid.it/b";

    @Before
    public void setUp() throws Exception {
        Beacons.prepare();
        Beacons.pages.put("/a", "<html><head><title>Alpha</title><meta name=description content='First page'>"
                + "<link rel=icon href=/a.png></head></html>");
    }

    @After
    public void tearDown() throws Exception {
        Beacons.close();
    }

    @Test
    public void listsBeaconsWithPageMetadataAndAttitudeTexts() throws Exception {
        MainActivity main = Beacons.open();
        // b has no page: the PWS leaves it unresolved. ab12's two URLs form one group, whose purchased
        // URLs come from getBeaconText.php. Beacons of other sites are not listed.
        Beacons.until(() -> Beacons.shows(main, "Alpha", "No web title", "Offer", "Shop"),
                A, B, "https://uuid.it/ab1202", "https://uuid.it/ab1201", "http://site.example/");

        // The rows are sorted before comparing, so the test does not depend on the order the
        // beacons were seen in.
        assertEquals(Arrays.asList("Alpha | First page", "No web title | No web description", "Offer | Today's offer",
                "Shop | Our shop front"), Beacons.rows(main).stream().sorted().collect(Collectors.toList()));
        assertEquals(1, main.mGroupedBeaconList.size());
        assertEquals("http://uuid.it/a.png", DBManager.getInstance().getBeaconModel(A).favIconUrl);
        assertEquals("Welcome to the shop", model(main, "https://uuid.it/ab1201").attitudeText);
        // Once beacons are listed the title reads title_home_str2; StartTest expects
        // title_home_str1 on a fresh home screen.
        assertEquals(main.getString(R.string.title_home_str2), ((TextView) main.findViewById(R.id.txt_title)).getText().toString());
    }

    @Test
    public void dropsBeaconsUnseenForAMinuteAndRescansOnPull() throws Exception {
        MainActivity main = Beacons.open();
        Beacons.until(() -> Beacons.rows(main).size() == 2, A, B);

        Beacons.run(15, () -> false, A); // B's last advertisements have come in
        model(main, B).lastTime -= 50_000;
        assertFalse(Beacons.run(15, () -> main.mBeaconModelList.size() < 2, A));
        // Another 10 000 ms makes 60 000 in all, past the limit, so B's row must go while A keeps
        // advertising.
        model(main, B).lastTime -= 10_000;
        Beacons.until(() -> Beacons.rows(main).size() == 1, A);
        assertEquals(Arrays.asList("Alpha | First page"), Beacons.rows(main));

        // A pull clears both the in-memory list and the stored beacons before scanning again. A
        // then comes back only because it is still advertising.
        Beacons.pull(main);
        assertTrue(main.mBeaconModelList.isEmpty());
        assertTrue(DBManager.getInstance().loadDatabase().isEmpty());
        Beacons.until(() -> main.mBeaconModelList.size() == 1, A);
    }

    @Test
    public void asksToEnableBluetoothAndClosesOnRefusal() throws Exception {
        // Bluetooth is off before the activity opens, so it must ask with ACTION_REQUEST_ENABLE.
        // Answering RESULT_CANCELED must make it finish.
        Radio.enable(false);
        MainActivity main = Beacons.open();

        Intent ask = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        shadowOf(main).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void cancelledOrDeniedLocationShowsTheNotice() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity main = Beacons.open();
        // A cancelled request gives no results; a pull asks again, and this time it is denied.
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode, new String[0], new int[0]);
        assertEquals(View.VISIBLE, main.findViewById(R.id.txt_permission).getVisibility());
        Beacons.pull(main);

        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(View.VISIBLE, main.findViewById(R.id.txt_permission).getVisibility());
        // After a denial the beacon list is hidden, the notice stays visible and a
        // permission_denied toast appears.
        assertEquals(View.GONE, main.findViewById(R.id.list_beacon).getVisibility());
        assertEquals(main.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void beaconTextsAreAskedAgainAfterARequestNotSentOrFailed() throws Exception {
        MainActivity main = Beacons.open();
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        String unknown = "https://uuid.it/zz9901"; // the back end has no text for it
        Beacons.until(() -> main.mGroupedBeaconList.size() == 1, unknown);

        shadowOf(connectivity).setActiveNetworkInfo(network);
        Beacons.pull(main);
        // Once the network is back, a pull must ask again. The back end knows nothing of this id,
        // so the request fails with the str_get_text_error toast.
        Beacons.until(() -> main.getString(R.string.str_get_text_error).equals(ShadowToast.getTextOfLatestToast()), unknown);
        // After that failure, a later beacon still gets its texts, so one failed request does not
        // stop the ones after it.
        Beacons.until(() -> Beacons.rows(main).contains("Shop | Our shop front"), unknown, "https://uuid.it/ab1201");
    }

    @Test
    public void recreatedHomeScreenLeavesNoScanRunning() throws Exception {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        // The 2200 ms point is, as the test comment says, after the first scan has ended and when
        // the next is due. That is where a recreate could leave the old activity's scan running.
        ShadowLooper.idleMainLooper(2200, TimeUnit.MILLISECONDS); // the first scan is over, the next is due
        screen.recreate();
        // The loop makes 40 steps of 100 ms, 4 s in all. After each step no more than one scan
        // callback may be registered with the LE scanner.
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().size() <= 1);
        }
    }

    @Test
    public void cachedFaviconIsNotReplacedByAnEarlierLoad() throws Exception {
        MainActivity main = Beacons.open();
        Bitmap cached = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        BeaconAttitudeApp.getBitmapCacheManager().addBitmapToMemoryCache("http://uuid.it/new.png", cached);

        RectImageView favicon = new RectImageView(main);
        // The resource URI load has not finished when the second showImage call asks for new.png,
        // which is already in the memory cache.
        favicon.showImage("android.resource://it.madein.beaconattitude/drawable/pin_fix"); // still loading
        favicon.showImage("http://uuid.it/new.png");
        Beacons.run(50, () -> false);
        // When the earlier load ends after the run, the avatar must still hold the cached bitmap,
        // not the pin_fix image.
        assertEquals(cached, ((BitmapDrawable) ((ImageView) favicon.findViewById(R.id.circle_avatar)).getDrawable()).getBitmap());
    }

    private static BeaconModel model(MainActivity main, String url) {
        // get() throws when no listed beacon has the URL, which fails the test.
        return main.mBeaconModelList.stream().filter(m -> m.eddystoneURL.equals(url)).findFirst().get();
    }
}
