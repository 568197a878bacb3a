package it.madein.beaconattitude;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import it.madein.beaconattitude.activities.MainActivity;
import it.madein.beaconattitude.fragments.HomeFragment;
import it.madein.beaconattitude.fragments.PinnedBeaconsFragment;
import it.madein.beaconattitude.fragments.WebFragment;
import server.StubServer;

/**
 * Shared set-up of the beacon screens' tests: the app's screen singletons reset, the stub servers,
 * Bluetooth on with location granted, and web pages that the test serves itself: every host but
 * localhost is reached through a local proxy that answers from {@link #pages} (404 otherwise), so
 * beacon URLs like http://uuid.it/a stay on this machine.
 */
final class Beacons {

    /** Page HTML by path, for any host. */
    static final Map<String, String> pages = new ConcurrentHashMap<>();

    private static HttpServer web;

    static void prepare() throws Exception {
        reset();
        StubServer.start();
        pages.clear();
        // Port 0 lets the system pick a free port, which is read back below for the proxy
        // settings.
        web = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        web.createContext("/", exchange -> {
            // Pages are looked up by path only, so the host in the requested URL does not matter.
            String page = pages.get(String.valueOf(exchange.getRequestURI().getPath()));
            byte[] body = page == null ? new byte[0] : page.getBytes(StandardCharsets.UTF_8);
            // A length of -1 sends no body; an empty page is therefore sent as a 200 with no body.
            exchange.sendResponseHeaders(page == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        web.start();
        for (String scheme : new String[] {"http", "https"}) {
            // These standard proxy properties route HttpURLConnection traffic through this server,
            // while the default http.nonProxyHosts keeps localhost direct.
            System.setProperty(scheme + ".proxyHost", "localhost");
            System.setProperty(scheme + ".proxyPort", String.valueOf(web.getAddress().getPort()));
        }

        Robolectric.setupContentProvider(PicassoProvider.class, "it.madein.beaconattitude.com.squareup.picasso");
        // Android requires location permission for Bluetooth scans, so it is granted before the
        // activity starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Radio.enable(true);
    }

    static void close() throws Exception {
        for (String scheme : new String[] {"http", "https"}) {
            // Clearing the properties restores direct connections for later tests in the same JVM.
            System.clearProperty(scheme + ".proxyHost");
            System.clearProperty(scheme + ".proxyPort");
        }
        web.stop(0);
        reset();
    }

    /** The app keeps its screens and the screen index in statics, which outlive a test's activity. */
    private static void reset() throws Exception {
        // The fragment fields are private statics, so reflection sets them; null makes getInstance
        // build a fresh screen.
        for (Class<?> screen : new Class<?>[] {HomeFragment.class, PinnedBeaconsFragment.class, WebFragment.class})
            set(screen, "fragment", null);
        set(MainActivity.class, "mOldFragmentIndex", -1);
        // mOldFragmentIndex is private and mCurFragmentIndex is public, hence the two ways of
        // setting -1.
        MainActivity.mCurFragmentIndex = -1;
        HomeFragment.mIsOpened = false;
    }

    static MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Lets time pass in 100 ms steps, with the given beacons advertising, until done (15 s at most). */
    static void until(BooleanSupplier done, String... urls) throws InterruptedException {
        // 150 steps of 100 ms give 15 s of looper time.
        assertTrue(run(150, done, urls));
    }

    /** Lets up to steps times 100 ms pass, with the given beacons advertising; tells whether done came. */
    static boolean run(int steps, BooleanSupplier done, String... urls) throws InterruptedException {
        for (int i = 0; i < steps && !done.getAsBoolean(); i++) {
            for (int b = 0; b < urls.length; b++)
                Radio.advertise(String.format("00:11:22:33:44:%02X", b), urls[b]);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            // The real sleep lets the lookup threads answer between steps.
            Thread.sleep(20);
        }
        return done.getAsBoolean();
    }

    /** The rows that the shown list displays, as "title | description". */
    static List<String> rows(MainActivity main) {
        ViewGroup list = main.findViewById(R.id.list_beacon);
        List<String> rows = new ArrayList<>();
        // A hidden or missing list gives no rows instead of failing.
        for (int i = 0; list != null && list.getVisibility() == View.VISIBLE && i < list.getChildCount(); i++)
            rows.add(text(list.getChildAt(i), R.id.text_web_title) + " | " + text(list.getChildAt(i), R.id.text_web_desc));
        return rows;
    }

    /** Whether the shown list has a row titled with each of titles (a row shows its URL until its lookup answers). */
    static boolean shows(MainActivity main, String... titles) {
        List<String> shown = new ArrayList<>();
        for (String row : rows(main))
            shown.add(row.substring(0, row.indexOf(" | ")));
        return shown.containsAll(Arrays.asList(titles));
    }

    /** The row whose title is title. */
    static View row(MainActivity main, String title) {
        ViewGroup list = main.findViewById(R.id.list_beacon);
        for (int i = 0; i < list.getChildCount(); i++)
            if (text(list.getChildAt(i), R.id.text_web_title).equals(title))
                return list.getChildAt(i);
        throw new AssertionError("no row " + title + " in " + rows(main));
    }

    /** Pulls the shown list down from its top, as a finger would to refresh it. */
    static void pull(MainActivity main) {
        View list = main.findViewById(R.id.list_beacon);
        // MotionEvent.obtain takes view-local pixels; the pull starts at y 10 with the list at its
        // top.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 60; y <= 600; y += 60)
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, y, 0));
        // Releasing at y 600 is a 590 px pull, which exceeds 80 dp at any density below 7.375.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 600, 0));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void set(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        // The target is null because the fields are static.
        field.set(null, value);
    }
}
