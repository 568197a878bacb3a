/*
 * Drives MainActivity's login screen and its drawer with helpers inherited from AccountScreens,
 * which provide the activity main and the typing, tapping, waiting and fragment lookups used here.
 * Each test opens main on one fragment and acts on views inside the fragment container or the
 * drawer. It then checks the fragment shown, the latest toast or dialog, and the login keys kept
 * in AppPreferences. The login helper fills both fields before clicking, so no field keeps a value
 * from an earlier step.
 */
package it.madein.beaconattitude;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import it.madein.beaconattitude.activities.MainActivity;
import it.madein.beaconattitude.app.AppPreferences;
import it.madein.beaconattitude.fragments.HomeFragment;
import it.madein.beaconattitude.fragments.LoginFragment;
import it.madein.beaconattitude.fragments.MyBeaconsFragment;

/** Logging in against the back end, and logging out from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AccountScreens {

    /**
     * Both fields are retyped before the login button is clicked, so the click works on exactly
     * these two values.
     */
    private void login(String email, String password) {
        type(main.findViewById(R.id.fl_container), R.id.edt_email, email);
        type(main.findViewById(R.id.fl_container), R.id.edt_password, password);
        main.findViewById(R.id.txt_login).performClick();
    }

    @Test
    public void goodLoginIsStoredAndOpensMyBeacons() {
        open(null, MainActivity.FRAGMENT_LOGIN);
        // The email is padded with a space on each side, yet the stored email asserted below is
        // OWNER without them, so the login must trim its input.
        login(" " + OWNER + " ", "pass1234");
        // The back end answers later, so the test waits for My Beacons before it checks the toast
        // and the preferences.
        await(() -> shown() instanceof MyBeaconsFragment);
        assertEquals(main.getString(R.string.str_login_success), ShadowToast.getTextOfLatestToast());
        assertTrue(AppPreferences.readBoolean("login_status", false));
        assertEquals(OWNER, AppPreferences.readString("login_email", ""));
        // With "none" as the default, an empty result shows the key was written as an empty string
        // rather than left unset.
        assertEquals("", AppPreferences.readString("login_password", "none"));
        // The My Beacons row in the drawer is expected to become visible once the login succeeds.
        assertEquals(View.VISIBLE, main.findViewById(R.id.layer_mybeacons).getVisibility());
    }

    @Test
    public void badInputOfflineAndRefusedLoginStayOnLogin() {
        open(null, MainActivity.FRAGMENT_LOGIN);
        View login = main.findViewById(R.id.txt_login);
        // Each row is typed email, typed password, expected message. The first two rows pair a bad
        // email with a good password and the last two do the reverse, so each message comes from
        // the one bad field.
        String[][] cases = {
                {"", "pass1234", "Email address is not valid."},
                {"owner.example.com", "pass1234", "Email address is not valid."},
                {OWNER, "", "Please enter your password."},
                {OWNER, "abc", "Password length should be 4 or more digits."}};
        // Both fields are rewritten on every pass, so a case never inherits the previous row's
        // values.
        for (String[] c : cases) {
            type(main.findViewById(R.id.fl_container), R.id.edt_email, c[0]);
            type(main.findViewById(R.id.fl_container), R.id.edt_password, c[1]);
            tapExpecting(login, c[2]);
        }

        // The current network is saved so that it can be restored after the offline step.
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The email still holds OWNER from the last case, and this password passes the length
        // check, so only the missing network can stop the login here.
        type(main.findViewById(R.id.fl_container), R.id.edt_password, "wrong-password");
        tapExpecting(login, main.getString(R.string.str_network_error));

        // With the network back, the same inputs reach the back end, which refuses this password.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        login.performClick();
        awaitToast(R.string.str_login_fail);
        assertTrue(shown() instanceof LoginFragment);
        // The default is true, so a false result means login_status was stored as false.
        assertFalse(AppPreferences.readBoolean("login_status", true));
    }

    @Test
    public void logoutAsksThenLeavesMyBeacons() {
        // main opens already logged in as OWNER, so the drawer's login row reads as logout.
        open(OWNER, MainActivity.FRAGMENT_MY_BEACONS);
        TextView loginRow = main.findViewById(R.id.txt_login);
        assertEquals(main.getString(R.string.str_logout), loginRow.getText().toString());

        // Cancel comes first and OK second. Login_status must stay true after cancel and turn
        // false after OK, which the comparison with button == R.id.btn_cancel at the end of each
        // pass checks.
        for (int button : new int[]{R.id.btn_cancel, R.id.btn_ok}) {
            // The toolbar opens the drawer, and the login row, now labelled logout, asks for
            // confirmation in a dialog.
            main.findViewById(R.id.layer_toolbar).performClick();
            main.findViewById(R.id.layer_login).performClick();
            // Half a second passes on the main looper before the latest dialog is read.
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals(main.getString(R.string.str_confirm_logout),
                    ((TextView) dialog.findViewById(R.id.txt_message)).getText().toString());
            dialog.findViewById(button).performClick();
            assertFalse(dialog.isShowing());
            assertEquals(button == R.id.btn_cancel, AppPreferences.readBoolean("login_status", false));
        }

        // After the logout is confirmed, home is shown, the row reads login again and My Beacons
        // is hidden.
        assertTrue(shown() instanceof HomeFragment);
        assertEquals(main.getString(R.string.str_logout_success), ShadowToast.getTextOfLatestToast());
        assertEquals(main.getString(R.string.str_login), loginRow.getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.layer_mybeacons).getVisibility());
    }
}
