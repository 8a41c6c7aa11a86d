/*
 * Wraps one private SharedPreferences file, by default named draronex. It gets its context from
 * ContextHolder, so ContextHolder must be set first.
 */
package com.draronex.diagnostic.fwcom;

import android.content.Context;
import android.content.SharedPreferences;

public class SPUtils {
    private static final String DEFAULT_NAME = "draronex";
    private final SharedPreferences preferences;

    private SPUtils(String name) {
        preferences = ContextHolder.getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static SPUtils getInstance() {
        return getInstance(DEFAULT_NAME);
    }

    public static SPUtils getInstance(String name) {
        return new SPUtils(name);
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void put(String key, String value) {
        // commit writes synchronously and blocks until the value is stored, unlike apply.
        preferences.edit().putString(key, value).commit();
    }

    public void clear() {
        preferences.edit().clear().commit();
    }
}
