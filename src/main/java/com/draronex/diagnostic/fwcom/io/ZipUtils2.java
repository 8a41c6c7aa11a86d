/*
 * Narrows ZipUtils.unzipFile to the paths of regular files and drops the folders it created.
 */
package com.draronex.diagnostic.fwcom.io;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ZipUtils2 {
    /**
     * Unzips archive into folder.
     *
     * @return the paths of the files written.
     */
    public static List<String> unzipFile(File archive, File folder) throws IOException {
        List<String> paths = new ArrayList<String>();
        for (File file : ZipUtils.unzipFile(archive, folder)) {
            // isFile checks the disk, so folders drop out and the order of extraction stays.
            if (file.isFile()) {
                paths.add(file.getPath());
            }
        }
        return paths;
    }
}
