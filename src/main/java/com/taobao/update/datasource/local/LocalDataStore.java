package com.taobao.update.datasource.local;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's small persistent values, kept in the "update_sdk" preferences.
 */
public class LocalDataStore {
    private final SharedPreferences preferences;

    private LocalDataStore(Context context) {
        preferences = context.getSharedPreferences("update_sdk", Context.MODE_PRIVATE);
    }

    public static LocalDataStore getInstance(Context context) {
        return new LocalDataStore(context);
    }

    /** The stored value, or "" when there is none. */
    public String getSP(String key) {
        return preferences.getString(key, "");
    }

    public void updateSP(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
