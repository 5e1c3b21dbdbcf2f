/*
 * Packs a directory tree into one zip archive: ZipFolder opens the output and addFolder walks the
 * tree recursively, writing one entry per regular file. Directories get no entries of their own,
 * so empty folders are not kept.
 */
package com.dalraria.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtil {

    /**
     * Zips every file under srcFolder into zipFile, with names relative to srcFolder.
     */
    public static void ZipFolder(String srcFolder, String zipFile) throws IOException {
        File folder = new File(srcFolder);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            addFolder(out, folder, "");
        }
    }

    private static void addFolder(ZipOutputStream out, File folder, String prefix) throws IOException {
        File[] files = folder.listFiles();
        // listFiles gives null when the path is not a readable directory; that folder is then
        // skipped.
        if (files == null) {
            return;
        }
        byte[] buffer = new byte[8192];
        for (File file : files) {
            if (file.isDirectory()) {
                // The prefix grows by one directory per level: file c in a/b gets the entry name
                // a/b/c.
                addFolder(out, file, prefix + file.getName() + "/");
                continue;
            }
            out.putNextEntry(new ZipEntry(prefix + file.getName()));
            try (InputStream in = new FileInputStream(file)) {
                int len;
                while ((len = in.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                }
            }
            out.closeEntry();
        }
    }
}
