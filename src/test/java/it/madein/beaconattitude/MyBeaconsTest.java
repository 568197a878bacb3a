/*
 * Opens My Beacons through the AccountScreens helpers for OWNER or an unknown account. It reads
 * the list rows filled from the back end and edits fields with type. It then checks the save
 * results that the back end holds, the validation messages, the basic and advanced toggle, and the
 * template editor opened from a row. Rows come from row(n), and field values are read back through
 * the text helper.
 */
package it.madein.beaconattitude;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import it.madein.beaconattitude.activities.MainActivity;
import it.madein.beaconattitude.fragments.Template3Fragment;

/** My Beacons lists the user's URLs from the back end, saves the custom page and opens the editors. */
@RunWith(RobolectricTestRunner.class)
public class MyBeaconsTest extends AccountScreens {

    /**
     * Reads the text of a TextView or EditText inside one list row.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void rowsComeFromTheBackEndAndTheCustomPageIsSaved() throws Exception {
        // The first row is the template-0 URL ending in 01 and the second is the one ending in 02;
        // the expected values follow that order.
        open(OWNER, MainActivity.FRAGMENT_MY_BEACONS);
        View first = row(0);
        View second = row(1);
        // Only the two purchased URLs of ab12 are served.
        assertEquals(2, ((ListView) main.findViewById(R.id.list_beacon)).getAdapter().getCount());
        assertEquals("https://uuid.it/ab1201", text(first, R.id.txt_url));
        assertEquals("Welcome to the shop", text(first, R.id.edt_attitude_text));
        assertEquals("https://shop.example/welcome", text(first, R.id.edt_redirect));
        // For template 0 the basic layer starts hidden. For the second row it starts visible, with
        // its redirect field disabled.
        assertEquals(View.GONE, first.findViewById(R.id.layer_basic).getVisibility());
        assertEquals("https://uuid.it/ab1202", text(second, R.id.txt_url));
        assertEquals(View.VISIBLE, second.findViewById(R.id.layer_basic).getVisibility());
        assertFalse(second.findViewById(R.id.edt_redirect).isEnabled());

        // Only the text and the redirect are changed; the template and the title must reach the
        // back end as they were.
        type(first, R.id.edt_attitude_text, "Come in");
        type(first, R.id.edt_redirect, "https://shop.example/new");
        first.findViewById(R.id.txt_save).performClick();
        awaitToast(R.string.save_success);
        // held(OWNER, 1) reads what the back end stored for OWNER's URL number 1 once the save
        // toast has shown.
        JSONObject held = held(OWNER, 1);
        assertEquals("Come in", held.getString("text"));
        assertEquals("https://shop.example/new", held.getString("custom_url"));
        assertEquals("0", held.getString("template"));
        assertEquals("Shop", held.getString("title"));
    }

    @Test
    public void customPageChecksEachField() {
        open(OWNER, MainActivity.FRAGMENT_MY_BEACONS);
        View first = row(0);
        // Each row is field, bad value, expected message. Every pass first refills all four fields
        // with valid values, so exactly one field is wrong. For example, "not a url" in the
        // redirect field gives the invalid-URL message, not the empty-URL one.
        Object[][] cases = {
                {R.id.edt_attitude_text, "", R.string.str_no_custom_text_error},
                {R.id.edt_redirect, "", R.string.str_no_custom_url_error},
                {R.id.edt_redirect, "not a url", R.string.str_custom_url_no_valid_error},
                {R.id.edt_web_title, "", R.string.str_no_title_error},
                {R.id.edt_web_desc, "", R.string.str_no_description_error}};
        for (Object[] c : cases) {
            type(first, R.id.edt_attitude_text, "Welcome");
            type(first, R.id.edt_redirect, "https://shop.example/welcome");
            type(first, R.id.edt_web_title, "Shop");
            type(first, R.id.edt_web_desc, "Our shop front");
            type(first, (Integer) c[0], (String) c[1]);
            tapExpecting(first.findViewById(R.id.txt_save), main.getString((Integer) c[2]));
        }
    }

    @Test
    public void basicAdvancedToggleAndTemplateRowOpensItsEditor() {
        open(OWNER, MainActivity.FRAGMENT_MY_BEACONS);
        View first = row(0);
        TextView toggle = first.findViewById(R.id.txt_basic);
        // While the advanced layer is shown, the toggle is labelled with the advanced-feature
        // text.
        assertEquals(main.getString(R.string.str_templ_button_advanced_feature), toggle.getText().toString());
        toggle.performClick();
        assertEquals(View.VISIBLE, first.findViewById(R.id.layer_basic).getVisibility());
        // Showing the basic layer also disables Save. Toggling back hides the layer and enables
        // Save again.
        assertFalse(first.findViewById(R.id.txt_save).isEnabled());
        assertEquals(main.getString(R.string.str_templ_button_basic_feature), toggle.getText().toString());
        toggle.performClick();
        assertEquals(View.GONE, first.findViewById(R.id.layer_basic).getVisibility());
        assertTrue(first.findViewById(R.id.txt_save).isEnabled());

        // The row's template 3 entry opens Template3Fragment, whose static model takes type 3, the
        // beacon ID and the row's number 1.
        first.findViewById(R.id.layer_template3).performClick();
        assertTrue(shown() instanceof Template3Fragment);
        assertEquals(3, Template3Fragment.mTemplModel.type);
        assertEquals("ab12", Template3Fragment.mTemplModel.beaconID);
        assertEquals(1, Template3Fragment.mTemplModel.beaconNumber);
    }

    @Test
    public void unknownAccountGetsTheConnectionAlert() {
        // The back end knows no such account, so the connection-failed alert shows and the list
        // stays empty.
        open("nobody@example.com", MainActivity.FRAGMENT_MY_BEACONS);
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(main.getString(R.string.Connectioin_failed),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals(0, ((ListView) main.findViewById(R.id.list_beacon)).getAdapter().getCount());
    }
}
