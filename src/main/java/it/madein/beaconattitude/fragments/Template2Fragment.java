/*
 * Shows an editing screen for a beacon template's custom HTML and CSS, filled from the static
 * TemplateModel that callers set before the view is built. initView wires up the back, save and
 * help controls and the fonts. It also sets up hint labels whose visibility follows whether each
 * field is empty. Saving validates the HTML field and checks connectivity, then writes the trimmed
 * text back into the model and posts every model field to set_url.php. saveCallback then hides the
 * progress dialog and reports the outcome. requestHTMLFromURL can instead fill the HTML field with
 * the body markup of a downloaded page.
 */
package it.madein.beaconattitude.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import it.madein.beaconattitude.R;
import it.madein.beaconattitude.app.AppPreferences;
import it.madein.beaconattitude.model.TemplateModel;
import it.madein.beaconattitude.rest.ResponseElement;
import it.madein.beaconattitude.rest.RestRequestBuilder;
import it.madein.beaconattitude.rest.RunnableCallback;
import it.madein.beaconattitude.utils.CommonUtil;
import it.madein.beaconattitude.utils.FontUtil;
import it.madein.beaconattitude.utils.NetworkConnectionUtil;
import it.madein.beaconattitude.utils.Validation;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Template2Fragment extends BaseFragment {

    /**
     * Cached instance handed out by getInstance; once it exists, every later call returns this
     * same object, so its fields outlive a single display of the screen.
     */
    private static Template2Fragment fragment = null;

    public static Template2Fragment getInstance() {
        if (fragment == null) {
            fragment = new Template2Fragment();
        }
        return fragment;
    }

    /**
     * Shared model that must be assigned before onCreateView runs, because initView reads
     * eddystoneUrl, template2_html and template2_css from it with no null check; saveTemplate
     * writes the edited HTML and CSS back into it.
     */
    public static TemplateModel mTemplModel;

    TextView txt_back, txt_save;
    EditText edt_templ_add_html, edt_templ_add_css;
    TextView txt_templ_add_html1, txt_templ_add_html2;
    TextView txt_templ_add_css1, txt_templ_add_css2, txt_templ_add_css3;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_template2, container, false);

        initView(view);

        mActivity.setTitle(getString(R.string.title_mybeacons_str));

        return view;
    }

    private void initView(View view) {
        TextView txt_url_comment = (TextView) view.findViewById(R.id.txt_url_comment);
        TextView txt_url = (TextView) view.findViewById(R.id.txt_url);
        txt_back = (TextView) view.findViewById(R.id.txt_back);
        txt_save = (TextView) view.findViewById(R.id.txt_save);

        txt_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back only delegates to the hosting activity, so text typed since the last save
                // is neither sent nor copied into the model.
                mActivity.onBackPressed();
            }
        });
        txt_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveTemplate();
            }
        });

        TextView txt_title = (TextView) view.findViewById(R.id.txt_template2_name);
        TextView txt_desc = (TextView) view.findViewById(R.id.txt_template2_desc);

        edt_templ_add_html = (EditText) view.findViewById(R.id.edt_templ_add_html);
        txt_templ_add_html1 = (TextView) view.findViewById(R.id.txt_templ_add_html1);
        txt_templ_add_html2 = (TextView) view.findViewById(R.id.txt_templ_add_html2);

        edt_templ_add_css = (EditText) view.findViewById(R.id.edt_templ_add_css);
        txt_templ_add_css1 = (TextView) view.findViewById(R.id.txt_templ_add_css1);
        txt_templ_add_css2 = (TextView) view.findViewById(R.id.txt_templ_add_css2);
        txt_templ_add_css3 = (TextView) view.findViewById(R.id.txt_templ_add_css3);

        TextView txt_sub_title = (TextView) view.findViewById(R.id.txt_sub_title);
        LinearLayout layer_help_link = (LinearLayout) view.findViewById(R.id.layer_help_link);
        TextView txt_help_link1 = (TextView) view.findViewById(R.id.txt_help_link1);
        TextView txt_help_link2 = (TextView) view.findViewById(R.id.txt_help_link2);

        // The whole help row is the tap target, not just its two labels.
        layer_help_link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtil.openAttitudeHome(mActivity);
            }
        });

        FontUtil.setFont_AvenirMedium(txt_sub_title, FontUtil.FONT_TEMPL_TITLE_SIZE);
        FontUtil.setFont_AvenirBook(txt_help_link1, FontUtil.FONT_LINK_SIZE);
        FontUtil.setFont_AvenirBook(txt_help_link2, FontUtil.FONT_LINK_SIZE);
        FontUtil.setFont_AvenirRoman(txt_url_comment, FontUtil.FONT_TEMPL_URL_SIZE);
        FontUtil.setFont_AvenirRoman(txt_url, FontUtil.FONT_TEMPL_URL_SIZE);
        FontUtil.setFont_AvenirBook(txt_back, FontUtil.FONT_TEMPL_BUTTON_SIZE);
        FontUtil.setFont_AvenirBook(txt_save, FontUtil.FONT_TEMPL_BUTTON_SIZE);
        FontUtil.setFont_AvenirBook(txt_title, FontUtil.FONT_TEMPL_OPTION1_SIZE);
        FontUtil.setFont_AvenirBook(txt_desc, FontUtil.FONT_TEMPL_OPTION2_SIZE);
        FontUtil.setFont_AvenirBook(edt_templ_add_html, FontUtil.FONT_TEMPL_ATTITUDE_TEXT_SIZE);
        FontUtil.setFont_AvenirBook(txt_templ_add_html1, FontUtil.FONT_TEMPL_COMMENT1_SIZE);
        FontUtil.setFont_AvenirBook(txt_templ_add_html2, FontUtil.FONT_TEMPL_COMMENT2_SIZE);
        FontUtil.setFont_AvenirBook(edt_templ_add_css, FontUtil.FONT_TEMPL_ATTITUDE_TEXT_SIZE);
        FontUtil.setFont_AvenirBook(txt_templ_add_css1, FontUtil.FONT_TEMPL_COMMENT1_SIZE);
        FontUtil.setFont_AvenirBook(txt_templ_add_css2, FontUtil.FONT_TEMPL_COMMENT2_SIZE);
        FontUtil.setFont_AvenirBook(txt_templ_add_css3, FontUtil.FONT_TEMPL_COMMENT2_SIZE);

        txt_url.setText(mTemplModel.eddystoneUrl);

        // setText runs before the watcher is attached, so it does not fire onTextChanged; the
        // length check below sets the starting hint visibility instead, and template2_html must be
        // non-null for it.
        edt_templ_add_html.setText(mTemplModel.template2_html);
        if (mTemplModel.template2_html.length() == 0) {
            txt_templ_add_html1.setVisibility(View.VISIBLE);
            txt_templ_add_html2.setVisibility(View.VISIBLE);
        } else {
            txt_templ_add_html1.setVisibility(View.GONE);
            txt_templ_add_html2.setVisibility(View.GONE);
        }
        edt_templ_add_html.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Both HTML hint lines show only while the field is empty; deleting the last
                // character gives length 0 and brings them back, and typing one character hides
                // them.
                if (charSequence.length() == 0) {
                    txt_templ_add_html1.setVisibility(View.VISIBLE);
                    txt_templ_add_html2.setVisibility(View.VISIBLE);
                } else {
                    txt_templ_add_html1.setVisibility(View.GONE);
                    txt_templ_add_html2.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Same setup as the HTML field, but with three hint lines; template2_css must be non-null
        // for the length check.
        edt_templ_add_css.setText(mTemplModel.template2_css);
        if (mTemplModel.template2_css.length() == 0) {
            txt_templ_add_css1.setVisibility(View.VISIBLE);
            txt_templ_add_css2.setVisibility(View.VISIBLE);
            txt_templ_add_css3.setVisibility(View.VISIBLE);
        } else {
            txt_templ_add_css1.setVisibility(View.GONE);
            txt_templ_add_css2.setVisibility(View.GONE);
            txt_templ_add_css3.setVisibility(View.GONE);
        }

        edt_templ_add_css.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                if (charSequence.length() == 0) {
                    txt_templ_add_css1.setVisibility(View.VISIBLE);
                    txt_templ_add_css2.setVisibility(View.VISIBLE);
                    txt_templ_add_css3.setVisibility(View.VISIBLE);
                } else {
                    txt_templ_add_css1.setVisibility(View.GONE);
                    txt_templ_add_css2.setVisibility(View.GONE);
                    txt_templ_add_css3.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /* Validating form */
    private boolean isValid() {
        // Only the HTML field is checked, so an empty CSS field is accepted; on failure the
        // keyboard is also hidden.
        boolean flag = true;
        if (!Validation.EmptyValidation(edt_templ_add_html, getString(R.string.str_no_html_error))) {
            flag = false;
            CommonUtil.hideKeyboard(edt_templ_add_html);
        }
        return flag;
    }

    /**
     * Runs when the set_url.php post finishes and hides the dialog that saveTemplate showed;
     * success means the status code equals the string "true", and any other value shows the
     * failure toast.
     */
    RunnableCallback saveCallback = new RunnableCallback() {
        @Override
        public void finish(ResponseElement result) {
            dlg_progress.hide();

            if (result.getStatusCode().equals("true")) {
                Toast.makeText(mActivity, R.string.save_success, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(mActivity, R.string.save_fail, Toast.LENGTH_SHORT).show();
            }
        }
    };

    private void saveTemplate() {

        // The keyboard is hidden before validation, so it goes down whether or not the save goes
        // ahead.
        CommonUtil.hideKeyboard(edt_templ_add_html);

        if (!isValid()) {
            return;
        }

        // The offline check comes before the progress dialog is shown, so this early return leaves
        // no dialog to hide.
        if (!NetworkConnectionUtil.isOnline()) {
            Toast.makeText(mActivity, R.string.str_network_error, Toast.LENGTH_LONG).show();
            return;
        }

        RestRequestBuilder mRequestBuilder = new RestRequestBuilder();
        // favicon is sent as an empty string when the model has no avatar, otherwise as Base64 PNG
        // text from convertImage.
        String image = "";
        if (mTemplModel.avatar != null) {
            image = convertImage(mTemplModel.avatar);
        }

        // Trimmed values go into the model before the request is built, so the request carries
        // exactly this text, e.g. "  <p>x</p>\n" becomes "<p>x</p>", and the model keeps it even
        // if the save then fails.
        mTemplModel.template2_html = edt_templ_add_html.getText().toString().trim();
        mTemplModel.template2_css = edt_templ_add_css.getText().toString().trim();

        // send request to server
        dlg_progress.show();
        // Every parameter is sent on each save: the other templates' fields (template1_image,
        // template1_text, template3_contact) go out empty, while template2_html and template2_css
        // carry the edits.
        mRequestBuilder.addUrlParam("set_url.php")
                .addParam("email", AppPreferences.readString("login_email", "")).addParam("idBeacon", mTemplModel.beaconID)
                .addParam("URLnumber", String.valueOf(mTemplModel.beaconNumber)).addParam("template", String.valueOf(mTemplModel.type))
                .addParam("favicon", image).addParam("text", mTemplModel.text)
                .addParam("title", mTemplModel.title).addParam("description", mTemplModel.description)
                .addParam("custom_url", mTemplModel.customUrl)
                .addParam("template1_image", "").addParam("template1_text", "")
                .addParam("template2_html", mTemplModel.template2_html).addParam("template2_css", mTemplModel.template2_css)
                .addParam("template3_contact", "")
                .sendPostRequest(saveCallback);
    }

    /**
     * Downloads a page and, when the response is not empty, replaces the HTML field with the
     * markup of the body's child elements.
     */
    private void requestHTMLFromURL(String url) {
        dlg_progress.show();
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] binaryData) {
                dlg_progress.hide();
                // Bytes are decoded as UTF-8 regardless of any charset in the response headers.
                String str = new String(binaryData, Charset.forName("UTF8"));
                if (!str.isEmpty()) {
                    Document doc = Jsoup.parse(str);
                    // Jsoup always builds a body element when parsing, so first() finds one even
                    // for fragment input.
                    Elements elements = doc.select("body");
                    Element element = elements.first();
                    // children() keeps only elements, so loose text directly inside body is
                    // dropped, e.g. a body of "hi<p>x</p>" yields "<p>x</p>"; if nothing is left,
                    // the field is not touched.
                    str = element.children().toString();
                    if (!str.isEmpty()) {
                        edt_templ_add_html.setText(str);
                        edt_templ_add_html.setGravity(Gravity.LEFT);
                        // Loaded markup is left-aligned and shown at the smaller comment font size
                        // rather than the field's usual size.
                        FontUtil.setFont_AvenirBook(edt_templ_add_html, FontUtil.FONT_TEMPL_COMMENT2_SIZE);
                    }
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] binaryData, Throwable throwable) {
                // Failure only hides the dialog; the field keeps its content and no message is
                // shown.
                dlg_progress.hide();
            }
        });
    }

    /**
     * Encodes the bitmap as PNG and then as Base64 text; PNG is lossless, so the quality of 100
     * has no effect, and Base64.DEFAULT inserts line breaks, which reach the favicon parameter
     * unchanged.
     */
    private String convertImage(Bitmap bmp) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);

        byte[] byteArray = byteArrayOutputStream.toByteArray();
        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }
}
