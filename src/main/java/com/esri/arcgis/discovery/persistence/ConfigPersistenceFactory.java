package com.esri.arcgis.discovery.persistence;

import com.esri.arcgis.portal.util.PathFinder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** Opens the file-system config persistence named by a connection. */
public class ConfigPersistenceFactory {

    /**
     * Returns a persistence rooted at the connection string's folder (relative paths are
     * taken from the portal home folder), creating the folder if missing.
     */
    public static ConfigPersistence getConfigPersistence(ConfigPersistenceConnection connection)
            throws IOException {
        String location = connection.getConnectionString();
        if (location == null) {
            throw new IOException("No config store folder given");
        }
        File folder = new File(location);
        if (!folder.isAbsolute()) {
            folder = new File(PathFinder.getPortalHomeDir(), location);
        }
        Path root = Files.createDirectories(folder.toPath());
        if (!Files.isWritable(root)) {
            throw new IOException("Config store folder is not writable: " + root);
        }
        return new ConfigPersistence(root);
    }
}
