/*
 * Wraps one private SharedPreferences file so screens read and write single settings by key. Each
 * write goes through apply, which returns at once and saves to disk in the background, while later
 * reads already see the new value.
 */
package com.fenvevia.webseries.Provider;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's key-value settings in SharedPreferences. A missing string reads as "", a missing
 * number as 0.
 */
public class PrefManager {
    /**
     * Every PrefManager, in any screen, opens this same file, so a value written in one screen is
     * seen by all the others.
     */
    private static final String PREF_NAME = "webseries_prefs";

    private final SharedPreferences pref;

    public PrefManager(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        return pref.getString(key, "");
    }

    public void setString(String key, String value) {
        pref.edit().putString(key, value).apply();
    }

    public int getInt(String key) {
        return pref.getInt(key, 0);
    }

    public void setInt(String key, int value) {
        pref.edit().putInt(key, value).apply();
    }

    public long getLong(String key) {
        return pref.getLong(key, 0L);
    }

    public void setLong(String key, long value) {
        pref.edit().putLong(key, value).apply();
    }

    public void remove(String key) {
        pref.edit().remove(key).apply();
    }
}
