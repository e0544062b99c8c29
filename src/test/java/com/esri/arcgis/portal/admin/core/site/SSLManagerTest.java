/*
 * Tests SSLManager on a new portal home. Certificate aliases are read from the PKCS12 keystore
 * file in the config folder, which keytool creates during the test. Certificate settings are saved
 * and read back through the config store, and raw keystore bytes round-trip through the store
 * unchanged.
 */
package com.esri.arcgis.portal.admin.core.site;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.esri.arcgis.portal.admin.core.store.ConfigStore;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.util.PathFinder;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** Certificate aliases read from the web server's PKCS12 keystore, and the certificate settings saved. */
public class SSLManagerTest {

    private static SSLManager manager;

    @BeforeClass
    public static void newHome() throws Exception {
        System.setProperty("portal.home", Files.createTempDirectory("portal-home").toString());
        ConfigStoreFactory.closeConfigStore();
        manager = SiteManager.getInstance().getSSLManager();
    }

    @Test
    public void aliasesAreListedFromTheKeystoreAndNoneWithoutIt() throws Exception {
        File keystore = new File(PathFinder.getConfigDir(), SSLManager.KEYSTORE_FILE);
        // Deleting the keystore makes the no-keystore case hold even if the file exists when the
        // test starts.
        keystore.delete();
        // Without a keystore the list is empty, not an error.
        assertEquals(Collections.emptyList(), manager.listCertificates());

        keystore.getParentFile().mkdirs();
        // Uses the keytool of the running JDK, found under java.home.
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        // Creates a PKCS12 keystore holding one key pair under the alias "webcert"; inheritIO
        // sends keytool's output to the test console.
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "webcert", "-keyalg", "RSA",
                "-dname", "CN=localhost", "-storetype", "PKCS12", "-keystore", keystore.getPath(),
                "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
        // Exit code 0 means keytool created the keystore.
        assertEquals(0, p.waitFor());
        assertEquals(Collections.singletonList("webcert"), manager.listCertificates());
    }

    @Test
    public void certificateSettingsAreSaved() {
        Map<String, String> settings = new HashMap<String, String>();
        settings.put("keyAlias", "webcert");
        settings.put("sslProtocols", "TLSv1.3");
        manager.updateWebServerCertificateConfigLocal(settings);
        // similar compares the saved JSON with the settings map by content, whatever the key
        // order.
        assertTrue(ConfigStoreFactory.getConfigStore().getSSLConfig().toJSON().similar(new org.json.JSONObject(settings)));
    }

    @Test
    public void keystoreBytesAreKeptInTheStore() {
        // The casts are needed because values above 127 do not fit a signed byte literal.
        byte[] keystore = {0x30, (byte) 0x82, 0x0a, (byte) 0xff, 0x00, (byte) 0xc3};
        ConfigStore store = ConfigStoreFactory.getConfigStore();
        store.putKeyStore(keystore);
        // assertArrayEquals compares contents, so this passes even if the store returns a copy.
        assertArrayEquals(keystore, store.getKeyStore());
    }
}
