/*
 * Sets up the process at start: the application object goes into ContextHolder first, then a named
 * background thread syncs the client config so the main thread never waits for it.
 */
package com.draronex;

import android.app.Application;

import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.settings.ApplicationEnvironment;
import com.draronex.settings.ClientConfigStorage;

/**
 * The start: hands the application to ContextHolder and syncs the client config off the main thread.
 */
public class DiagnosticApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the sync thread starts, so anything that thread reaches through ContextHolder
        // already sees the context.
        ContextHolder.setContext(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                ClientConfigStorage.syncClientConfig(new ApplicationEnvironment(DiagnosticApplication.this));
            }
        }, "ClientConfigSync").start();
    }
}
