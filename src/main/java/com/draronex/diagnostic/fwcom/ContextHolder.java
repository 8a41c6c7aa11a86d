/*
 * Holds one Context for the whole process, for helpers that have no context of their own.
 */
package com.draronex.diagnostic.fwcom;

import android.content.Context;

public class ContextHolder {
    private static Context context;

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context value) {
        context = value;
    }
}
