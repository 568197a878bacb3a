package it.madein.beaconattitude;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.stream.Collectors;

import it.madein.beaconattitude.activities.MainActivity;
import it.madein.beaconattitude.database.DBManager;
import it.madein.beaconattitude.model.BeaconModel;

/** Job 3: the home screen scans, lists uuid.it beacons with the metadata the services give, and refreshes. */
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
        Beacons.until(() -> Beacons.rows(main).size() == 4, A, B, "https://uuid.it/ab1202", "https://uuid.it/ab1201",
                "http://site.example/");

        assertEquals(Arrays.asList("Alpha | First page", "No web title | No web description", "Offer | Today's offer",
                "Shop | Our shop front"), Beacons.rows(main).stream().sorted().collect(Collectors.toList()));
        assertEquals(1, main.mGroupedBeaconList.size());
        assertEquals("http://uuid.it/a.png", DBManager.getInstance().getBeaconModel(A).favIconUrl);
        assertEquals("Welcome to the shop", model(main, "https://uuid.it/ab1201").attitudeText);
        assertEquals(main.getString(R.string.title_home_str2), ((TextView) main.findViewById(R.id.txt_title)).getText().toString());
    }

    @Test
    public void dropsBeaconsUnseenForAMinuteAndRescansOnPull() throws Exception {
        MainActivity main = Beacons.open();
        Beacons.until(() -> Beacons.rows(main).size() == 2, A, B);

        Beacons.run(15, () -> false, A); // B's last advertisements have come in
        model(main, B).lastTime -= 50_000;
        assertFalse(Beacons.run(15, () -> main.mBeaconModelList.size() < 2, A));
        model(main, B).lastTime -= 10_000;
        Beacons.until(() -> Beacons.rows(main).size() == 1, A);
        assertEquals(Arrays.asList("Alpha | First page"), Beacons.rows(main));

        Beacons.pull(main);
        assertTrue(main.mBeaconModelList.isEmpty());
        assertTrue(DBManager.getInstance().loadDatabase().isEmpty());
        Beacons.until(() -> main.mBeaconModelList.size() == 1, A);
    }

    @Test
    public void asksToEnableBluetoothAndClosesOnRefusal() throws Exception {
        Radio.enable(false);
        MainActivity main = Beacons.open();

        Intent ask = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        shadowOf(main).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void deniedLocationShowsTheNotice() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity main = Beacons.open();

        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(View.VISIBLE, main.findViewById(R.id.txt_permission).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.list_beacon).getVisibility());
        assertEquals(main.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast());
    }

    private static BeaconModel model(MainActivity main, String url) {
        return main.mBeaconModelList.stream().filter(m -> m.eddystoneURL.equals(url)).findFirst().get();
    }
}
