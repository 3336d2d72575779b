/*
 * Fetches one URL over HttpURLConnection into a new temporary file under the cache folder,
 * returning the file or null.
 */
package com.talrinix.sdk.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ResDownloader {

    /**
     * Downloads url into a new file in the app's cache folder. Null on any failure, a status other
     * than 200 included.
     */
    public static File downloadFile(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // 30 s to connect and 60 s for each read; a server that stalls longer causes an
            // exception, which ends in null.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                DeveloperLog.LogD("download " + url + " response code : " + connection.getResponseCode());
                return null;
            }
            // createTempFile picks a unique name starting with "res", so parallel downloads never
            // write to the same file; BTUtil.init must have run for the cache folder to be found.
            File file = File.createTempFile("res", null, BTUtil.getApplication().getCacheDir());
            try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(file)) {
                IOUtil.copy(input, output);
            }
            return file;
        } catch (Exception e) {
            DeveloperLog.LogD("download " + url + " failed", e);
            return null;
        } finally {
            if (connection != null) {
                // The connection is released on every path, whether the call failed or not.
                connection.disconnect();
            }
        }
    }
}
