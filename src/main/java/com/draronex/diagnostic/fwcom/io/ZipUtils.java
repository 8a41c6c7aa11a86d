/*
 * Extracts a zip archive one entry at a time through a fixed buffer, and records each folder and
 * file it writes in the order written. Folders are created on demand from each entry's parent
 * path, because an archive need not list its folders as entries.
 */
package com.draronex.diagnostic.fwcom.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtils {
    /**
     * Unzips archive into folder.
     *
     * @return every file and folder written, folders included where the archive has no entry of their own.
     */
    public static List<File> unzipFile(File archive, File folder) throws IOException {
        // The set records each folder once, though many entries share it, and its insertion order
        // puts each folder before its files.
        Set<File> written = new LinkedHashSet<File>();
        byte[] buffer = new byte[8192];
        try (ZipFile zip = new ZipFile(archive)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File target = new File(folder, entry.getName());
                addFolders(target.getParentFile(), folder, written);
                if (entry.isDirectory()) {
                    addFolders(target, folder, written);
                    continue;
                }
                try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(target)) {
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                }
                written.add(target);
            }
        }
        return new ArrayList<File>(written);
    }

    private static void addFolders(File dir, File folder, Set<File> written) {
        // Stops at folder itself, so the target folder is never recorded, and at folders already
        // recorded, which cuts the recursion short.
        if (dir == null || dir.equals(folder) || written.contains(dir)) {
            return;
        }
        // Parents are recorded before children, so the entry a/b/c.txt records a, then a/b, then
        // the file.
        addFolders(dir.getParentFile(), folder, written);
        dir.mkdirs();
        written.add(dir);
    }
}
