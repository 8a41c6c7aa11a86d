/*
 * Resolves the install root for packages under the app's external files folder, which the app can
 * use without storage permissions.
 */
package com.draronex.diagnostic.fs;

import android.content.Context;

import java.io.File;

public class DiagnosticPackageFileManager {
    /**
     * The folder in the app's external files that the packages are installed in; archives unzip into its parent.
     */
    public static String getInstalledPackageExternalRoot(Context context) {
        return new File(context.getExternalFilesDir(null), "Vehicles").getPath();
    }
}
