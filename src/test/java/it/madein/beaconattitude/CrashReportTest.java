package it.madein.beaconattitude;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An uncaught crash's report is kept and offered by e-mail at the next start. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    @Test
    public void crashReportIsOfferedByMailAtNextStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A thread dies of an uncaught exception: the handler the app installed keeps the report.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("boom");
        }, "crashing");
        crashing.start();
        // The uncaught-exception handler runs on the dying thread, so join waits until the report
        // has been kept.
        crashing.join();
        // The crash itself starts nothing; the report waits for the next start.
        assertNull(shadowOf(app).getNextStartedActivity());

        // The next start of the app offers it once.
        app.onCreate();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"apps@vendor.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Auto Crash Report", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String report = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(report, report.contains("IllegalStateException: boom") && report.contains("Thread: crashing"));

        // A second start finds no report, so the report is offered only once.
        app.onCreate();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
