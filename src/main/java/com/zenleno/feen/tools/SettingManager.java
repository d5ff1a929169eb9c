package com.zenleno.feen.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's saved settings: one private SharedPreferences file. Every write is synchronous
 * (commit), so a value read right after it is set is the new one. JSON objects are kept as their
 * string form under their key.
 */
public class SettingManager {
    public static final String SETTINGS_FILE_NAME = "FeenSettings";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolSetting(Context context, String key, boolean defaultValue) {
        return getPreferences(context).getBoolean(key, defaultValue);
    }

    public static void setBoolSetting(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).commit();
    }

    public static int getIntSetting(Context context, String key, int defaultValue) {
        return getPreferences(context).getInt(key, defaultValue);
    }

    public static void setIntSetting(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).commit();
    }

    public static String getStringSetting(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }

    public static void setStringSetting(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).commit();
    }

    /**
     * The JSON object saved under key; an empty object when nothing (or nothing readable) is saved.
     * The result is a fresh object: changing it changes nothing saved.
     */
    public static JSONObject getJSONObjectSetting(Context context, String key) {
        String saved = getStringSetting(context, key, null);
        if (saved != null && saved.length() > 0) {
            try {
                return new JSONObject(saved);
            } catch (JSONException e) {
                Log.e("SettingManager", key + ": " + e);
            }
        }
        return new JSONObject();
    }

    public static void setJSONObjectSetting(Context context, String key, JSONObject value) {
        setStringSetting(context, key, value == null ? null : value.toString());
    }

    /**
     * Puts object under subKey inside the JSON object saved under key (replacing what was there)
     * and saves it again.
     */
    public static synchronized void addObjectToJSONObjectSetting(Context context, String key, String subKey, JSONObject object) {
        JSONObject saved = getJSONObjectSetting(context, key);
        try {
            saved.put(subKey, object);
            setJSONObjectSetting(context, key, saved);
        } catch (JSONException e) {
            Log.e("SettingManager", key + "/" + subKey + ": " + e);
        }
    }

    /**
     * Removes subKey from the JSON object saved under key; nothing happens when it isn't there.
     */
    public static synchronized void removeObjectFROMJSONObjectSetting(Context context, String key, String subKey) {
        JSONObject saved = getJSONObjectSetting(context, key);
        if (saved.has(subKey)) {
            saved.remove(subKey);
            setJSONObjectSetting(context, key, saved);
        }
    }
}
