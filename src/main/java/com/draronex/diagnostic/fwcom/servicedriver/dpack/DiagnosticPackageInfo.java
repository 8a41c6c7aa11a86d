/*
 * Describes one package: its id, location, chosen version and culture, its texts for each culture,
 * its entry library and the packages it depends on. DiagnosticPackageParserV1 fills it, and
 * FilePackageCache stores it as JSON through its getters and setters, so renaming a property
 * changes the keys in the saved file.
 */
package com.draronex.diagnostic.fwcom.servicedriver.dpack;

import android.text.TextUtils;

public class DiagnosticPackageInfo {
    /**
     * The cache's key: the package folder's name, or the remote CodeNo.
     */
    private String applicationId;
    private String installPath;
    private String text;
    /**
     * The culture whose texts were copied into the top-level fields; filterByCulture matches it
     * exactly.
     */
    private String selectedCulture;
    private String versionName;
    /**
     * Lower-case codes of every .cfg the package has, in file-name order.
     */
    private String[] cultures;
    private DiagnosticPackageCultureInfo[] cultureInformationList;
    private String iconPath;
    private String topMenuPath;
    private String keywords;
    private String description;
    private String funcPdfPath;
    /**
     * Full path of libscan.so or libscan_x64.so in the version folder, or null when neither
     * exists.
     */
    private String entryAssembly;
    /**
     * Names from link.json or link.txt; null when neither file exists.
     */
    private String[] dependencies;

    public String getApplicationId() { return applicationId; }
    public void setApplicationId(String applicationId) { this.applicationId = applicationId; }
    public String getInstallPath() { return installPath; }
    public void setInstallPath(String installPath) { this.installPath = installPath; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public String getSelectedCulture() { return selectedCulture; }
    public void setSelectedCulture(String selectedCulture) { this.selectedCulture = selectedCulture; }
    public String getVersionName() { return versionName; }
    public void setVersionName(String versionName) { this.versionName = versionName; }
    public String[] getCultures() { return cultures; }
    public void setCultures(String[] cultures) { this.cultures = cultures; }
    public DiagnosticPackageCultureInfo[] getCultureInformationList() { return cultureInformationList; }
    public void setCultureInformationList(DiagnosticPackageCultureInfo[] list) { this.cultureInformationList = list; }
    public String getIconPath() { return iconPath; }
    public void setIconPath(String iconPath) { this.iconPath = iconPath; }
    public String getTopMenuPath() { return topMenuPath; }
    public void setTopMenuPath(String topMenuPath) { this.topMenuPath = topMenuPath; }
    public String getKeywords() { return keywords; }
    public void setKeywords(String keywords) { this.keywords = keywords; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getFuncPdfPath() { return funcPdfPath; }
    public void setFuncPdfPath(String funcPdfPath) { this.funcPdfPath = funcPdfPath; }
    public String getEntryAssembly() { return entryAssembly; }
    public void setEntryAssembly(String entryAssembly) { this.entryAssembly = entryAssembly; }
    public String[] getDependencies() { return dependencies; }
    public void setDependencies(String[] dependencies) { this.dependencies = dependencies; }

    /**
     * A package with an id, a place and a version.
     */
    public boolean isValid() {
        // The other fields may be null; an info parsed with no version given and no version folder
        // has a null versionName, so it is not valid.
        return !TextUtils.isEmpty(applicationId) && !TextUtils.isEmpty(installPath) && !TextUtils.isEmpty(versionName);
    }
}
