/*
 * Nothing is cached: each getModelProfile call reads the current preference values, so a commit
 * made just before is seen.
 */
package com.draronex.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The settings that the app keeps in its "settings" preferences: cloudPadServiceUri (default
 * http://localhost:8090/, where the stand-in of stubs/ listens) and prodMacro (default 0).
 */
public class ApplicationSettings {
    private final SharedPreferences preferences;

    private ApplicationSettings(Context context) {
        preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /**
     * Despite the name, this returns a new instance on every call rather than a shared one.
     */
    public static ApplicationSettings getInstance(Context context) {
        return new ApplicationSettings(context);
    }

    public ModelProfile getModelProfile() {
        // The defaults apply only when a key is absent. A value stored under the same key with
        // another type makes SharedPreferences throw ClassCastException.
        return new ModelProfile(preferences.getString("cloudPadServiceUri", "http://localhost:8090/"),
                preferences.getInt("prodMacro", 0));
    }

    /**
     * A snapshot of both values taken at read time; later preference edits do not change it.
     */
    public static class ModelProfile {
        private final String cloudPadServiceUri;
        /**
         * The value is boxed, but it is always filled from getInt, so it is never null here.
         */
        private final Integer prodMacro;

        ModelProfile(String cloudPadServiceUri, Integer prodMacro) {
            this.cloudPadServiceUri = cloudPadServiceUri;
            this.prodMacro = prodMacro;
        }

        public String getCloudPadServiceUri() {
            return cloudPadServiceUri;
        }

        public Integer getProdMacro() {
            return prodMacro;
        }
    }
}
