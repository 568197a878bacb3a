/*
 * Shows an editing screen for a beacon template that holds one recipient contact, filled from the
 * static TemplateModel set before the view is built. initView wires up the back, save and help
 * controls, the fonts, and hint labels that show only while the recipient field is empty. Saving
 * requires the field to pass Validation's empty and email checks, then checks connectivity. It
 * stores the trimmed contact in the model and posts all model fields to set_url.php. saveCallback
 * hides the progress dialog and reports the result.
 */
package it.madein.beaconattitude.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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

public class Template3Fragment extends BaseFragment {

    /**
     * Cached instance handed out by getInstance; once it exists, every later call returns this
     * same object.
     */
    private static Template3Fragment fragment = null;

    public static Template3Fragment getInstance() {
        if (fragment == null) {
            fragment = new Template3Fragment();
        }
        return fragment;
    }

    /**
     * Shared model that must be assigned before onCreateView runs, because initView reads
     * eddystoneUrl and template3_contact from it with no null check; saveTemplate writes the
     * edited contact back.
     */
    public static TemplateModel mTemplModel;

    TextView txt_back, txt_save;
    EditText edt_templ_add_recipient;
    TextView txt_templ_add_recipient1, txt_templ_add_recipient2, txt_templ_add_recipient3;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_template3, container, false);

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
                mActivity.onBackPressed();
            }
        });
        txt_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveTemplate();
            }
        });

        TextView txt_title = (TextView) view.findViewById(R.id.txt_template3_name);
        TextView txt_desc = (TextView) view.findViewById(R.id.txt_template3_desc);

        edt_templ_add_recipient = (EditText) view.findViewById(R.id.edt_templ_add_recipient);
        txt_templ_add_recipient1 = (TextView) view.findViewById(R.id.txt_templ_add_recipient1);
        txt_templ_add_recipient2 = (TextView) view.findViewById(R.id.txt_templ_add_recipient2);
        txt_templ_add_recipient3 = (TextView) view.findViewById(R.id.txt_templ_add_recipient3);

        // The two preview labels only get their fonts here; their text is not set in this class.
        TextView txt_recipient_preview1 = (TextView) view.findViewById(R.id.txt_recipient_preview1);
        TextView txt_recipient_preview2 = (TextView) view.findViewById(R.id.txt_recipient_preview2);

        TextView txt_sub_title = (TextView) view.findViewById(R.id.txt_sub_title);
        LinearLayout layer_help_link = (LinearLayout) view.findViewById(R.id.layer_help_link);
        TextView txt_help_link1 = (TextView) view.findViewById(R.id.txt_help_link1);
        TextView txt_help_link2 = (TextView) view.findViewById(R.id.txt_help_link2);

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
        FontUtil.setFont_AvenirBook(edt_templ_add_recipient, FontUtil.FONT_TEMPL_COMMENT1_SIZE);
        FontUtil.setFont_AvenirBook(txt_templ_add_recipient1, FontUtil.FONT_TEMPL_COMMENT1_SIZE);
        FontUtil.setFont_AvenirBook(txt_templ_add_recipient2, FontUtil.FONT_TEMPL_COMMENT2_SIZE);
        FontUtil.setFont_AvenirBook(txt_templ_add_recipient3, FontUtil.FONT_TEMPL_COMMENT2_SIZE);
        FontUtil.setFont_AvenirBook(txt_recipient_preview1, FontUtil.FONT_TEMPL_COMMENT1_SIZE);
        FontUtil.setFont_AvenirBook(txt_recipient_preview2, FontUtil.FONT_TEMPL_COMMENT2_SIZE);

        txt_url.setText(mTemplModel.eddystoneUrl);

        // setText runs before the watcher is attached and so does not fire onTextChanged; the
        // length check below sets the starting hint visibility, and template3_contact must be
        // non-null for it.
        edt_templ_add_recipient.setText(mTemplModel.template3_contact);
        if (mTemplModel.template3_contact.length() == 0) {
            txt_templ_add_recipient1.setVisibility(View.VISIBLE);
            txt_templ_add_recipient2.setVisibility(View.VISIBLE);
            txt_templ_add_recipient3.setVisibility(View.VISIBLE);
        } else {
            txt_templ_add_recipient1.setVisibility(View.GONE);
            txt_templ_add_recipient2.setVisibility(View.GONE);
            txt_templ_add_recipient3.setVisibility(View.GONE);
        }

        edt_templ_add_recipient.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // All three hint lines show only while the field is empty and hide as soon as it
                // holds any character.
                if (charSequence.length() == 0) {
                    txt_templ_add_recipient1.setVisibility(View.VISIBLE);
                    txt_templ_add_recipient2.setVisibility(View.VISIBLE);
                    txt_templ_add_recipient3.setVisibility(View.VISIBLE);
                } else {
                    txt_templ_add_recipient1.setVisibility(View.GONE);
                    txt_templ_add_recipient2.setVisibility(View.GONE);
                    txt_templ_add_recipient3.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /* Validating form */
    private boolean isValid() {
        // The empty check returns early, so EmailValid only sees non-empty text and at most one of
        // the two error strings is raised per attempt.
        boolean flag = true;
        if (!Validation.EmptyValidation(edt_templ_add_recipient, getString(R.string.str_no_contact_error))) {
            flag = false;
            CommonUtil.hideKeyboard(edt_templ_add_recipient);
            return flag;
        }

        if (!Validation.EmailValid(edt_templ_add_recipient, getString(R.string.str_contact_no_valid_error))) {
            flag = false;
            CommonUtil.hideKeyboard(edt_templ_add_recipient);
        }
        return flag;
    }

    /**
     * Runs when the set_url.php post finishes and hides the dialog saveTemplate showed; only a
     * status code equal to the string "true" counts as success.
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

        // The keyboard is hidden first, so it goes down even when validation stops the save.
        CommonUtil.hideKeyboard(edt_templ_add_recipient);

        if (!isValid()) {
            return;
        }

        // The offline check comes before the progress dialog is shown, so this return leaves no
        // dialog to hide.
        if (!NetworkConnectionUtil.isOnline()) {
            Toast.makeText(mActivity, R.string.str_network_error, Toast.LENGTH_LONG).show();
            return;
        }

        RestRequestBuilder mRequestBuilder = new RestRequestBuilder();
        // favicon is an empty string without an avatar, otherwise Base64 PNG text from
        // convertImage.
        String image = "";
        if (mTemplModel.avatar != null) {
            image = convertImage(mTemplModel.avatar);
        }

        // The contact is trimmed only here, after validation has already run on the raw field
        // text, and it is stored in the model before the request whether or not the save succeeds.
        mTemplModel.template3_contact = edt_templ_add_recipient.getText().toString().trim();

        // send request to server
        dlg_progress.show();
        // All parameters are sent each time: template1 and template2 fields go out as empty
        // strings, so only template3_contact carries this screen's edit.
        mRequestBuilder.addUrlParam("set_url.php")
                .addParam("email", AppPreferences.readString("login_email", "")).addParam("idBeacon", mTemplModel.beaconID)
                .addParam("URLnumber", String.valueOf(mTemplModel.beaconNumber)).addParam("template", String.valueOf(mTemplModel.type))
                .addParam("favicon", image).addParam("text", mTemplModel.text)
                .addParam("title", mTemplModel.title).addParam("description", mTemplModel.description)
                .addParam("custom_url", mTemplModel.customUrl)
                .addParam("template1_image", "").addParam("template1_text", "")
                .addParam("template2_html", "").addParam("template2_css", "")
                .addParam("template3_contact", mTemplModel.template3_contact)
                .sendPostRequest(saveCallback);
    }

    /**
     * Encodes the bitmap as PNG and then Base64; PNG ignores the quality value of 100, and
     * Base64.DEFAULT output contains line breaks.
     */
    private String convertImage(Bitmap bmp) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);

        byte[] byteArray = byteArrayOutputStream.toByteArray();
        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }
}
