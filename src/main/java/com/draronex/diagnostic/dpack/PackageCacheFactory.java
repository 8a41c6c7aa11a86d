/*
 * Builds the package cache for one culture, and gives each culture its own JSON file so their
 * installed lists stay apart.
 */
package com.draronex.diagnostic.dpack;

import android.content.Context;

import com.draronex.diagnostic.dpack.cache.FilePackageCache;
import com.draronex.diagnostic.dpack.cache.IPackageCache;

import java.io.File;

public class PackageCacheFactory {
    /**
     * The installed packages of one culture, kept in packages/<culture>.json of the app's files.
     */
    public static IPackageCache buildFilePackageCacheEx(String culture, Context context) {
        // The packages folder is not made here; FileUtils.writeFile creates it on the first save.
        return new FilePackageCache(new File(context.getFilesDir(), "packages/" + culture + ".json"));
    }
}
