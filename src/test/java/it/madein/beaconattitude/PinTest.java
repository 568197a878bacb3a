/*
 * Robolectric test of the pin icon in home rows. Clicking the icon adds a beacon to the pinned
 * table or removes it, and swaps the drawable between pin_fix and pin_release. Beta is pinned in
 * the database before the screen opens, so its row must read the table to start with pin_fix.
 * Alpha is then pinned and unpinned by two clicks on the same row.
 */
package it.madein.beaconattitude;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.madein.beaconattitude.activities.MainActivity;
import it.madein.beaconattitude.database.DBManager;
import it.madein.beaconattitude.model.BeaconModel;

/** The pin icon of a home row pins and unpins the beacon. */
@RunWith(RobolectricTestRunner.class)
public class PinTest {

    @Before
    public void setUp() throws Exception {
        Beacons.prepare();
    }

    @After
    public void tearDown() throws Exception {
        Beacons.close();
    }

    @Test
    public void pinIconAddsAndRemovesThePinnedRow() throws Exception {
        Beacons.pages.put("/a", "<title>Alpha</title>");
        Beacons.pages.put("/b", "<title>Beta</title>");
        BeaconModel pinned = new BeaconModel();
        pinned.eddystoneURL = "http://uuid.it/b";
        DBManager.getInstance().addNewBeaconInPinnedTable(pinned);
        MainActivity main = Beacons.open();
        Beacons.until(() -> Beacons.shows(main, "Alpha", "Beta"), "http://uuid.it/a", "http://uuid.it/b");
        assertEquals(R.drawable.pin_fix, icon(main, "Beta"));

        // The first click pins Alpha: its URL appears in the pinned table and its row's icon turns
        // to pin_fix.
        pin(main, "Alpha").performClick();
        assertTrue(DBManager.getInstance().isExistInPinnedTable("http://uuid.it/a"));
        assertEquals(R.drawable.pin_fix, icon(main, "Alpha"));

        pin(main, "Alpha").performClick();
        assertFalse(DBManager.getInstance().isExistInPinnedTable("http://uuid.it/a"));
        assertEquals(R.drawable.pin_release, icon(main, "Alpha"));
        assertTrue(DBManager.getInstance().isExistInPinnedTable("http://uuid.it/b"));
    }

    /**
     * Finds the img_pin ImageView inside the row with the given title, as looked up by
     * Beacons.row.
     */
    private static ImageView pin(MainActivity main, String title) {
        return Beacons.row(main, title).findViewById(R.id.img_pin);
    }

    private static int icon(MainActivity main, String title) {
        // Robolectric's drawable shadow records the resource id the drawable was created from.
        // Comparing that id to R.drawable.pin_fix or pin_release tells which icon the row shows.
        return shadowOf(pin(main, title).getDrawable()).getCreatedFromResId();
    }
}
