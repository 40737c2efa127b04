/*
 * Wraps one named SharedPreferences file and keeps a single shared editor for it. It stores
 * integers, booleans, strings and JSON objects, and reads back strings and booleans. Only one
 * helper exists at a time. getInstance replaces it whenever a different file name is requested, so
 * callers that alternate between names always get a helper bound to the name asked for most
 * recently.
 */
package com.pelbevio.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import org.json.JSONObject;

public class PrefsHelper {
    private Context appContext;
    private String prefsName;
    private SharedPreferences.Editor editor;
    private static PrefsHelper instance;
    @SuppressWarnings("deprecation")
    private PrefsHelper(Context context, String prefsName) {
        this.appContext = context;
        this.prefsName = prefsName;
        prefs = appContext.getSharedPreferences(prefsName,
                Context.MODE_MULTI_PROCESS);
        editor = prefs.edit();
    }

    public static PrefsHelper getInstance(Context context, String prefsName) {
        // The first call, or a call with a new name, builds a helper around the context it is
        // given. Repeated calls with the same name reuse the existing helper and ignore the new
        // context.
        if (instance == null || !TextUtils.equals(prefsName, instance.prefsName)) {
            instance = new PrefsHelper(context, prefsName);
        }
        return instance;
    }

    /**
     * Any type other than Integer, Boolean, String or JSONObject, such as Long or Double, returns
     * false and writes nothing. A null value passes this check and matches no branch, so the key
     * is only removed and the change committed. A JSONObject is stored as its string form and is
     * read back with getString.
     */
    public boolean put(String key, Object value) {
        if (value != null && !(value instanceof Integer || value instanceof Boolean
                || value instanceof String || value instanceof JSONObject)) {
            return false;
        }
        if (prefs.contains(key)) {
            editor.remove(key);
        }
        if (value instanceof Integer) {
            editor.putInt(key, (int) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (boolean) value);
        } else if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof JSONObject) {
            editor.putString(key, value.toString());
        }
        // Above API level 19 both apply and commit run, and the result returned is the one from
        // commit.
        if (Build.VERSION.SDK_INT > 19) {
            editor.apply();
            return editor.commit();
        }
        return editor.commit();
    }

    /**
     * Returns false and commits nothing when the key is absent.
     */
    public boolean remove(String key) {
        if (prefs.contains(key)) {
            return editor.remove(key).commit();
        }
        return false;
    }

    private SharedPreferences prefs;

    public SharedPreferences getPrefs() {
        return prefs;
    }

    public SharedPreferences.Editor getEditor() {
        return editor;
    }

    /**
     * Returns null when the key is absent.
     */
    public String getString(String key) {
        return prefs.getString(key, null);
    }

    /**
     * Returns false when the key is absent.
     */
    public boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }
}
