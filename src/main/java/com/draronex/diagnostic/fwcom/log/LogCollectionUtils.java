/*
 * One shared logger that appends each text as given to a single file; it adds no line break, so
 * callers must end their entries themselves.
 */
package com.draronex.diagnostic.fwcom.log;

import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.io.FileUtils;

import java.io.File;

/**
 * Keeps the install logs in logs/install.log of the app's files.
 */
public class LogCollectionUtils {
    private static final LogCollectionUtils instance = new LogCollectionUtils();

    public static LogCollectionUtils getInstance() {
        return instance;
    }

    /**
     * synchronized keeps appends from several threads in order through this one instance.
     */
    public synchronized void addLog(String log) {
        File file = new File(ContextHolder.getContext().getFilesDir(), "logs/install.log");
        FileUtils.writeFile(file.getPath(), log, true, "");
    }
}
