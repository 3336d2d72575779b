/*
 * Unpacks downloaded zip archives entry by entry into a folder, creating missing parent folders
 * along the way.
 */
package com.talrinix.sdk.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Gzip {

    /**
     * Unpacks a zip archive into dir. False when the archive cannot be read or holds no entry.
     */
    public static boolean upZipFile(File archive, String dir) {
        boolean unpacked = false;
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(archive))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                unpacked = true;
                // Entry names are joined to dir as given, so a nested name such as a/b.html lands
                // in a subfolder of dir.
                File file = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Parent folders are made first because a file entry can come before its directory
                // entry, or with no directory entry at all.
                file.getParentFile().mkdirs();
                try (OutputStream output = new FileOutputStream(file)) {
                    // Reading the zip stream stops at the end of the current entry, so the next
                    // getNextEntry carries on with the following one.
                    IOUtil.copy(zip, output);
                }
            }
        } catch (IOException e) {
            DeveloperLog.LogE("unZip error : " + e.getLocalizedMessage());
            // Files already written before the failure stay in dir.
            return false;
        }
        return unpacked;
    }
}
