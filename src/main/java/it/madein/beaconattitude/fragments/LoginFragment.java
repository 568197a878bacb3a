/*
 * Shows the login form and signs the user in against the server. initView fills the email and
 * password fields from AppPreferences and wires the login button and help link. A tap on the
 * button runs onLogin, which stops early if isValid fails or there is no network. Otherwise it
 * shows the progress dialog and posts the credentials to login.php. loginCallback then hides the
 * dialog and records the outcome in AppPreferences, and on success moves to the My Beacons screen.
 */
package it.madein.beaconattitude.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import it.madein.beaconattitude.R;
import it.madein.beaconattitude.activities.MainActivity;
import it.madein.beaconattitude.app.AppConstant;
import it.madein.beaconattitude.app.AppPreferences;
import it.madein.beaconattitude.rest.ResponseElement;
import it.madein.beaconattitude.rest.RestRequestBuilder;
import it.madein.beaconattitude.rest.RunnableCallback;
import it.madein.beaconattitude.utils.CommonUtil;
import it.madein.beaconattitude.utils.FontUtil;
import it.madein.beaconattitude.utils.NetworkConnectionUtil;
import it.madein.beaconattitude.utils.Validation;

public class LoginFragment extends BaseFragment {

    private static LoginFragment fragment = null;

    /**
     * Assigned in initView on every onCreateView; onLogin, isValid and loginCallback read these
     * fields later, so they hold the views of the most recently created layout.
     */
    EditText edt_email, edt_password;

    /**
     * Keeps one cached instance in the static field, so callers always get the same fragment
     * object and its fields.
     */
    public static LoginFragment getInstance() {
        if (fragment == null) {
            fragment = new LoginFragment();
        }
        return fragment;
    }

    public LoginFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        initView(view);
        mActivity.setTitle(getString(R.string.title_login_str));
        return view;
    }

    private void initView(View v) {
        // Both values default to an empty string when the key has never been written, which leaves
        // the fields blank on first launch.
        String email = AppPreferences.readString("login_email", "");
        String password = AppPreferences.readString("login_password", "");

        TextView txt_email = (TextView) v.findViewById(R.id.txt_email);
        TextView txt_password = (TextView) v.findViewById(R.id.txt_password);
        edt_email = (EditText) v.findViewById(R.id.edt_email);
        edt_email.setText(email);
        edt_password = (EditText) v.findViewById(R.id.edt_password);
        edt_password.setText(password);

        TextView txt_login = (TextView) v.findViewById(R.id.txt_login);
        txt_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLogin();
            }
        });

        LinearLayout layer_help_link = (LinearLayout) v.findViewById(R.id.layer_help_link);
        TextView txt_help_link1 = (TextView) v.findViewById(R.id.txt_help_link1);
        TextView txt_help_link2 = (TextView) v.findViewById(R.id.txt_help_link2);
        layer_help_link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtil.openAttitudeHome(mActivity);
            }
        });

        FontUtil.setFont_AvenirBook(txt_email, FontUtil.FONT_LOGIN1_SIZE);
        FontUtil.setFont_AvenirBook(txt_password, FontUtil.FONT_LOGIN1_SIZE);
        FontUtil.setFont_AvenirBook(edt_email, FontUtil.FONT_LOGIN2_SIZE);
        FontUtil.setFont_AvenirBook(edt_password, FontUtil.FONT_LOGIN2_SIZE);

        FontUtil.setFont_AvenirBook(txt_login, FontUtil.FONT_LOGIN_BUTTON_SIZE);

        FontUtil.setFont_AvenirBook(txt_help_link1, FontUtil.FONT_LINK_SIZE);
        FontUtil.setFont_AvenirBook(txt_help_link2, FontUtil.FONT_LINK_SIZE);
    }

    /**
     * Runs when the login POST completes. Only a status code equal to "true", ignoring case,
     * counts as success; any other value sets login_status to false and shows the failure toast.
     */
    RunnableCallback loginCallback = new RunnableCallback() {
        @Override
        public void finish(ResponseElement result) {
            // Closes the dialog opened in onLogin on both outcomes, so the screen is not left
            // blocked.
            dlg_progress.hide();
            if (result.getStatusCode().equalsIgnoreCase("true")) {
                AppPreferences.writeBoolean("login_status", true);
                // The email saved is read from the field at callback time and trimmed, the same
                // way onLogin trimmed it before sending.
                AppPreferences.writeString("login_email", edt_email.getText().toString().trim());
                // The password is not kept on the device; any copy stored before is cleared.
                AppPreferences.writeString("login_password", "");

                Toast.makeText(mActivity, R.string.str_login_success, Toast.LENGTH_LONG).show();
                // On success the user goes straight to the My Beacons screen.
                mActivity.SwitchFragment(MainActivity.FRAGMENT_MY_BEACONS);
            } else {
                AppPreferences.writeBoolean("login_status", false);
                Toast.makeText(mActivity, R.string.str_login_fail, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Validation runs before the connectivity check, so bad input is reported even when offline.
     * No progress dialog or request starts unless both checks pass.
     */
    private void onLogin() {
        if (!isValid())
            return;

        if (!NetworkConnectionUtil.isOnline()) {
            Toast.makeText(mActivity, R.string.str_network_error, Toast.LENGTH_SHORT).show();
            return;
        }

        String email = edt_email.getText().toString().trim();
        String password = edt_password.getText().toString().trim();
        dlg_progress.show();
        // Posts the trimmed email and password as the email and password parameters to login.php,
        // and the reply is handled by loginCallback.
        new RestRequestBuilder().addUrlParam("login.php").addParam("email", email).addParam("password", password).sendPostRequest(loginCallback);
    }

    /**
     * Runs the checks in a fixed order and stops at the first one that fails: empty email, email
     * format, empty password, then minimum password length. Each failure hides the keyboard from
     * the field that failed and returns false.
     */
    private boolean isValid() {
        if (!Validation.EmptyValidation(edt_email, "Email address is not valid.")) {
            CommonUtil.hideKeyboard(edt_email);
            return false;
        }
        if (!Validation.EmailValid(edt_email, "Email address is not valid.")) {
            CommonUtil.hideKeyboard(edt_email);
            return false;
        }
        if (!Validation.EmptyValidation(edt_password, "Please enter your password.")) {
            CommonUtil.hideKeyboard(edt_password);
            return false;
        }
        // The minimum comes from AppConstant.PASSWORD_LENGTH, not from the number written in the
        // message text.
        if (!Validation.LengthMoreValidation(edt_password, AppConstant.PASSWORD_LENGTH, "Password length should be 4 or more digits.")) {
            CommonUtil.hideKeyboard(edt_password);
            return false;
        }

        // All checks passed, so the keyboard is hidden before the request starts.
        CommonUtil.hideKeyboard(edt_email);
        return true;
    }
}
