/*
 * Declares everything the site's configuration store keeps and the calls to reach it. It covers
 * global settings such as the web adaptor config, token, security, SSL, languages, indexer, system
 * properties, log and licence manager, and keyed records such as web adaptors by id, directories
 * by name, machines by name and entitlements by item id. ConfigStoreFactory builds one store,
 * calls connect with the current connection settings and then hands it out. SystemManager asks the
 * factory for the store on every call.
 */
package com.esri.arcgis.portal.admin.core.store;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.portal.admin.core.security.SSLConfig;
import com.esri.arcgis.portal.admin.core.security.SecurityConfig;
import com.esri.arcgis.portal.admin.core.security.SiteConfig;
import com.esri.arcgis.portal.admin.core.security.TokenConfig;
import com.esri.arcgis.portal.admin.core.system.IndexerInfo;
import com.esri.arcgis.portal.admin.core.system.LicenseManagerInfo;
import com.esri.arcgis.portal.admin.core.system.ServerDirectory;
import com.esri.arcgis.portal.admin.core.system.ServerDirectoryType;
import com.esri.arcgis.portal.admin.core.system.SystemProperties;
import com.esri.arcgis.portal.admin.core.system.WebAdaptor;
import com.esri.arcgis.portal.admin.core.system.WebAdaptorConfig;
import com.esri.arcgis.portal.admin.rest.machines.PortalMachine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The store that keeps the site's configuration.
 */
public interface ConfigStore {

    /**
     * ConfigStoreFactory calls this once per store, with the settings from
     * getConfigStoreConnection, before any other call; closeConfigStore calls disconnect and drops
     * the store, so the next getConfigStore connects a new one.
     */
    void connect(ConfigStoreConnection storeConn);

    void disconnect();

    void cleanup();

    String putWebAdaptorConfig(WebAdaptorConfig waConfig);

    WebAdaptorConfig getWebAdaptorConfig();

    void removeWebAdaptorConfig();

    /**
     * SystemManager writes web adaptors through this both when registering and when editing, where
     * it passes the merged record.
     */
    String putWebAdaptor(WebAdaptor wa);

    /**
     * SystemManager reads a null result as "not registered" and then throws.
     */
    WebAdaptor getWebAdaptor(String id);

    WebAdaptor[] getAllWebAdaptors();

    void removeWebAdaptor(String id);

    /**
     * SystemManager calls this only after its own checks and after the directory's folder exists.
     */
    String putServerDirectory(ServerDirectory dir);

    /**
     * SystemManager treats null as "not registered", and anything else as a name already taken.
     */
    ServerDirectory getServerDirectory(String name);

    ServerDirectory[] getAllServerDirectories();

    ServerDirectory[] getServerDirectoriesByType(ServerDirectoryType type);

    void removeServerDirectory(String name);

    String putTokenConfig(TokenConfig tokenConfig);

    TokenConfig getTokenConfig();

    String putSecurityConfig(SecurityConfig sc);

    SecurityConfig getSecurityConfig();

    String putLanguagesConfig(List<String> languages);

    List<String> getLanguagesConfig();

    String putIndexerInfo(IndexerInfo indexerInfo);

    IndexerInfo getIndexerInfo();

    String putSystemProperties(SystemProperties properties);

    SystemProperties getSystemProperties();

    String putLogConfig(LogConfig logConfig);

    LogConfig getLogConfig();

    SSLConfig getSSLConfig();

    String putSSLConfig(SSLConfig sslConfig);

    byte[] getKeyStore();

    String putKeyStore(byte[] keystore);

    String putLicenseManagerInfo(LicenseManagerInfo licenseManagerInfo);

    LicenseManagerInfo getLicenseManagerInfo();

    String putOrgEntitlements(String itemId, List<JSONObject> entitlements);

    void removeOrgEntilements(String itemId);

    Map<String, List<JSONObject>> getAllOrgEntitlements();

    String putPortalMachine(PortalMachine pm);

    PortalMachine getPortalMachine(String machineName);

    void removePortalMachine(String machineName);

    ArrayList<PortalMachine> getAllPortalMachines();

    String putSiteConfig(SiteConfig siteConfig);

    SiteConfig getSiteConfig();
}
