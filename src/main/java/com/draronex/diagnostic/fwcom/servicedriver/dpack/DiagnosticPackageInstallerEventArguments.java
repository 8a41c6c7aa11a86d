/*
 * Carries the outcome of a package install or uninstall to the listeners' callbacks. Everything
 * except the partial-update flag is fixed by the constructor, and listeners only read it back
 * through the getters.
 */
package com.draronex.diagnostic.fwcom.servicedriver.dpack;

/**
 * What an install or uninstall tells the listeners: action is Install, Uninstall or UninstallBatch;
 * status is PREPARING, PROGRESS or COMPLETED.
 */
public class DiagnosticPackageInstallerEventArguments {
    private final String action;
    private final String category;
    private final String path;
    private final String applicationId;
    private final DiagnosticPackageInfo info;
    /**
     * The tests expect 0 on success, 1 when a linked dependency is missing, and 2 on failure. With
     * 1, errorMessage holds a JSON array of the missing ids, such as ["A"].
     */
    private final int errorCode;
    private final String errorMessage;
    private final String userData;
    /**
     * total, successNum and failedNum count packages in batch and folder operations. For example,
     * a folder with two packages, one of them lacking Text, ends with total 2, success 1 and
     * failed 1.
     */
    private final int total;
    private final String text;
    private final String status;
    private final int successNum;
    private final int failedNum;
    /**
     * This is the only non-final field. It stays false until setPartialUpdate is called after
     * construction.
     */
    private boolean partialUpdate;

    /**
     * The arguments are positional and mostly Strings, so swapping two of them still compiles.
     * Callers must keep this exact order.
     */
    public DiagnosticPackageInstallerEventArguments(String action, String category, String path, String applicationId,
                                                    DiagnosticPackageInfo info, int errorCode, String errorMessage,
                                                    String userData, int total, String text, String status,
                                                    int successNum, int failedNum) {
        this.action = action;
        this.category = category;
        this.path = path;
        this.applicationId = applicationId;
        this.info = info;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.userData = userData;
        this.total = total;
        this.text = text;
        this.status = status;
        this.successNum = successNum;
        this.failedNum = failedNum;
    }

    public String getAction() { return action; }
    public String getCategory() { return category; }
    public String getPath() { return path; }
    public String getApplicationId() { return applicationId; }
    public DiagnosticPackageInfo getInfo() { return info; }
    public int getErrorCode() { return errorCode; }
    public String getErrorMessage() { return errorMessage; }
    public String getUserData() { return userData; }
    public int getTotal() { return total; }
    public String getText() { return text; }
    public String getStatus() { return status; }
    public int getSuccessNum() { return successNum; }
    public int getFailedNum() { return failedNum; }
    public boolean isPartialUpdate() { return partialUpdate; }
    public void setPartialUpdate(boolean partialUpdate) { this.partialUpdate = partialUpdate; }
}
