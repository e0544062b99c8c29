package com.esri.arcgis.portal.admin.core.store;

import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.util.PathFinder;
import com.esri.arcgis.portal.util.StreamUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads the config store's connection settings and hands out the connected store.
 * The settings live in the home folder's config folder; until they are written
 * there, the settings shipped with the service are used.
 */
public class ConfigStoreFactory {

    static final String CONNECTION_FILE_NAME = "config-store-connection.json";

    private static ConfigStore configStore;

    public static ConfigStoreConnection getConfigStoreConnection() {
        File file = getConnectionFile();
        try (InputStream in = file.exists() ? new FileInputStream(file)
                : ConfigStoreFactory.class.getResourceAsStream("/" + CONNECTION_FILE_NAME)) {
            return new ConfigStoreConnection(StreamUtil.readStringFromStream(in));
        } catch (Exception e) {
            throw new PortalException(e);
        }
    }

    /** Writes the connection settings to the home folder. */
    public static void saveConfigStoreConnection(ConfigStoreConnection connection) {
        try {
            File file = getConnectionFile();
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), connection.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new PortalException(e);
        }
    }

    /** The store, connected with the current connection settings on first use. */
    public static synchronized ConfigStore getConfigStore() {
        if (configStore == null) {
            ConfigStore store = new GenericConfigStore();
            store.connect(getConfigStoreConnection());
            configStore = store;
        }
        return configStore;
    }

    /** Disconnects the store; the next getConfigStore() connects again. */
    public static synchronized void closeConfigStore() {
        if (configStore != null) {
            configStore.disconnect();
            configStore = null;
        }
    }

    private static File getConnectionFile() {
        return new File(PathFinder.getConfigDir(), CONNECTION_FILE_NAME);
    }
}
