package it.madein.beaconattitude.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static wrappers around one private SharedPreferences file, PREF_NAME.
 */
public class AppPreferences {

    /**
     * Changing this name starts from an empty preference file; values under the old name are not
     * read.
     */
    public static final String PREF_NAME = "BEACONATTITUDE_PREFERENCES_new";
    public static final int MODE = Context.MODE_PRIVATE;


    public static final String SEARCH_FIRST = "SEARCH_FIRST";
    public static final String LOGIN_STATUS = "login_status";
    public static final String LOGIN_EMAIL = "login_email";
    public static final String LOGIN_PASSWORD = "login_password";




    /**
     * Save boolean value to preference by specific key
     */
    public static void writeBoolean(String key, boolean value) {
        // commit() writes synchronously and blocks the calling thread until stored; its success
        // result is ignored.
        getEditor().putBoolean(key, value).commit();
    }

    /**
     * Read boolean value from preference by specific key
     */
    public static boolean readBoolean(String key, boolean defValue) {
        return getPreferences().getBoolean(key, defValue);
    }

    /**
     * Save integer value to preference by specific key
     */
    public static void writeInteger(String key, int value) {
        getEditor().putInt(key, value).commit();
    }

    /**
     * Read integer value from preference by specific key
     */
    public static int readInteger(String key, int defValue) {
        return getPreferences().getInt(key, defValue);
    }

    /**
     * Save string value to preference by specific key
     */
    public static void writeString(String key, String value) {
        getEditor().putString(key, value).commit();
    }

    /**
     * Read string value from preference by specific key
     */
    public static String readString(String key, String defValue) {
        return getPreferences().getString(key, defValue);
    }

    /**
     * Save float value to preference by specific key
     */
    public static void writeFloat(String key, float value) {
        getEditor().putFloat(key, value).commit();
    }

    /**
     * Read float value from preference by specific key
     */
    public static float readFloat(String key, float defValue) {
        return getPreferences().getFloat(key, defValue);
    }

    /**
     * Save long value to preference by specific key
     */
    public static void writeLong(String key, long value) {
        getEditor().putLong(key, value).commit();
    }

    /**
     * Read long value from preference by specific key
     */
    public static long readLong(String key, long defValue) {
        return getPreferences().getLong(key, defValue);
    }

    private static SharedPreferences getPreferences() {
        // Relies on BeaconAttitudeApp.onCreate having set the context; before that getContext()
        // returns null and this call throws.
        return BeaconAttitudeApp.getContext().getSharedPreferences(PREF_NAME,
                MODE);
    }

    /**
     * Each write opens its own editor, so every key is committed separately rather than in one
     * batch.
     */
    private static SharedPreferences.Editor getEditor() {
        return getPreferences().edit();
    }

    /**
     * Remove key value from preference
     */
    public static void removeKey(String key) {
        // Removing a key makes later reads return the caller's default value.
        getEditor().remove(key).commit();
    }



}
