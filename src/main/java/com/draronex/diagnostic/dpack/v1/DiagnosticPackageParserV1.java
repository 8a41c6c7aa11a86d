/*
 * Builds a DiagnosticPackageInfo from a package folder on disk, and uses the folder's name as the
 * applicationId. getPackageInfo picks the version folder, reads each .cfg into a culture record,
 * and copies the selected culture's fields onto the info. It then looks in the version folder for
 * the entry library and the dependency list. getNonDiagnosticPackageInfo builds a minimal info
 * from remote data and never reads the disk.
 */
package com.draronex.diagnostic.dpack.v1;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageCultureInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.InstallUserData;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * Reads a V1 package folder: a &lt;culture&gt;.cfg a language and a version folder V&lt;number&gt; with the
 * package's files, its entry libscan.so (or libscan_x64.so), or link.txt / link.json naming the packages it runs on.
 */
public class DiagnosticPackageParserV1 {
    private final String path;
    private final String culture;
    private final String version;

    public DiagnosticPackageParserV1(String path, String model, String culture, String version, Integer prodMacro) {
        this.path = path;
        this.culture = culture;
        this.version = version;
    }

    public DiagnosticPackageInfo getPackageInfo() throws IOException {
        File dir = new File(path);
        // An empty version means the highest V-numbered folder on disk, compared part by part as
        // numbers, so V1.10 wins over V1.9.
        String versionName = TextUtils.isEmpty(version) ? getNewestVersion(dir) : version;
        File versionDir = new File(dir, versionName);
        DiagnosticPackageInfo info = new DiagnosticPackageInfo();
        info.setApplicationId(dir.getName());
        info.setInstallPath(path);
        info.setVersionName(versionName);
        info.setSelectedCulture(culture);

        File[] cfgFiles = dir.listFiles();
        // listFiles gives no set order, so sorting keeps the order of the cultures and culture
        // records the same from run to run.
        Arrays.sort(cfgFiles);
        List<String> cultures = new ArrayList<String>();
        List<DiagnosticPackageCultureInfo> cultureInfoList = new ArrayList<DiagnosticPackageCultureInfo>();
        for (File cfgFile : cfgFiles) {
            if (!FileUtils.isCfgFile(cfgFile)) {
                continue;
            }
            Properties cfg = new Properties();
            // Read through a StringReader so the file is decoded as UTF-8; Properties.load on a
            // stream would read ISO-8859-1.
            cfg.load(new StringReader(FileUtils.readAllText(cfgFile, "UTF-8")));
            DiagnosticPackageCultureInfo ci = new DiagnosticPackageCultureInfo();
            // The culture is the file name before its last dot, lower-cased, so EN_US.cfg gives
            // en_us; it is then compared with culture exactly, so only a lower-case culture can
            // match.
            ci.setCulture(cfgFile.getName().substring(0, cfgFile.getName().lastIndexOf('.')).toLowerCase(Locale.ENGLISH));
            ci.setText(cfg.getProperty("Text"));
            // IconPath is resolved against the package folder, while FuncPdfPath below is resolved
            // against the version folder.
            ci.setIconPath(resolve(dir, cfg.getProperty("IconPath")));
            ci.setTopMenuPath(cfg.getProperty("TopMenuPath"));
            ci.setKeywords(cfg.getProperty("Keywords"));
            ci.setDescription(cfg.getProperty("Description"));
            ci.setFuncPdfPath(resolve(versionDir, cfg.getProperty("FuncPdfPath")));
            cultures.add(ci.getCulture());
            cultureInfoList.add(ci);
            // Only the selected culture fills the info's top-level text fields; if no .cfg
            // matches, those fields stay null.
            if (ci.getCulture().equals(culture)) {
                info.setText(ci.getText());
                info.setIconPath(ci.getIconPath());
                info.setTopMenuPath(ci.getTopMenuPath());
                info.setKeywords(ci.getKeywords());
                info.setDescription(ci.getDescription());
                info.setFuncPdfPath(ci.getFuncPdfPath());
            }
        }
        info.setCultures(cultures.toArray(new String[0]));
        info.setCultureInformationList(cultureInfoList.toArray(new DiagnosticPackageCultureInfo[0]));

        // libscan.so wins; libscan_x64.so is used only when the first is absent, and with neither
        // the entry stays null.
        for (String entry : new String[]{"libscan.so", "libscan_x64.so"}) {
            if (new File(versionDir, entry).isFile()) {
                info.setEntryAssembly(new File(versionDir, entry).getPath());
                break;
            }
        }
        File linkJson = new File(versionDir, "link.json");
        File linkTxt = new File(versionDir, "link.txt");
        // link.json, a JSON array of strings, wins over link.txt, which holds one name per line;
        // the split drops the blanks around names and any empty lines, so " A\r\n\r\nB " gives A
        // and B.
        if (linkJson.isFile()) {
            info.setDependencies(JSON.parseArray(FileUtils.readAllText(linkJson, "UTF-8"), String.class).toArray(new String[0]));
        } else if (linkTxt.isFile()) {
            info.setDependencies(FileUtils.readAllText(linkTxt, "UTF-8").trim().split("\\s*[\\r\\n]+\\s*"));
        }
        return info;
    }

    /**
     * The info of a package that has no version folder, from its remote info; path is the install root,
     * where such a package lies in Vehicles/&lt;CodeNo&gt;.
     */
    public DiagnosticPackageInfo getNonDiagnosticPackageInfo(InstallUserData remoteInfo) {
        DiagnosticPackageInfo info = new DiagnosticPackageInfo();
        info.setApplicationId(remoteInfo.CodeNo);
        info.setInstallPath(new File(path, "Vehicles" + File.separator + remoteInfo.CodeNo).getPath());
        info.setVersionName(remoteInfo.Version);
        info.setSelectedCulture(culture);
        // With no .cfg to read, the selected culture becomes the only culture and the CodeNo
        // becomes the display text.
        info.setCultures(new String[]{culture});
        info.setText(remoteInfo.CodeNo);
        return info;
    }

    private static String getNewestVersion(File dir) {
        String newest = null;
        for (String name : dir.list()) {
            // Only folders named v or V followed by digits and dots count, so a folder named
            // V1.0-beta or a plain file named V2 is skipped.
            if (name.matches("[vV][0-9.]+") && new File(dir, name).isDirectory()
                    && (newest == null || MiscUtils.numericVersionCompare(name, newest) > 0)) {
                newest = name;
            }
        }
        return newest;
    }

    private static String resolve(File dir, String name) {
        // Empty or null names come back unchanged instead of resolving to the folder itself.
        return TextUtils.isEmpty(name) ? name : new File(dir, name).getPath();
    }
}
