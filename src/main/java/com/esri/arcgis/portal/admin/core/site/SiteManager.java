package com.esri.arcgis.portal.admin.core.site;

import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.federation.ServerFederationManager;
import com.esri.arcgis.portal.admin.core.security.SiteSecurityManager;
import com.esri.arcgis.portal.admin.core.store.ConfigStore;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreConnection;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.admin.core.store.GenericConfigStore;
import com.esri.arcgis.portal.admin.core.system.SystemManager;
import com.esri.arcgis.portal.admin.rest.machines.PortalMachine;

import java.net.InetAddress;

/**
 * The portal site on this machine: its state and the managers of its parts.
 */
public class SiteManager {

    /** Flags and counters read by the resources; nothing here sets them. */
    public static int flowState;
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

    /** The security manager, handed the current config store. */
    public SiteSecurityManager getSiteSecurityManager() {
        SiteSecurityManager manager = SiteSecurityManager.getInstance();
        manager.initialize(ConfigStoreFactory.getConfigStore());
        return manager;
    }

    /* ---- this machine's state, kept in its record in the config store ---- */

    public void resumeHAPluginLocal() {
        updateMachine("haPlugin", "RUNNING");
    }

    public void pauseHAPluginLocal() {
        updateMachine("haPlugin", "PAUSED");
    }

    public void startIndexer() {
        updateMachine("indexer", "RUNNING");
    }

    public void stopIndexer() {
        updateMachine("indexer", "STOPPED");
    }

    /** This machine leaves the high-availability site and serves as a stand-alone portal. */
    public void restoreToStandAlonePortal() {
        PortalMachine machine = getMachine();
        machine.put("previousMode", machine.optString("mode", "HA"));
        machine.put("mode", "STANDALONE");
        ConfigStoreFactory.getConfigStore().putPortalMachine(machine);
    }

    /** Takes this machine back to the mode it had before it was restored to a stand-alone portal. */
    public void rollbackHA() {
        PortalMachine machine = getMachine();
        if (!machine.has("previousMode")) {
            throw new PortalException("This machine has no earlier mode to roll back to.");
        }
        machine.put("mode", machine.remove("previousMode"));
        ConfigStoreFactory.getConfigStore().putPortalMachine(machine);
    }

    /**
     * Resets this machine: the site's configuration is removed from the store the connection names.
     * The database directory is left as it is.
     */
    public void resetMachine(ConfigStoreConnection connection, String dbDirectoryPath) {
        ConfigStore store = new GenericConfigStore();
        store.connect(connection);
        store.cleanup();
        store.disconnect();
        ConfigStoreFactory.closeConfigStore();
    }

    private void updateMachine(String key, String value) {
        PortalMachine machine = getMachine();
        machine.put(key, value);
        ConfigStoreFactory.getConfigStore().putPortalMachine(machine);
    }

    private PortalMachine getMachine() {
        String name;
        try {
            name = InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            name = "localhost";
        }
        PortalMachine machine = ConfigStoreFactory.getConfigStore().getPortalMachine(name);
        if (machine == null) {
            machine = new PortalMachine("{}");
            machine.put("machineName", name);
        }
        return machine;
    }
}
