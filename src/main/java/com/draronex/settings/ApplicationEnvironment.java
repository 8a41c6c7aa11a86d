/*
 * Wraps an Android Context to report whether a network is connected and to hand out the app's
 * settings.
 */
package com.draronex.settings;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ApplicationEnvironment {
    private final Context context;

    public ApplicationEnvironment(Context context) {
        this.context = context;
    }

    @SuppressWarnings("deprecation")
    public boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // With no active network the manager gives null, which counts as offline. The tests force
        // this by clearing the active network info.
        return info != null && info.isConnected();
    }

    public ApplicationSettings getSettings() {
        // Each call builds a new settings object, so values are read fresh from preferences every
        // time.
        return ApplicationSettings.getInstance(context);
    }
}
