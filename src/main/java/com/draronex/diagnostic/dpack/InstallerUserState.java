/*
 * Holds the userData of an install and parses it from JSON text with fastjson, which fills
 * remotePackageInfo through its setter.
 */
package com.draronex.diagnostic.dpack;

import com.alibaba.fastjson.JSON;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.InstallUserData;

/**
 * The userData of an install: {"remotePackageInfo":{"CodeNo":..,"Version":..,"DestVersion":..,"partialUpdate":..}}.
 */
public class InstallerUserState {
    private InstallUserData remotePackageInfo;

    /**
     * @return the state, or null for text that isn't one.
     */
    public static InstallerUserState fromString(String userData) {
        try {
            // Any parse failure becomes null instead of an exception, so callers must check the
            // result before they use it.
            return JSON.parseObject(userData, InstallerUserState.class);
        } catch (Exception e) {
            return null;
        }
    }

    public InstallUserData getRemotePackageInfo() {
        return remotePackageInfo;
    }

    public void setRemotePackageInfo(InstallUserData remotePackageInfo) {
        this.remotePackageInfo = remotePackageInfo;
    }
}
