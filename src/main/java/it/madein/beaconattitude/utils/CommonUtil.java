package it.madein.beaconattitude.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import it.madein.beaconattitude.app.AppConstant;

public class CommonUtil {

    /**
     * Hides the soft keyboard from the window the view belongs to.
     */
    public static void hideKeyboard(View view) {
        // The view must be attached to a window, because its window token identifies the window to
        // hide the keyboard from.
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Opens the help page in the browser.
     */
    public static void openAttitudeHome(Activity activity) {
        // This throws ActivityNotFoundException when no installed app handles the VIEW intent.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConstant.ATTITUDE_HELP_LINK)));
    }
}
