/*
 * Static field checks that share one Context, set by initialize, for their toasts. Each check
 * trims the field's text, and on failure check focuses that field before showing the message.
 */
package it.madein.beaconattitude.utils;

import android.content.Context;
import android.util.Patterns;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Field checks: each returns false and shows the given message when the field fails.
 */
public class Validation {

    private static Context mContext;

    public static void initialize(Context context) {
        mContext = context;
    }

    public static boolean EmptyValidation(EditText editText, String message) {
        // Whitespace-only input counts as empty because getText trims it.
        return check(getText(editText).length() > 0, editText, message);
    }

    public static boolean EmailValid(EditText editText, String message) {
        return check(Patterns.EMAIL_ADDRESS.matcher(getText(editText)).matches(), editText, message);
    }

    /**
     * Counts trimmed characters: with length 6, "  abc  " gives 3 and fails.
     */
    public static boolean LengthMoreValidation(EditText editText, int length, String message) {
        return check(getText(editText).length() >= length, editText, message);
    }

    public static boolean UrlValid(EditText editText, String message) {
        return check(Patterns.WEB_URL.matcher(getText(editText)).matches(), editText, message);
    }

    private static String getText(EditText editText) {
        return editText.getText().toString().trim();
    }

    /**
     * Returns valid unchanged, so checks joined with && stop at the first failing field and show
     * only its message.
     */
    private static boolean check(boolean valid, EditText editText, String message) {
        if (!valid) {
            editText.requestFocus();
            Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
        }
        return valid;
    }
}
