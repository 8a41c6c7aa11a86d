/*
 * Resolves the stored client config's path in the app's private files; the profile folder is not
 * created here.
 */
package com.draronex.diagnostic.fs;

import android.content.Context;

import java.io.File;

public class ProfileFileManager {
    /**
     * The file that keeps the client config's package rules.
     */
    public static String getClientConfigFile(Context context) {
        return new File(context.getFilesDir(), "profile/clientconfig.dat").getPath();
    }
}
