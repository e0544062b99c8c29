/*
 * Checks and applies the site's changes to web adaptors, directories and system settings, then
 * writes them to the config store. Every member reaches the store through
 * ConfigStoreFactory.getConfigStore. Methods without "Local" only delegate to their "Local" forms.
 * Registering and editing check whether the record is already stored before writing. Directories
 * also need a path, and their folder must exist or be created before anything is stored.
 */
package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.store.ConfigStore;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreConnection;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.admin.rest.util.KeyUtil;

import java.io.File;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Keeps the site's directories, web adaptors and system settings in the config store.
 * The members without "Local" act for the site; this site has one machine, so they do
 * what their "Local" forms do on this machine.
 */
public class SystemManager {

    /**
     * Fetched on each call rather than kept, so after ConfigStoreFactory.closeConfigStore the next
     * call connects a new store.
     */
    private ConfigStore store() {
        return ConfigStoreFactory.getConfigStore();
    }

    public SystemProperties getSystemProperties() {
        return store().getSystemProperties();
    }

    public void updateSystemPropertiesLocal(SystemProperties properties) {
        store().putSystemProperties(properties);
    }

    public void updateIndexerInfoLocal(IndexerInfo indexerInfo) {
        store().putIndexerInfo(indexerInfo);
    }

    public void updateLicenseManagerLocal(LicenseManagerInfo licenseManagerInfo) {
        store().putLicenseManagerInfo(licenseManagerInfo);
    }

    /** Keeps the database administrator's account, its password encrypted, with the config store's connection settings. */
    public void updateDBAdminAccountLocal(String username, String password) {
        // Starts from the current settings, which come from the home folder file or else the
        // shipped file. The user name and encrypted password are added, and the result is written
        // to the home folder. A store already handed out keeps its connection; the saved settings
        // apply when getConfigStore next connects.
        ConfigStoreConnection connection = ConfigStoreFactory.getConfigStoreConnection();
        connection.put("username", username);
        connection.put("password", KeyUtil.encryptKey(password, true));
        ConfigStoreFactory.saveConfigStoreConnection(connection);
    }

    /** The languages this machine knows, by code. */
    public Map<String, String> getAllLanguages() {
        // Many locales share a language, for example en_US and en_GB, so later puts overwrite with
        // the same English name. The TreeMap keeps the codes sorted.
        Map<String, String> languages = new TreeMap<String, String>();
        for (Locale locale : Locale.getAvailableLocales()) {
            // The root locale has an empty language code and is skipped.
            if (!locale.getLanguage().isEmpty()) {
                languages.put(locale.getLanguage(), locale.getDisplayLanguage(Locale.ENGLISH));
            }
        }
        return languages;
    }

    /* ---- web adaptors ---- */

    public WebAdaptor[] getAllWebAdaptors() {
        return store().getAllWebAdaptors();
    }

    public WebAdaptor getWebAdaptor(String id) {
        return store().getWebAdaptor(id);
    }

    public void registerWebAdaptor(WebAdaptor webAdaptor, boolean clearCache) {
        registerWebAdaptorLocal(webAdaptor, clearCache);
    }

    public void registerWebAdaptorLocal(WebAdaptor webAdaptor, boolean clearCache) {
        store().putWebAdaptor(webAdaptor);
    }

    public void editWebAdaptor(WebAdaptor webAdaptor, boolean clearCache) {
        editWebAdaptorLocal(webAdaptor, clearCache);
    }

    public void editWebAdaptorLocal(WebAdaptor webAdaptor, boolean clearCache) {
        // Fails if the id is not registered. Otherwise the given values are laid over the stored
        // ones and the merged record is written. For example, stored httpPort 80 with a given 0
        // stays 80, and a given 8080 becomes 8080.
        store().putWebAdaptor(webAdaptor.mergeInto(requireWebAdaptor(webAdaptor.getId())));
    }

    public void unregisterWebAdaptor(String id) {
        unregisterWebAdaptorLocal(id);
    }

    public void unregisterWebAdaptorLocal(String id) {
        // The check comes first so an unknown id ends in a PortalException instead of a remove
        // that does nothing.
        requireWebAdaptor(id);
        store().removeWebAdaptor(id);
    }

    public WebAdaptorConfig getWebAdaptorConfig() {
        return store().getWebAdaptorConfig();
    }

    public void updateWebAdaptorConfig(WebAdaptorConfig config) {
        store().putWebAdaptorConfig(config);
    }

    private WebAdaptor requireWebAdaptor(String id) {
        // A null id goes straight to the "not registered" error without asking the store.
        WebAdaptor stored = id == null ? null : store().getWebAdaptor(id);
        if (stored == null) {
            throw new PortalException("Web adaptor '" + id + "' is not registered.");
        }
        return stored;
    }

    /* ---- directories ---- */

    public ServerDirectory[] getAllServerDirectories() {
        return store().getAllServerDirectories();
    }

    public ServerDirectory getServerDirectory(String name) {
        return store().getServerDirectory(name);
    }

    public ServerDirectory[] getServerDirectories(ServerDirectoryType type) {
        return store().getServerDirectoriesByType(type);
    }

    /** Registers a new directory; its folder is created if it does not exist. */
    public void registerServerDirectory(ServerDirectory directory) {
        // Blank means null or whitespace only, so a name of "  " is rejected.
        if (isBlank(directory.getName()) || isBlank(directory.getDirectoryPath())) {
            throw new PortalException("A directory needs a name and a physical path.");
        }
        // Checks run in order: fields, then name taken, then folder, then store. A folder that
        // cannot be created leaves the store unchanged.
        if (store().getServerDirectory(directory.getName()) != null) {
            throw new PortalException("Directory '" + directory.getName() + "' is already registered.");
        }
        ensureFolder(directory);
        store().putServerDirectory(directory);
    }

    public void editDirectory(ServerDirectory directory) {
        editDirectoryLocal(directory);
    }

    public void editDirectoryLocal(ServerDirectory directory) {
        // Unlike editWebAdaptorLocal there is no merge: the given object replaces the stored one
        // whole, so its type and description are what get stored.
        if (store().getServerDirectory(directory.getName()) == null) {
            throw new PortalException("Directory '" + directory.getName() + "' is not registered.");
        }
        if (isBlank(directory.getDirectoryPath())) {
            throw new PortalException("A directory needs a physical path.");
        }
        ensureFolder(directory);
        store().putServerDirectory(directory);
    }

    private static void ensureFolder(ServerDirectory directory) {
        File folder = new File(directory.getDirectoryPath());
        // An existing folder passes at once. mkdirs returns false when creation fails, including
        // when the path is an existing file, and that ends in the error.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new PortalException("The folder '" + directory.getDirectoryPath() + "' cannot be created.");
        }
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
