/*
 * Wraps one private SharedPreferences file as a process-wide singleton. It offers typed reads with
 * fallback values and a single write method that dispatches on the value's type.
 */
package app.theme;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Helper class to handle preferences <br>
 */

public class PreferencesHelper {

    private static PreferencesHelper instance;

    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    /**
     * One editor is kept and reused for all writes. The apply here has no pending changes.
     */
    private PreferencesHelper(Context context) {
        preferences = context.getSharedPreferences("private_preference", Context.MODE_PRIVATE);
        editor = preferences.edit();
        editor.apply();
    }

    /**
     * The first caller's context opens the file, and contexts passed in later calls are ignored.
     */
    public static PreferencesHelper getInstance(Context context) {
        if (instance == null)
            instance = new PreferencesHelper(context);
        return instance;
    }

    public boolean getBoolean(String key, boolean def) {
        try {
            return preferences.getBoolean(key, def);
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * Returns the empty string when the key is missing or reading fails, for example when the
     * stored value is not a String.
     */
    public String getString(String key) {
        try {
            return preferences.getString(key, "");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns false for a null or empty key, for null data, and for any type other than Boolean,
     * Float, Integer, Long or String, such as Double. commit writes synchronously and returns
     * whether it succeeded.
     */
    public boolean putValue(String key, Object data) {

        if (key == null || key.equals("") || data == null)
            return false;

        if (data instanceof Boolean) {
            editor.putBoolean(key, (Boolean) data);
        } else if (data instanceof Float) {
            editor.putFloat(key, (Float) data);
        } else if (data instanceof Integer) {
            editor.putInt(key, (Integer) data);
        } else if (data instanceof Long) {
            editor.putLong(key, (Long) data);
        } else if (data instanceof String) {
            editor.putString(key, (String) data);
        } else {
            return false;
        }

        return editor.commit();
    }
}
