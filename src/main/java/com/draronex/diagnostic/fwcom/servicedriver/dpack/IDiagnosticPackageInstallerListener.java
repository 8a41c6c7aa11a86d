/*
 * Callbacks that receive event arguments. Install events, including progress ones, arrive through
 * the first callback and uninstall results through the second.
 */
package com.draronex.diagnostic.fwcom.servicedriver.dpack;

public interface IDiagnosticPackageInstallerListener {
    void onPackageInstallCompleted(DiagnosticPackageInstallerEventArguments e);

    void onPackageUninstallCompleted(DiagnosticPackageInstallerEventArguments e);
}
