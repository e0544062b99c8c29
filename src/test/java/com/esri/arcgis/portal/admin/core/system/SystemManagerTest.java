/*
 * Tests SystemManager on a new portal home. It registers server directories and web adaptors and
 * reads them back through the config store. Both tests share the manager and home, and they use
 * different names. The tests check creation on disk, lookup by name and type, partial edits, and
 * the rejection of duplicates and unknown entries.
 */
package com.esri.arcgis.portal.admin.core.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** Directories and web adaptors kept and read back through the config store on the file system. */
public class SystemManagerTest {

    private static SystemManager manager;
    private static File home;

    @BeforeClass
    public static void newHome() throws Exception {
        home = Files.createTempDirectory("portal-home").toFile();
        System.setProperty("portal.home", home.getPath());
        ConfigStoreFactory.closeConfigStore();
        // If this throws, every test in the class fails before the manager is taken.
        SiteManager.getInstance().assertSiteConfigured();
        manager = SiteManager.getInstance().getSystemManager();
    }

    @Test
    public void directoriesAreKeptByNameAndType() {
        ServerDirectory db = new ServerDirectory("db", new File(home, "db").getPath(), ServerDirectoryType.DB);
        db.setDescription("database");
        // Registering creates the directory on disk, which is checked below.
        manager.registerServerDirectory(db);
        manager.registerServerDirectory(new ServerDirectory("index", new File(home, "ix").getPath(), ServerDirectoryType.INDEX));
        manager.updateWebAdaptorConfig(WebAdaptorConfig.fromJSONString("{\"sharedKey\":\"k\"}"));

        assertTrue(new File(home, "db").isDirectory());
        // Two directories are registered, and getAllServerDirectories returns both.
        assertEquals(2, manager.getAllServerDirectories().length);
        // A lookup by type returns only directories of that type.
        assertEquals("index", manager.getServerDirectories(ServerDirectoryType.INDEX)[0].getName());
        assertEquals("database", manager.getServerDirectory("db").toJSON().getString("description"));
        // The store keeps its data in a config-store folder under the portal home.
        assertTrue(new File(home, "config-store").isDirectory());

        try {
            // A second directory with an existing name is refused, even though its path differs.
            manager.registerServerDirectory(new ServerDirectory("db", "/elsewhere", ServerDirectoryType.DB));
            fail("a second directory of the same name was registered");
        } catch (PortalException expected) {
        }
        try {
            // Editing a name that was never registered is refused.
            manager.editDirectory(new ServerDirectory("missing", home.getPath(), ServerDirectoryType.DB));
            fail("an unknown directory was edited");
        } catch (PortalException expected) {
        }
    }

    @Test
    public void webAdaptorsAreRegisteredEditedAndUnregistered() {
        WebAdaptor wa = new WebAdaptor("https://web.example/portal", "web1", "10.0.0.5");
        wa.setHttpPort(80);
        manager.registerWebAdaptor(wa, true);
        // The edit sets only the description and the HTTPS port. Fields given as null or 0 keep
        // their stored values, so machineName stays web1 and httpPort stays 80.
        manager.editWebAdaptor(new WebAdaptor(wa.getId(), null, null, "front", null, 0, 443), true);

        WebAdaptor stored = manager.getWebAdaptor(wa.getId());
        assertEquals("web1", stored.toJSON().getString("machineName"));
        assertEquals("front", stored.toJSON().getString("description"));
        assertEquals(80, stored.toJSON().getInt("httpPort"));
        assertEquals(443, stored.toJSON().getInt("httpsPort"));
        // The edit changed the existing adaptor instead of adding a second one.
        assertEquals(1, manager.getAllWebAdaptors().length);

        manager.unregisterWebAdaptor(wa.getId());
        // After unregistering, a lookup by id returns null.
        assertNull(manager.getWebAdaptor(wa.getId()));
        try {
            // Unregistering the same id again is refused.
            manager.unregisterWebAdaptor(wa.getId());
            fail("an unknown web adaptor was unregistered");
        } catch (PortalException expected) {
        }
    }
}
