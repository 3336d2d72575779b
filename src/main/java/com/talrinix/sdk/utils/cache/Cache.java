/*
 * True when a file or folder exists at the given path.
 */
package com.talrinix.sdk.utils.cache;

import java.io.File;

public class Cache {

    public static boolean existFile(String path) {
        return new File(path).exists();
    }
}
