/*
 * Checked exception that carries both the package whose dependencies are not ready and the names
 * of those dependencies, so a caller that catches it has both without looking them up again.
 */
package com.draronex.diagnostic.dpack;

import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;

import java.util.List;

public class DependencyNotReadyException extends Exception {
    private final List<String> notReadyDependencies;
    private final DiagnosticPackageInfo packageInfo;

    public DependencyNotReadyException(String message, List<String> notReadyDependencies, DiagnosticPackageInfo packageInfo) {
        super(message);
        this.notReadyDependencies = notReadyDependencies;
        this.packageInfo = packageInfo;
    }

    public List<String> getNotReadyDependencies() {
        return notReadyDependencies;
    }

    public DiagnosticPackageInfo getPackageInfo() {
        return packageInfo;
    }
}
