/*
 * Tests SiteSecurityManager on a new portal home for token, identity-store and security settings.
 * In each test an update throws PortalException at a later step. The test then reads the config
 * store, and where relevant the gateway properties file, to see what was saved before the throw.
 * The store is closed in setup so the factory opens one under this home.
 */
package com.esri.arcgis.portal.admin.core.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.admin.security.IdentityStoreConfig;
import com.esri.arcgis.discovery.admin.security.IdentityStoreType;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.security.Cryptographer;
import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.store.ConfigStore;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.util.EnhancedProperties;
import com.esri.arcgis.portal.util.PathFinder;

import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;

/** Token, identity-store and security settings: what each operation saves before the step that stops it. */
public class SiteSecurityManagerTest {

    private static SiteSecurityManager manager;
    private static ConfigStore store;

    @BeforeClass
    public static void newHome() throws Exception {
        System.setProperty("portal.home", Files.createTempDirectory("portal-home").toString());
        // Closing the store makes the next getConfigStore open one under the new home, not a store
        // left open by an earlier class in the same JVM.
        ConfigStoreFactory.closeConfigStore();
        manager = SiteManager.getInstance().getSiteSecurityManager();
        store = ConfigStoreFactory.getConfigStore();
    }

    @Test
    public void tokenKeyIsSavedEncryptedInStoreAndGatewayFileThenTheBlankFileNameStops() throws Exception {
        try {
            // The call is expected to throw; the asserts after it check that the key was still
            // saved.
            manager.updateTokenConfiguration(new TokenConfig("{\"sharedKey\":\"s3cret\"}"));
            fail("the token properties file has a blank name and cannot be written");
        } catch (PortalException expected) {
        }
        String saved = store.getTokenConfig().getString("");
        // This is the discovery security Cryptographer, not the portal util one; decrypting to
        // "s3cret" shows the key was saved encrypted, not as plain text.
        assertEquals("s3cret", new Cryptographer().decrypt(saved));
        // The gateway properties file holds the same encrypted text, so the key was written to
        // both places before the call failed.
        assertEquals(saved, new EnhancedProperties(PathFinder.getGwConfigPropertiesFilePath()).getString(""));
    }

    @Test
    public void tokenWithoutKeySavesNothing() {
        // The store is seeded with a known value, so finding it unchanged later shows that the
        // rejected update saved nothing.
        store.putTokenConfig(new TokenConfig("{\"x\":1}"));
        try {
            // A token config without a shared key is rejected.
            manager.updateTokenConfiguration(new TokenConfig("{}"));
            fail("a token config without key was taken");
        } catch (PortalException expected) {
        }
        assertEquals(1, store.getTokenConfig().getInt("x"));
    }

    @Test
    public void identityStoreIsSavedThenClearingTheCacheFails() {
        store.putSecurityConfig(new SecurityConfig(null, null));
        // The same built-in config is passed as both the user store and the group store.
        IdentityStoreConfig builtin = new IdentityStoreConfig(IdentityStoreType.BUILTIN, null, null);
        try {
            manager.updateIdentityStore(builtin, builtin);
            fail("the sharing API's cache was cleared");
        } catch (PortalException expected) {
        }
        SecurityConfig saved = store.getSecurityConfig();
        // Both stores were saved as BUILTIN before the cache step failed.
        assertEquals("BUILTIN", saved.getUserStoreConfig().toJSON().getString("type"));
        assertEquals("BUILTIN", saved.getGroupStoreConfig().toJSON().getString("type"));
        // No user store is held after the failed update.
        assertNull(manager.getUserStore());
        try {
            // Listing users then fails; any exception type is accepted.
            manager.getAllUsers(new ArrayList<>(), "", 10);
            fail("users were listed from the built-in store as an enterprise store");
        } catch (Exception expected) {
        }
    }

    @Test
    public void securityPropertiesAreSavedThenClearingTheCacheFails() {
        SecurityConfig config = new SecurityConfig(null, null);
        config.setProperties(new JSONObject("{\"allowSelfSignup\":true}"));
        try {
            manager.updateSecurityConfig(config);
            fail("the sharing API's cache was cleared");
        } catch (PortalException expected) {
            // The PortalException keeps the underlying failure as its cause.
            assertNotNull(expected.getCause());
        }
        // The new property was saved before the failure.
        assertTrue(store.getSecurityConfig().getProperties().getBoolean("allowSelfSignup"));
    }
}
