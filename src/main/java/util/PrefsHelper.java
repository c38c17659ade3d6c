/*
 * Singleton wrapper over the app's default SharedPreferences. It reads typed values with fallbacks
 * and writes them through one shared Editor. Null or empty keys are ignored: reads return the
 * default, and writes and removes return false. Each write or removal commits synchronously and
 * returns whether the commit succeeded.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefsHelper {

    private static PrefsHelper instance = null;

    private Context context = null;
    private SharedPreferences prefs = null;
    private SharedPreferences.Editor editor = null;

    private PrefsHelper(Context context) {
        super();

        // The application context is kept instead of the caller's, so the singleton does not hold
        // on to a shorter-lived context.
        this.context = context.getApplicationContext();
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        this.editor = prefs.edit();
    }

    /**
     * The first caller's context decides which preferences file is used, and later contexts are
     * ignored.
     */
    public static PrefsHelper getInstance(Context context) {
        if (instance == null) {
            instance = new PrefsHelper(context);
        }

        return instance;
    }

    public boolean getBoolean(String key) {
        return getBooleanWithDefault(key, false);
    }

    public boolean getBooleanWithDefault(String key, boolean defaultValue) {
        try {
            if (key != null && !key.equals("")) {
                // A value stored under this key with a different type makes getBoolean throw
                // ClassCastException; that is caught and the default is returned.
                return prefs.getBoolean(key, defaultValue);
            }
        } catch (Exception e) {
        }

        return defaultValue;
    }

    public int getInt(String key) {
        return getIntWithDefault(key, 0);
    }

    public int getIntWithDefault(String key, int defaultValue) {
        try {
            if (key != null && !key.equals("")) {
                return prefs.getInt(key, defaultValue);
            }
        } catch (Exception e) {
        }

        return defaultValue;
    }

    public long getLongWithDefault(String key, long defaultValue) {
        try {
            if (key != null && !key.equals("")) {
                return prefs.getLong(key, defaultValue);
            }
        } catch (Exception e) {
        }

        return defaultValue;
    }

    public String getString(String key) {
        return getStringWithDefault(key, null);
    }

    public String getStringWithDefault(String key, String defaultValue) {
        try {
            if (key != null && !key.equals("")) {
                return prefs.getString(key, defaultValue);
            }
        } catch (Exception e) {
        }

        return defaultValue;
    }

    /**
     * Dispatches on the runtime type, and only Boolean, Float, Integer, Long and String are
     * accepted. Other types and null values return false without committing.
     */
    public boolean put(String key, Object value) {
        if (key != null && !key.equals("")) {
            if (value != null) {
                if (value instanceof Boolean) {
                    editor.putBoolean(key, (Boolean) value);
                } else if (value instanceof Float) {
                    editor.putFloat(key, (Float) value);
                } else if (value instanceof Integer) {
                    editor.putInt(key, (Integer) value);
                } else if (value instanceof Long) {
                    editor.putLong(key, (Long) value);
                } else if (value instanceof String) {
                    editor.putString(key, (String) value);
                } else {
                    return false;
                }

                // commit() writes to disk synchronously. Because the editor is shared, this also
                // commits any edits still pending on it.
                return editor.commit();
            }
        }

        return false;
    }

    public boolean remove(String key) {
        if (key != null && !key.equals("")) {
            editor.remove(key);
            return editor.commit();
        }

        return false;
    }

}
