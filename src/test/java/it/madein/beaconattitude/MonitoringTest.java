/*
 * Runs BeaconMonitoringService against advertisements injected through Radio and pages served
 * through Beacons. It then checks the notifications posted on the service's static
 * NotificationManager, the beacons DBManager stores, and the screen MainActivity opens from a
 * notification. Each test prepares Beacons first and closes it in tearDown. Every MainActivity
 * built through open is kept in screens so that tearDown can destroy any still running. Time is
 * moved by idling the main looper: after each advertisement the tests let 1100 ms pass before they
 * look at the results.
 */
package it.madein.beaconattitude;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.webkit.WebView;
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

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import it.madein.beaconattitude.activities.MainActivity;
import it.madein.beaconattitude.app.BeaconAttitudeApp;
import it.madein.beaconattitude.database.DBManager;
import it.madein.beaconattitude.fragments.WebFragment;
import it.madein.beaconattitude.model.BeaconModel;
import it.madein.beaconattitude.service.BeaconMonitoringService;

/** Background monitoring notifies beacons and its notification opens the web screen. */
@RunWith(RobolectricTestRunner.class)
public class MonitoringTest {

    private static final String MAC = "00:11:22:33:44:55";
    /** A page this test serves, resolved by the Physical Web Service replacement. */
    private static final String PAGE = "http://uuid.it/m";
    /**
     * Every activity built through open, so that tearDown can reach them all.
     */
    private final List<ActivityController<MainActivity>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Beacons.prepare();
        // The page at "/m" carries the title and description that the notification is expected to
        // show as its title and sub text.
        Beacons.pages.put("/m", "<html><head><title>Page A</title><meta name=\"description\" content=\"About A\">"
                + "</head></html>");
    }

    /** The screens share static fragments (WebFragment.getInstance()), so none is left running. */
    @After
    public void tearDown() throws Exception {
        // An activity may already be destroyed by its test, as the first test does with opened, so
        // only live ones are taken through pause, stop and destroy.
        for (ActivityController<MainActivity> screen : screens)
            if (!screen.get().isDestroyed())
                screen.pause().stop().destroy();
        Beacons.close();
    }

    @Test
    public void newBeaconIsResolvedStoredNotifiedAndOpensWebScreen() throws Exception {
        startService(null);
        Radio.advertise(MAC, PAGE);
        // This lets the scan that receives the advertisement run. Fetching the page happens on
        // other threads, which awaitNotifications waits for.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        awaitNotifications(1);

        Notification n = notifications().get(0);
        assertEquals("Page A", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(PAGE, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("About A", n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        // The channel named by the notification must exist on the same manager, so the service
        // creates it before it posts.
        assertNotNull(BeaconMonitoringService.nm.getNotificationChannel(n.getChannelId()));
        // Resolving the page also stores the beacon, keyed by its URL, with the page title.
        assertEquals("Page A", DBManager.getInstance().getBeaconModel(PAGE).webTitle);

        // Tapping it while the app is closed: MainActivity starts on the web screen.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        // The saved intent is the one the notification's PendingIntent would start, so the
        // activity is built exactly as a tap would start it.
        ActivityController<MainActivity> opened = open(tap);
        assertEquals(PAGE, shownUrl(opened.get()));
        opened.pause().stop().destroy();

        // Tapping it while MainActivity runs on the home screen.
        ActivityController<MainActivity> running = open(null);
        // Clearing the static URL means shownUrl's equality check can pass only if newIntent sets
        // it again, not with a value left from the previous screen.
        WebFragment.mUrl = null;
        running.newIntent(tap);
        assertEquals(PAGE, shownUrl(running.get()));
    }

    @Test
    public void knownBeaconIsNotifiedAgainOnlyWhenLastSeenOverFiveMinutesAgo() throws Exception {
        // The stored beacon was last seen six minutes ago, which is beyond the five-minute limit.
        // Its first sighting therefore notifies, with the stored title "Known".
        BeaconModel stored = storeKnownBeacon("http://uuid.it/k");
        startService(null);

        Radio.advertise(MAC, stored.eddystoneURL);
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        assertEquals(1, notifications().size());
        assertEquals("Known", notifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Clearing the notifications makes an empty list after the second cycle mean that nothing
        // new was posted.
        BeaconMonitoringService.nm.cancelAll();

        // The next cycle starts 15 s after the first; the beacon was seen moments ago.
        ShadowLooper.idleMainLooper(14, TimeUnit.SECONDS);
        // The clock now stands at 1.1 s plus 14 s, which is 15.1 s and inside the second cycle.
        // The beacon's last sighting is only about 15 s old, well under five minutes, so no
        // notification is expected.
        Radio.advertise(MAC, stored.eddystoneURL);
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        assertTrue(notifications().isEmpty());
        assertTrue(DBManager.getInstance().updateLastTime(stored.eddystoneURL));
    }

    @Test
    public void destroyedServiceScansNoMore() {
        // The service is created, started and destroyed in one chain, before any cycle after the
        // first can run.
        Robolectric.buildService(BeaconMonitoringService.class).create().startCommand(0, 1).destroy();
        // Without the service, no cycle may start its scan again (the next would run at 15 s to 17 s).
        ShadowLooper.idleMainLooper(16, TimeUnit.SECONDS);
        // A scan that started anyway would have left its callback registered on the shadow
        // scanner.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void resultsAreIgnoredWhileTheHomeScreenIsOpen() {
        // Opening MainActivity only records the service start. Robolectric does not run the
        // service, so the test takes that intent and starts the service with it.
        open(null);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BeaconMonitoringService.class.getName(), started.getComponent().getClassName());
        startService(started);
        // Its own beacon: the home screen's lookup may answer after this test and update its row.
        BeaconModel stored = storeKnownBeacon("http://uuid.it/h");

        // The stored beacon was seen six minutes ago, so it would notify if the home screen were
        // not open.
        Radio.advertise(MAC, stored.eddystoneURL);
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        assertTrue(notifications().isEmpty());
        // An unchanged last-seen time shows the result was dropped completely, not just left
        // without a notification.
        assertEquals(stored.lastTime, DBManager.getInstance().getLastTime(stored.eddystoneURL));
    }

    @Test
    public void attitudeBeaconNotifiesItsPurchasedUrlsAndTemplateZeroOpensItsRedirect() throws Exception {
        // uuid.it favicons cannot be fetched here: the app's memory cache holds them already.
        Bitmap icon = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        // Both favicon keys are already in the app's memory cache, so the service needs no
        // download for either notification.
        BeaconAttitudeApp.getBitmapCacheManager().addBitmapToMemoryCache("https://uuid.it/ab1201/favicon.png", icon);
        BeaconAttitudeApp.getBitmapCacheManager().addBitmapToMemoryCache("https://uuid.it/ab1202/favicon.png", icon);
        startService(null);
        Radio.advertise(MAC, "https://uuid.it/ab1201");
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        // The single advertised URL leads to two notifications, one for each purchased URL of the
        // same beacon.
        awaitNotifications(2);

        Notification shop = notification("Shop");
        assertEquals("https://uuid.it/ab1201", shop.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Our shop front", shop.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        // The second notification's tap carries its own URL in the extra EK_EDDYSTONE_URL.
        assertEquals("https://uuid.it/ab1202",
                shadowOf(notification("Offer").contentIntent).getSavedIntent().getStringExtra("EK_EDDYSTONE_URL"));

        // The shop page uses template 0, so opening its notification shows the redirect URL titled
        // with the attitude text.
        MainActivity main = open(shadowOf(shop.contentIntent).getSavedIntent()).get();
        assertEquals("https://shop.example/welcome", shownUrl(main));
        assertEquals("Welcome to the shop", ((TextView) main.findViewById(R.id.txt_title)).getText().toString());
    }

    /** A beacon stored when it was last seen, 6 minutes ago. */
    private static BeaconModel storeKnownBeacon(String url) {
        BeaconModel stored = new BeaconModel();
        stored.type = 1;
        stored.eddystoneURL = url;
        stored.webTitle = "Known";
        // 6 × 60 × 1000 = 360 000 ms, past the 300 000 ms five-minute limit the known-beacon test
        // depends on.
        stored.lastTime = System.currentTimeMillis() - 6 * 60 * 1000;
        DBManager.getInstance().addNewBeacon(stored);
        return stored;
    }

    private ActivityController<MainActivity> open(Intent intent) {
        // setup takes the activity through create, start and resume, and the controller is
        // recorded for tearDown.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, intent).setup();
        screens.add(screen);
        return screen;
    }

    private static void startService(Intent intent) {
        // The service is started with flags 0 and start ID 1. With a null intent, this is how the
        // tests start it when no activity has done so.
        Robolectric.buildService(BeaconMonitoringService.class, intent).create().startCommand(0, 1);
    }

    private static List<Notification> notifications() {
        return shadowOf(BeaconMonitoringService.nm).getAllNotifications();
    }

    private static Notification notification(String title) {
        // The notifications are searched over a copy of the list, matching on the exact title
        // text.
        for (Notification n : new ArrayList<>(notifications()))
            if (title.equals(n.extras.getCharSequence(Notification.EXTRA_TITLE).toString()))
                return n;
        throw new AssertionError("no notification " + title);
    }

    /** Lets the servers answer (on other threads) and their callbacks run on the main thread. */
    private static void awaitNotifications(int count) throws InterruptedException {
        // The loop waits until at least count notifications exist. The equality check then fails
        // if more than count were posted.
        Beacons.until(() -> notifications().size() >= count);
        assertEquals(count, notifications().size());
    }

    /** The URL that the web screen of main shows (WebFragment.mUrl, loaded in its WebView). */
    private static String shownUrl(MainActivity main) {
        // The web screen must be the fragment in the container, and its WebView's last loaded URL
        // must equal the static WebFragment.mUrl.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fl_container) instanceof WebFragment);
        String loaded = shadowOf((WebView) main.findViewById(R.id.web_view)).getLastLoadedUrl();
        assertEquals(WebFragment.mUrl, loaded);
        return loaded;
    }
}
