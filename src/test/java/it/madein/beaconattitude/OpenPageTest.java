/*
 * Opens MainActivity through Beacons with a plain page and a template-0 beacon. It waits for both
 * home rows, taps each one and checks the web screen's loaded URL and title. Back returns to the
 * home list, which is awaited again before the second row is tapped.
 */
package it.madein.beaconattitude;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.madein.beaconattitude.activities.MainActivity;
import it.madein.beaconattitude.fragments.HomeFragment;

/** Tapping a home row opens its page in the web screen; back returns to the list. */
@RunWith(RobolectricTestRunner.class)
public class OpenPageTest {

    static final String A = "http://uuid.it/a";
    static final String SHOP = "https://uuid.it/ab1201";

    @Before
    public void setUp() throws Exception {
        Beacons.prepare();
        // The page at "/a" has only a title, so its home row is labelled Alpha.
        Beacons.pages.put("/a", "<title>Alpha</title>");
    }

    @After
    public void tearDown() throws Exception {
        Beacons.close();
    }

    @Test
    public void rowOpensItsPageOrItsRedirect() throws Exception {
        MainActivity main = Beacons.open();
        Beacons.until(() -> Beacons.shows(main, "Alpha", "Shop"), A, SHOP);

        Beacons.row(main, "Alpha").findViewById(R.id.layout_container).performClick();
        // A plain page loads its own URL, and the title bar shows the app's default title.
        assertPage(main, A, "beaconattitude");

        main.onBackPressed();
        assertEquals(MainActivity.FRAGMENT_HOME, MainActivity.mCurFragmentIndex);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fl_container) instanceof HomeFragment);
        // The list is rebuilt after back, so both rows are awaited again before one is tapped.
        Beacons.until(() -> Beacons.shows(main, "Alpha", "Shop"), A, SHOP);

        // Template 0: the redirect URL, titled with the attitude text.
        Beacons.row(main, "Shop").findViewById(R.id.layout_container).performClick();
        assertPage(main, "https://shop.example/welcome", "Welcome to the shop");
    }

    private static void assertPage(MainActivity main, String url, String title) {
        // Checks the static screen index, the URL last loaded into the WebView and the title bar
        // text.
        assertEquals(MainActivity.FRAGMENT_WEB, MainActivity.mCurFragmentIndex);
        assertEquals(url, shadowOf((WebView) main.findViewById(R.id.web_view)).getLastLoadedUrl());
        assertEquals(title, ((TextView) main.findViewById(R.id.txt_title)).getText().toString());
    }
}
