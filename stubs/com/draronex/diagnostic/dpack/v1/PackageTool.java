package com.draronex.diagnostic.dpack.v1;

/**
 * Stand-in for the maker's licence tool, which can't be had here: it writes and accepts no license.dat,
 * so a package that needs a licence is never licensed.
 */
public class PackageTool {
    public static boolean GenerateLicense(String packagePath, String serialNo) {
        return false;
    }

    public static boolean ValidateLicense(String packagePath, String serialNo) {
        return false;
    }
}
