/*
 * Bean for one culture's entry of a package; DiagnosticPackageParserV1 fills one from each .cfg
 * file and stores it in the package's cultureInformationList.
 */
package com.draronex.diagnostic.fwcom.servicedriver.dpack;

/**
 * What a package's .cfg of one culture says.
 */
public class DiagnosticPackageCultureInfo {
    /**
     * Lower-case culture code taken from the .cfg file name, such as en_us.
     */
    private String culture;
    private String text;
    /**
     * Already resolved against the package folder, or null when the .cfg has no IconPath.
     */
    private String iconPath;
    private String topMenuPath;
    private String keywords;
    private String description;
    /**
     * Already resolved against the version folder, not the package folder.
     */
    private String funcPdfPath;

    public String getCulture() { return culture; }
    public void setCulture(String culture) { this.culture = culture; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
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
}
