/*
 * The fields keep the exact key spelling that the tests place under remotePackageInfo in an
 * install's userData JSON.
 */
package com.draronex.diagnostic.fwcom.servicedriver.dpack;

/**
 * The remote package info that an install's userData carries.
 */
public class InstallUserData {
    public String CodeNo;
    public String Version;
    public String DestVersion;
    public boolean partialUpdate;
}
