/*
 * Tests the pinned screen, reached by opening MainActivity and switching to FRAGMENT_PINNED. Rows
 * are put straight into the pinned table through pin(). A row with empty title and description
 * must get its page's metadata. A row with stored text keeps it until its page exists and a pull
 * runs. The ATTITUDE URL, which has no page, shows placeholder texts while its attitude text,
 * template and custom URL are stored. The second test checks that the pin icon asks first: the
 * negative button keeps the row, and the positive one removes it from both the table and the list.
 */
package it.madein.beaconattitude;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import it.madein.beaconattitude.activities.MainActivity;
import it.madein.beaconattitude.database.DBManager;
import it.madein.beaconattitude.model.BeaconModel;

/** The pinned screen lists the pinned table, resolves what is missing, refreshes and unpins. */
@RunWith(RobolectricTestRunner.class)
public class PinnedTest {

    /**
     * uuid.it address whose text, template and custom URL come from the back end rather than from
     * a page.
     */
    static final String ATTITUDE = "https://uuid.it/ab1201";

    @Before
    public void setUp() throws Exception {
        Beacons.prepare();
        Beacons.pages.put("/a", "<title>Alpha</title><meta name=description content='First page'>");
    }

    @After
    public void tearDown() throws Exception {
        Beacons.close();
    }

    @Test
    public void listsPinnedBeaconsAndResolvesMissingMetadata() throws Exception {
        pin("http://uuid.it/a", "", "");
        // c has stored texts and no page yet, so its row keeps "Old title | Old page" until /c is
        // added and a pull runs.
        pin("http://uuid.it/c", "Old title", "Old page");
        pin(ATTITUDE, "", "");
        MainActivity main = pinnedScreen();
        // ATTITUDE's page is out of reach, so the PWS leaves it unresolved; get_url_text.php gives its text.
        Beacons.until(() -> Beacons.rows(main).contains("Alpha | First page") && !stored(ATTITUDE).attitudeText.isEmpty());

        // The expected order a, c, ATTITUDE is the order in which the three were pinned.
        assertEquals(Arrays.asList("Alpha | First page", "Old title | Old page", "No web title | No web description"),
                Beacons.rows(main));
        assertEquals("Alpha", stored("http://uuid.it/a").webTitle);
        assertEquals("Welcome to the shop", stored(ATTITUDE).attitudeText);
        // templateType 0 and customUrl are the values the back end gives for ATTITUDE.
        assertEquals(0, stored(ATTITUDE).templateType);
        assertEquals("https://shop.example/welcome", stored(ATTITUDE).customUrl);

        Beacons.pages.put("/c", "<title>Gamma</title><meta name=description content='Third page'>");
        // c already has a title, so seeing "Gamma | Third page" shows that a pull refreshes stored
        // metadata, not only missing metadata.
        Beacons.pull(main);
        Beacons.until(() -> Beacons.rows(main).contains("Gamma | Third page"));
    }

    @Test
    public void pinAsksBeforeRemovingTheRow() throws Exception {
        pin("http://uuid.it/a", "Alpha", "First page");
        MainActivity main = pinnedScreen();
        Beacons.until(() -> Beacons.rows(main).size() == 1);

        Beacons.row(main, "Alpha").findViewById(R.id.img_pin).performClick();
        // The negative button dismisses the dialog without deleting, so the table still holds one
        // row.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(1, DBManager.getInstance().loadPinnedDatabase().size());

        Beacons.row(main, "Alpha").findViewById(R.id.img_pin).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The list is checked only after the main looper has run the work the positive button
        // queued.
        ShadowLooper.idleMainLooper();
        assertTrue(DBManager.getInstance().loadPinnedDatabase().isEmpty());
        assertTrue(Beacons.rows(main).isEmpty());
    }

    private static MainActivity pinnedScreen() {
        MainActivity main = Beacons.open();
        // The pinned fragment is shown only after the activity is open, replacing the home screen
        // it starts on.
        main.SwitchFragment(MainActivity.FRAGMENT_PINNED);
        return main;
    }

    private static void pin(String url, String title, String description) {
        BeaconModel model = new BeaconModel();
        model.type = 1;
        model.eddystoneURL = url;
        model.webTitle = title;
        model.webDescription = description;
        model.favIconUrl = title.isEmpty() ? "" : url + ".png";
        DBManager.getInstance().addNewBeaconInPinnedTable(model);
    }

    private static BeaconModel stored(String url) {
        // get() throws NoSuchElementException when the URL is not in the pinned table, which fails
        // the test.
        return DBManager.getInstance().loadPinnedDatabase().stream().filter(m -> m.eddystoneURL.equals(url))
                .findFirst().get();
    }
}
