/*
 * Stream and file helpers used by Gzip and ResDownloader: copying, reading a whole stream, closing
 * quietly and deleting recursively.
 */
package com.talrinix.sdk.utils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class IOUtil {

    public static void closeQuietly(Closeable closeable) {
        // Null is ignored and any failure on close is swallowed, so this can sit in a finally
        // block.
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }

    public static void copy(InputStream input, OutputStream output) throws IOException {
        // Copies in 8 KB chunks and neither flushes nor closes either stream; that stays with the
        // caller.
        byte[] buffer = new byte[8192];
        int count;
        while ((count = input.read(buffer)) != -1) {
            output.write(buffer, 0, count);
        }
    }

    public static byte[] toByteArray(InputStream input) throws IOException {
        // The whole stream is held in memory before the array is returned.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        copy(input, output);
        return output.toByteArray();
    }

    /**
     * Reads the whole stream and closes it.
     */
    public static String toString(InputStream input, Charset charset) throws IOException {
        // try-with-resources closes the stream even when reading or decoding throws.
        try (InputStream in = input) {
            return new String(toByteArray(in), charset);
        }
    }

    public static FileInputStream getFileInputStream(File file) throws IOException {
        return new FileInputStream(file);
    }

    /**
     * Deletes a file, or a directory with everything in it. False when something could not be
     * deleted or the file does not exist.
     */
    public static boolean deleteDirWihtFile(File file) {
        // listFiles gives null for a plain or missing file, which ends the recursion. The
        // children's results are ignored and only this file's own delete decides, so a folder with
        // one undeletable child still returns false.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDirWihtFile(child);
            }
        }
        return file.delete();
    }
}
