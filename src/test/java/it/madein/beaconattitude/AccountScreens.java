package it.madein.beaconattitude;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.squareup.picasso.PicassoProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import it.madein.beaconattitude.activities.MainActivity;
import it.madein.beaconattitude.app.AppPreferences;
import it.madein.beaconattitude.rest.RestAPI;
import it.madein.beaconattitude.rest.RestCommunicator;
import server.StubServer;

/**
 * Shared set-up of the account screens' tests: the stub back end with its shipped
 * data, MainActivity hosting the screens, and waiting for the replies of the background requests.
 * The screen is tall enough for My Beacons to show all its rows.
 */
@Config(qualifiers = "w400dp-h2000dp")
abstract class AccountScreens {

    static final String OWNER = "owner@example.com";

    ActivityController<MainActivity> controller;
    MainActivity main;

    @Before
    public void startServer() throws Exception {
        StubServer.start();
        // Picasso gets its context from this provider, so it must be registered before any screen
        // loads an image.
        Robolectric.setupContentProvider(PicassoProvider.class, "it.madein.beaconattitude.com.squareup.picasso");
    }

    /** Destroys the activity so that the screens it held can be shown by the next test. */
    @After
    public void destroyActivity() {
        // The controller is null when a test fails before open().
        if (controller != null)
            controller.pause().stop().destroy();
    }

    /** Starts MainActivity, logged in as email unless it is null, and switches to the screen. */
    void open(String email, int screen) {
        if (email != null) {
            // The preferences are written before the activity is built, so MainActivity starts
            // already logged in.
            AppPreferences.writeBoolean("login_status", true);
            AppPreferences.writeString("login_email", email);
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        main.SwitchFragment(screen);
    }

    /** Runs the main looper until the condition holds, failing after 5 s. */
    void await(BooleanSupplier condition) {
        // The limit uses wall-clock time because the replies arrive on real background threads,
        // not on looper time.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling runs the callbacks that have been posted; the sleep gives the request threads
            // real time to answer.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for a toast with the text of the string resource. */
    void awaitToast(int resId) {
        String text = main.getString(resId);
        // Only the latest toast is compared, so an earlier toast does not satisfy the wait.
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Taps the view and expects the toast at once (a check that sends nothing). */
    void tapExpecting(View view, String toast) {
        // The reset stops a toast from an earlier step from passing this check.
        ShadowToast.reset();
        view.performClick();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.fl_container);
    }

    /** Row i of My Beacons, once the list shows it. */
    View row(int i) {
        ListView list = main.findViewById(R.id.list_beacon);
        // getChildAt counts only rows that have been laid out, which is why the list is awaited
        // and the screen is tall.
        await(() -> list.getChildCount() > i);
        return list.getChildAt(i);
    }

    static void type(View parent, int id, String text) {
        ((EditText) parent.findViewById(id)).setText(text);
    }

    /** What the back end now holds for the user's URL number (1 to 3), as get_all_beacon.php answers it. */
    static JSONObject held(String email, int number) throws Exception {
        HashMap<String, String> params = new HashMap<>();
        params.put("email", email);
        // postMode returns an empty string on failure, which makes new JSONObject throw here.
        JSONArray data = new JSONObject(new RestCommunicator().postMode(RestAPI.BASE_URL + "/get_all_beacon.php", params))
                .getJSONArray("data");
        // URL number 1 is at index 0.
        return data.getJSONObject(number - 1);
    }
}
