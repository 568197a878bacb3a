/*
 * Builds and immediately shows AppCompat alert dialogs from a context, a title, a message and
 * optional button handlers. Each overload is one self-contained builder chain, and the overloads
 * share no state. Int title and message arguments are string resource ids that the builder
 * resolves, while String arguments are shown as given. Most overloads add the system alert icon
 * and a single OK button, and those with no title argument fall back to the app name. Nothing is
 * returned, so callers cannot dismiss these dialogs later, and the context must be one that can
 * host a dialog, such as an Activity.
 */
package it.madein.beaconattitude.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import it.madein.beaconattitude.R;

/**
 * Class for some generic alert
 */
public class AlertUtil {
    /**
     * Not cancelable, so the back key and taps outside do nothing and OK is the only way out,
     * which means the listener always runs before the dialog goes. A null listener still closes
     * the dialog, because the builder dismisses after any button click.
     */
    public static void showUndeletableAlert(Context context, String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context)
                .setPositiveButton(android.R.string.ok, listener)
                .setCancelable(false)
                .setMessage(message)
                .create()
                .show();
    }

    /**
     * The only single-button overload without the alert icon; the null listener means OK just
     * dismisses the dialog.
     */
    public static void showAlert(Context context, int title, int msg) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setPositiveButton(android.R.string.ok, null)
                .setMessage(msg)
                .create()
                .show();
    }

    public static void showAlert(Context context, int title, String msg) {
        new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(title)
                .setPositiveButton(android.R.string.ok, null)
                .setMessage(msg)
                .create()
                .show();
    }

    /**
     * With no title argument the app name resource becomes the title, as it does again in the
     * listener and custom-view overloads below.
     */
    public static void showAlert(Context context, String msg) {
        new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.app_name)
                .setPositiveButton(android.R.string.ok, null)
                .setMessage(msg)
                .create()
                .show();
    }

    public static void showAlert(Context context, String title, String msg) {
        new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(title)
                .setPositiveButton(android.R.string.ok, null)
                .setMessage(msg)
                .create()
                .show();
    }

    public static void showAlert(Context context, String title, int msg) {
        new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(title)
                .setPositiveButton(android.R.string.ok, null)
                .setMessage(msg)
                .create()
                .show();
    }

    /**
     * From here on the OK button calls the given listener, which receives the dialog and
     * DialogInterface.BUTTON_POSITIVE as the button id. The back key and outside taps still close
     * the dialog without calling it.
     */
    public static void showAlert(Context context, String title, int msg, DialogInterface.OnClickListener ok) {
        new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(title)
                .setPositiveButton(android.R.string.ok, ok)
                .setMessage(msg)
                .create()
                .show();
    }

    public static void showAlert(Context context, int title, int msg, DialogInterface.OnClickListener ok) {
        new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(title)
                .setPositiveButton(android.R.string.ok, ok)
                .setMessage(msg)
                .create()
                .show();
    }

    public static void showAlert(Context context, int title, String msg, DialogInterface.OnClickListener ok) {
        new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(title)
                .setPositiveButton(android.R.string.ok, ok)
                .setMessage(msg)
                .create()
                .show();
    }

    public static void showAlert(Context context, String title, String msg, DialogInterface.OnClickListener ok) {
        new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(title)
                .setPositiveButton(android.R.string.ok, ok)
                .setMessage(msg)
                .create()
                .show();
    }

    public static void showAlert(Context context, String msg, DialogInterface.OnClickListener ok) {
        new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.app_name)
                .setPositiveButton(android.R.string.ok, ok)
                .setMessage(msg)
                .create()
                .show();
    }

    /**
     * Two caller-labelled buttons and no icon. Cancelling is disabled, so the user must pick one,
     * and exactly one of the two listeners runs; either may be null to just close the dialog.
     */
    public static void showAlert(Context context, int title, int msg
            , CharSequence positive, DialogInterface.OnClickListener actionPositive
            , CharSequence negative, DialogInterface.OnClickListener actionNegative) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setPositiveButton(positive, actionPositive)
                .setNegativeButton(negative, actionNegative)
                .setMessage(msg)
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * A single caller-labelled button with cancelling disabled, so pressing it is the only way to
     * close the dialog.
     */
    public static void showAlert(Context context, int title, String msg
            , CharSequence positive, DialogInterface.OnClickListener actionPositive ){
        new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(title)
                .setPositiveButton(positive, actionPositive)
                .setMessage(msg)
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * The view is shown below the message, for example an input field whose content actionPositive
     * can read when pressed. This dialog stays cancelable, so leaving it with the back key skips
     * the listener.
     */
    public static void showAlert(Context context, int title, String msg, View view
            , CharSequence positive, DialogInterface.OnClickListener actionPositive){
        new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(title)
                .setPositiveButton(positive, actionPositive)
                .setMessage(msg)
                .setView(view)
                .setCancelable(true)
                .create()
                .show();
    }

    /**
     * Same as the view overload above, but titled with the app name.
     */
    public static void showAlert(Context context, String msg, View view
            , CharSequence positive, DialogInterface.OnClickListener actionPositive) {
        new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.app_name)
                .setPositiveButton(positive, actionPositive)
                .setMessage(msg)
                .setView(view)
                .setCancelable(true)
                .create()
                .show();
    }
}
