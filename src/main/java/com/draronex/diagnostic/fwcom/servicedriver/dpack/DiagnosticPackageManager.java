/*
 * Static helpers over installed packages: a depth-first search of the menu tree for a package id,
 * and a check of which link file a package's version folder holds.
 */
package com.draronex.diagnostic.fwcom.servicedriver.dpack;

import java.io.File;

public class DiagnosticPackageManager {
    public enum LinkTypes {
        TXT, JSON
    }

    public static class DiagnosticPackageLinkInfo {
        public LinkTypes linkType;
    }

    /**
     * The node of package pkgId anywhere below node, or null.
     */
    public static DiagnosticPackageMenuNode getPackageNodeFromNode(DiagnosticPackageMenuNode node, String pkgId) {
        for (DiagnosticPackageMenuNode child : node.getChildren()) {
            // Each child is checked before its own subtree, so the first match in pre-order wins.
            // Nodes with a null id, such as the root and brands, never match, but pkgId itself
            // must not be null because equals is called on it.
            DiagnosticPackageMenuNode found = pkgId.equals(child.getPackageId()) ? child : getPackageNodeFromNode(child, pkgId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The link file in the package's version folder: link.json, link.txt, or null for none.
     */
    public static DiagnosticPackageLinkInfo getLinkInfo(DiagnosticPackageInfo info) {
        // The version folder is installPath/versionName, for example Vehicles/B/V1.0.
        File versionDir = new File(info.getInstallPath(), info.getVersionName());
        DiagnosticPackageLinkInfo linkInfo = new DiagnosticPackageLinkInfo();
        // link.json is tested first, so it wins when both files exist.
        if (new File(versionDir, "link.json").exists()) {
            linkInfo.linkType = LinkTypes.JSON;
        } else if (new File(versionDir, "link.txt").exists()) {
            linkInfo.linkType = LinkTypes.TXT;
        } else {
            // With neither file present the result is null rather than an object with a null type,
            // so callers must check for null.
            return null;
        }
        return linkInfo;
    }
}
