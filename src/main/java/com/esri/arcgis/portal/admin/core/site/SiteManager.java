package com.esri.arcgis.portal.admin.core.site;

import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.federation.ServerFederationManager;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.admin.core.system.SystemManager;

/**
 * The portal site on this machine: its state and the managers of its parts.
 */
public class SiteManager {

    /** Flags and counters read by the resources; nothing here sets them. */
    public static int F;
    public static int flagCount;
    public static int stateCounter;
    public static int flowFlag;
    public static int flowCounter;

    private static final SiteManager INSTANCE = new SiteManager();

    private final SystemManager systemManager = new SystemManager();
    private final ServerFederationManager serverFederationManager = new ServerFederationManager();
    private final LogManager logManager = new LogManager();
    private final SSLManager sslManager = new SSLManager();

    public static SiteManager getInstance() {
        return INSTANCE;
    }

    /** The site is initialized on this machine when its config store connection settings can be read. */
    public boolean isSiteInitialized() {
        try {
            ConfigStoreFactory.getConfigStoreConnection();
            return true;
        } catch (PortalException e) {
            return false;
        }
    }

    /** The site is configured when its config store connects. */
    public boolean isSiteConfigured() {
        try {
            ConfigStoreFactory.getConfigStore();
            return true;
        } catch (PortalException e) {
            return false;
        }
    }

    public void assertSiteConfigured() {
        if (!isSiteInitialized() || !isSiteConfigured()) {
            throw new PortalException("The portal site is not configured on this machine.");
        }
    }

    public SystemManager getSystemManager() {
        return systemManager;
    }

    public ServerFederationManager getServerFederationManager() {
        return serverFederationManager;
    }

    public LogManager getLogManager() {
        return logManager;
    }

    public SSLManager getSSLManager() {
        return sslManager;
    }
}
