/*
 * Keeps the installed packages in memory, keyed by applicationId, and mirrors them to one JSON
 * file. The constructor loads the file once; reads come only from memory, and every saving change
 * rewrites the whole file from the map. The methods that touch the map are synchronized on the
 * cache, so threads can share one instance.
 */
package com.draronex.diagnostic.dpack.cache;

import com.alibaba.fastjson.JSON;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The installed packages, kept as a JSON list in a file.
 */
public class FilePackageCache implements IPackageCache {
    private final File file;
    /**
     * LinkedHashMap keeps the order of first insertion, so the file lists packages in that order,
     * and replacing an id keeps its place.
     */
    private final Map<String, DiagnosticPackageInfo> packages = new LinkedHashMap<String, DiagnosticPackageInfo>();

    public FilePackageCache(File file) {
        this.file = file;
        if (file.isFile()) {
            try {
                // A later entry with the same applicationId replaces an earlier one; a malformed
                // file only prints its stack trace and leaves the cache empty.
                for (DiagnosticPackageInfo info : JSON.parseArray(FileUtils.readAllText(file, "UTF-8"), DiagnosticPackageInfo.class)) {
                    packages.put(info.getApplicationId(), info);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public synchronized DiagnosticPackageInfo get(String applicationId) {
        return packages.get(applicationId);
    }

    @Override
    public synchronized DiagnosticPackageInfo remove(String applicationId) {
        DiagnosticPackageInfo info = packages.remove(applicationId);
        // Saves only when something was removed, so removing an unknown id never touches the file.
        if (info != null) {
            save();
        }
        return info;
    }

    @Override
    public void add(DiagnosticPackageInfo info) {
        update(info, true);
    }

    @Override
    public synchronized void update(DiagnosticPackageInfo info, boolean save) {
        packages.put(info.getApplicationId(), info);
        // Passing false lets a caller batch several updates and write them all with one later
        // saving call.
        if (save) {
            save();
        }
    }

    @Override
    public synchronized DiagnosticPackageInfo[] filterByCulture(String culture) {
        List<DiagnosticPackageInfo> list = new ArrayList<DiagnosticPackageInfo>();
        for (DiagnosticPackageInfo info : packages.values()) {
            if (culture.equals(info.getSelectedCulture())) {
                list.add(info);
            }
        }
        return list.toArray(new DiagnosticPackageInfo[0]);
    }

    @Override
    public synchronized DiagnosticPackageInfo filterByCulture(String culture, String applicationId) {
        DiagnosticPackageInfo info = packages.get(applicationId);
        return info != null && culture.equals(info.getSelectedCulture()) ? info : null;
    }

    private void save() {
        FileUtils.writeFile(file.getPath(), JSON.toJSONString(packages.values()), false, "UTF-8");
    }
}
