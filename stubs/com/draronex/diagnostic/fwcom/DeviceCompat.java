package com.draronex.diagnostic.fwcom;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * Stand-in for the maker's device layer: model, serial and ID come from Android's Build and Settings;
 * the maker's activation can't be had here, so the device is never activated.
 */
public class DeviceCompat {
    public enum DeviceType {
        Normal
    }

    public static String getModel(Context context) {
        return Build.MODEL;
    }

    @SuppressWarnings("deprecation")
    public static String getSerialNo(Context context) {
        return Build.SERIAL;
    }

    public static String getDeviceID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static boolean isActivated(Context context) {
        return false;
    }

    public static DeviceType getDeviceType(Context context) {
        return DeviceType.Normal;
    }
}
