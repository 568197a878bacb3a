/*
 * Tests the three template editors reached from My Beacons under the OWNER account. Each test
 * first taps save with a missing or invalid field and expects the matching error toast from
 * tapExpecting. It then types valid values, saves, and reads back what the back end holds for that
 * URL number through held. open, row, shown, type, tapExpecting, held, awaitToast and main come
 * from AccountScreens.
 */
package it.madein.beaconattitude;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import it.madein.beaconattitude.activities.MainActivity;
import it.madein.beaconattitude.fragments.Template1Fragment;
import it.madein.beaconattitude.fragments.Template2Fragment;
import it.madein.beaconattitude.fragments.Template3Fragment;

/** The template editors check their fields and save them to the back end. */
@RunWith(RobolectricTestRunner.class)
public class TemplateTest extends AccountScreens {

    /** Opens My Beacons and taps the template's row of URL number (1 or 2); returns the editor's view. */
    private View edit(int number, int templateRow, Class<?> editor) {
        open(OWNER, MainActivity.FRAGMENT_MY_BEACONS);
        // Rows are zero-based, so URL number 2 is row(1).
        row(number - 1).findViewById(templateRow).performClick();
        assertTrue(editor.isInstance(shown()));
        // The editor's root view is returned, so a test can find its fields and its save button.
        return shown().getView();
    }

    private void save(View editor) {
        ShadowToast.reset();
        editor.findViewById(R.id.txt_save).performClick();
        awaitToast(R.string.save_success);
    }

    @Test
    public void template1TextIsRequiredAndSaved() throws Exception {
        View editor = edit(2, R.id.layer_template1, Template1Fragment.class);
        assertEquals("https://uuid.it/ab1202", ((TextView) editor.findViewById(R.id.txt_url)).getText().toString());
        assertEquals("Two for one", ((TextView) editor.findViewById(R.id.edt_templ_add_text)).getText().toString());
        type(editor, R.id.edt_templ_add_text, " ");
        tapExpecting(editor.findViewById(R.id.txt_save), main.getString(R.string.str_no_text_error));

        type(editor, R.id.edt_templ_add_text, "Three for two ");
        save(editor);
        JSONObject held = held(OWNER, 2);
        assertEquals("1", held.getString("template"));
        assertEquals("Three for two", held.getString("template1_text"));
    }

    @Test
    public void template2HtmlIsRequiredAndSavedWithCss() throws Exception {
        View editor = edit(1, R.id.layer_template2, Template2Fragment.class);
        tapExpecting(editor.findViewById(R.id.txt_save), main.getString(R.string.str_no_html_error));

        type(editor, R.id.edt_templ_add_html, "<h1>Sale</h1>");
        save(editor);
        // Saving without CSS stores an empty string, not a missing field.
        assertEquals("", held(OWNER, 1).getString("template2_css"));
        type(editor, R.id.edt_templ_add_css, "h1 { color: red; }");
        save(editor);
        JSONObject held = held(OWNER, 1);
        assertEquals("2", held.getString("template"));
        assertEquals("<h1>Sale</h1>", held.getString("template2_html"));
        assertEquals("h1 { color: red; }", held.getString("template2_css"));
        // Saving template 2 leaves the URL's text as the back-end data had it.
        assertEquals("Welcome to the shop", held.getString("text"));
    }

    @Test
    public void template3ContactMustBeAnEmailAndIsSaved() throws Exception {
        View editor = edit(1, R.id.layer_template3, Template3Fragment.class);
        tapExpecting(editor.findViewById(R.id.txt_save), main.getString(R.string.str_no_contact_error));
        type(editor, R.id.edt_templ_add_recipient, "shop at example");
        tapExpecting(editor.findViewById(R.id.txt_save), main.getString(R.string.str_contact_no_valid_error));

        type(editor, R.id.edt_templ_add_recipient, "info@shop.example");
        save(editor);
        JSONObject held = held(OWNER, 1);
        // The back end holds the template number as the string "3".
        assertEquals("3", held.getString("template"));
        assertEquals("info@shop.example", held.getString("template3_contact"));
    }
}
