package com.esri.arcgis.portal.admin.core.site;

import com.esri.arcgis.portal.admin.core.security.SSLConfig;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.util.PathFinder;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Manages the web server's certificates (PKCS12 keystore config/webserver.p12, password from
 * the system property portal.keystore.password, default "changeit") and certificate settings.
 */
public class SSLManager {

    static final String KEYSTORE_FILE = "webserver.p12";

    /** The aliases in the web server's keystore; none if there is no keystore. */
    public List<String> listCertificates() throws Exception {
        File file = new File(PathFinder.getConfigDir(), KEYSTORE_FILE);
        if (!file.isFile()) {
            return new ArrayList<String>();
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keyStore.load(in, System.getProperty("portal.keystore.password", "changeit").toCharArray());
        }
        return Collections.list(keyStore.aliases());
    }

    public void updateWebServerCertificateConfigLocal(Map<String, String> config) {
        ConfigStoreFactory.getConfigStore()
                .putSSLConfig(SSLConfig.fromJSONString(new org.json.JSONObject(config).toString()));
    }
}
