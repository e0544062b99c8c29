package com.esri.arcgis.discovery.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/** File helpers. */
public class FileUtil {

    /** Copies a file; an existing destination is replaced only if overwrite is true, else this fails. */
    public static void copyFile(String src, String dest, boolean overwrite) throws IOException {
        if (overwrite) {
            Files.copy(Paths.get(src), Paths.get(dest), StandardCopyOption.REPLACE_EXISTING);
        } else {
            Files.copy(Paths.get(src), Paths.get(dest));
        }
    }
}
