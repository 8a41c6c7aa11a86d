/*
 * Static file helpers over java.io and java.nio.file: whole-file read and write, recursive delete,
 * listing and copying, and an MD5 hex digest. The recursive helpers walk the tree depth first and
 * treat a folder they cannot list as empty.
 */
package com.draronex.diagnostic.fwcom.io;

import android.text.TextUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public class FileUtils {

    public static String readAllText(File file, String charset) throws IOException {
        // Reads the whole file into memory at once; a missing file throws an IOException.
        return new String(Files.readAllBytes(file.toPath()), charset);
    }

    /**
     * Writes text to path, making its folder; an empty charset writes UTF-8.
     */
    public static boolean writeFile(String path, String text, boolean append, String charset) {
        File file = new File(path);
        // Missing parent folders are created first, so a caller can write into a tree that does
        // not exist yet.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file, append)) {
            // With append false the file is replaced; an IOException is printed and returned as
            // false, not thrown.
            out.write(text.getBytes(Charset.forName(TextUtils.isEmpty(charset) ? "UTF-8" : charset)));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }

    public static boolean deleteDirectory(String path) {
        File dir = new File(path);
        // Children are deleted first because File.delete removes only empty folders; the result
        // covers only dir itself and is false when any child is left behind.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteDirectory(child.getPath());
                } else {
                    child.delete();
                }
            }
        }
        return dir.delete();
    }

    public static String getMD5FromString(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Each byte gives two lower-case hex digits, so the digest is always 32
                // characters; the byte 0x0a, for example, gives 0a.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            // The platform must support UTF-8 and MD5, so this wrap covers failures that aren't
            // expected.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Adds every file below dir, in all its sub folders, to files.
     */
    public static ArrayList<File> getListFiles(String dir, ArrayList<File> files) {
        File[] children = new File(dir).listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    getListFiles(child.getPath(), files);
                } else {
                    // Only files are added, and folders are only walked; the same list is filled
                    // and returned.
                    files.add(child);
                }
            }
        }
        return files;
    }

    public static boolean isCfgFile(File file) {
        // The extension test ignores case, so EN_US.CFG matches, but only for regular files.
        return file.isFile() && file.getName().toLowerCase().endsWith(".cfg");
    }

    /**
     * Copies what the folder from holds into the folder to, keeping its tree.
     */
    public static void copyFolder(String from, String to) throws IOException {
        File[] children = new File(from).listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            String target = to + File.separator + child.getName();
            if (child.isDirectory()) {
                // Each sub folder is created before the recursion, so empty folders are copied
                // too; files already in to are overwritten.
                new File(target).mkdirs();
                copyFolder(child.getPath(), target);
            } else {
                copyFile(child.getPath(), target);
            }
        }
    }

    public static void copyFile(String from, String to) throws IOException {
        File target = new File(to);
        target.getParentFile().mkdirs();
        Files.copy(new File(from).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Every folder below root, in all its sub folders, that filter (null: all) accepts.
     */
    public static List<File> getDirs(String root, FileFilter filter) {
        List<File> dirs = new ArrayList<File>();
        File[] children = new File(root).listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    if (filter == null || filter.accept(child)) {
                        dirs.add(child);
                    }
                    // Every folder is walked, accepted or not, so the filter decides only what is
                    // listed and never how deep the walk goes; a parent comes before its
                    // descendants.
                    dirs.addAll(getDirs(child.getPath(), filter));
                }
            }
        }
        return dirs;
    }

    public static boolean renameFile(String from, String to) {
        return new File(from).renameTo(new File(to));
    }

    public static boolean fileExists(String path) {
        // A null or empty path gives false without touching the file system.
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }
}
