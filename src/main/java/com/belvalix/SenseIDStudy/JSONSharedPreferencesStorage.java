package com.belvalix.SenseIDStudy;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Keeps a JSONArray as its string in a named SharedPreferences file.
 */
public class JSONSharedPreferencesStorage {

    public static void saveJSONArray(Context c, String prefName, String key, JSONArray array) {
        SharedPreferences settings = c.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, array.toString());
        editor.commit();
    }

    /**
     * Returns an empty array when nothing is stored under the key.
     */
    public static JSONArray loadJSONArray(Context c, String prefName, String key) throws JSONException {
        SharedPreferences settings = c.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        return new JSONArray(settings.getString(key, "[]"));
    }
}
