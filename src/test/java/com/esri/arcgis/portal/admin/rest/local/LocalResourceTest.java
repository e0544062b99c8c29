/*
 * Exercises the /local operations over HTTP and then checks their effects. Some checks use later
 * service calls, and some read the configuration store or config files directly in the same JVM.
 * Every test starts with a fresh home, so the store contents seen by one test come only from that
 * test's own calls. Several tests also pin down the failing statuses: 400 for bad input, 404 for a
 * missing target, and 500 for operations that fail part-way.
 */
package com.esri.arcgis.portal.admin.rest.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.admin.rest.AdminWebClient;
import com.esri.arcgis.portal.util.PathFinder;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/** The /local operations through the running service. */
public class LocalResourceTest {

    @Before
    public void start() throws Exception {
        // Runs before each test: the server starts only once, but the home folder is new every
        // time.
        AdminWebClient.startWithNewHome();
    }

    private static int post(String op, String form) throws Exception {
        // Only the status is kept; the JSON body is ignored.
        return AdminWebClient.call("POST", "/local/" + op, form).status;
    }

    private static String json(String text) throws Exception {
        // Form-encodes text so that JSON braces, quotes and slashes survive as a single form
        // value.
        return URLEncoder.encode(text, "UTF-8");
    }

    @Test
    public void webAdaptorIsRegisteredEditedAndUnregistered() throws Exception {
        assertEquals(200, post("registerWebAdaptor", "webAdaptorURL=https%3A%2F%2Fw%2Fp&machineName=w1&machineIP=10.0.0.1"));
        // With a fresh home, the adaptor registered just above is expected to be the first and
        // only entry in the listing.
        String id = AdminWebClient.call("GET", "/system/webadaptors", "").json.getJSONArray("").getJSONObject(0).getString("id");
        assertEquals(200, post("editWebAdaptor", "id=" + id + "&description=d2&clearCache=true"));
        assertEquals("d2", AdminWebClient.call("GET", "/system/webadaptors/" + id, "").json.getString("description"));
        assertEquals(200, post("unregisterWebAdaptor", "id=" + id));
        // Unregistering the same id a second time answers 500.
        assertEquals(500, post("unregisterWebAdaptor", "id=" + id));
    }

    @Test
    public void directoryIsEditedAndAMissingOneIsNotFound() throws Exception {
        String path = Files.createTempDirectory("idx").toString();
        // The directory is written straight into the shared store instead of being registered
        // through the service.
        ConfigStoreFactory.getConfigStore().putServerDirectory(
                com.esri.arcgis.portal.admin.core.system.ServerDirectory.fromJSONString(
                        "{\"name\":\"idx\",\"physicalPath\":\"" + path + "\",\"directoryType\":\"INDEX\"}"));
        assertEquals(200, post("editDirectory", "serverDirectory="
                + json("{\"name\":\"idx\",\"physicalPath\":\"" + path + "/2\",\"directoryType\":\"INDEX\"}")));
        // The edit moved the directory to path/2, and the service created that folder on disk.
        assertTrue(new File(path, "2").isDirectory());
        // An edit without a serverDirectory value answers 404.
        assertEquals(404, post("editDirectory", ""));
    }

    @Test
    public void dbAdminAccountIsKeptWithTheConnectionAndMustBeAlphanumeric() throws Exception {
        assertEquals(200, post("updateDataBaseAdminAccount", "username=admin1&password=Secret123"));
        JSONObject connection = new JSONObject(new String(Files.readAllBytes(
                new File(PathFinder.getConfigDir(), "config-store-connection.json").toPath())));
        assertEquals("admin1", connection.getString("username"));
        // The password is stored, but not as the plain text that was sent.
        assertTrue(!connection.getString("password").contains("Secret123"));
        // A hyphen in the user name is rejected with 400.
        assertEquals(400, post("updateDataBaseAdminAccount", "username=ad-min&password=x"));
    }

    @Test
    public void settingsAreSavedInTheStore() throws Exception {
        assertEquals(200, post("updateIndexConfig", "indexerConfig=" + json("{\"mode\":\"file\"}")));
        assertEquals("file", ConfigStoreFactory.getConfigStore().getIndexerInfo().getString("mode"));
        assertEquals(200, post("updateLicenseManager", "licenseManagerInfo=" + json("{\"host\":\"lm\"}")));
        assertEquals(200, post("updateSystemProperties", "properties=" + json("{\"WebContextURL\":\"https://p\"}")));
        assertEquals("https://p", ConfigStoreFactory.getConfigStore().getSystemProperties().getString("WebContextURL"));
        // "not+json" decodes to "not json", which cannot be parsed, so the service answers 500.
        assertEquals(500, post("updateSystemProperties", "properties=not+json"));
    }

    @Test
    public void securityOperationsGoAsFarAsTheirCode() throws Exception {
        // The call answers 500, yet the next line shows the new setting already reached the store.
        assertEquals(500, post("updateSecurityConfig", "securityConfig=" + json("{\"allowSelfSignup\":true}")));
        assertTrue(ConfigStoreFactory.getConfigStore().getSecurityConfig().getProperties().getBoolean("allowSelfSignup"));
        assertEquals(500, post("updateIdentityStore", "userStoreConfig=" + json("{\"type\":\"LDAP\"}")));
        assertEquals(500, post("updateTokenConfig", "tokenConfig=" + json("{\"sharedKey\":\"abcdefgh\"}")));
        assertTrue(ConfigStoreFactory.getConfigStore().getTokenConfig().has(""));
        assertEquals(500, post("updateWebServerCertificateConfig", "keyAlias=none"));
    }

    @Test
    public void logsAreEditedCleanedAndQueried() throws Exception {
        File logs = Files.createTempDirectory("logs").toFile();
        // maxLogFileAge and logDir are sent together with the level; only the level is read back.
        assertEquals(200, post("logEdit", "logDir=" + json(logs.getPath()) + "&logLevel=INFO&maxLogFileAge=5"));
        assertEquals("INFO", ConfigStoreFactory.getConfigStore().getLogConfig().getLogLevel().name());
        // An unknown level name such as LOUD answers 500.
        assertEquals(500, post("logEdit", "logLevel=LOUD"));
        assertEquals(200, post("logClean", ""));
        assertEquals(500, AdminWebClient.call("GET", "/local/logQuery", "level=INFO").status);
    }

    @Test
    public void machineOperationsChangeThisMachinesRecord() throws Exception {
        // Order matters: the plugin is stopped and then resumed, while the indexer is only
        // stopped, which gives the states checked below. The op name is passed as the failure
        // message.
        for (String op : new String[] {"stopHAPlugin", "stopIndexer", "restore", "resumeHAPlugin", "restart"}) {
            assertEquals(op, 200, AdminWebClient.call("GET", "/local/" + op, "").status);
        }
        // Reads the first stored machine record as JSON.
        JSONObject machine = new JSONObject(ConfigStoreFactory.getConfigStore().getAllPortalMachines().get(0).toString());
        assertEquals("STOPPED", machine.getString("indexer"));
        assertEquals("RUNNING", machine.getString("haPlugin"));
        assertEquals("STANDALONE", machine.getString("mode"));
        assertEquals(200, AdminWebClient.call("GET", "/local/startIndexer", "").status);
        assertEquals(200, AdminWebClient.call("GET", "/local/rollbackHA", "").status);
        // A second rollbackHA answers 500.
        assertEquals(500, AdminWebClient.call("GET", "/local/rollbackHA", "").status);
    }

    @Test
    public void deleteHaNeedsADbDirectoryAndThenClearsTheStore() throws Exception {
        // Without a DB directory, deleteHA answers 500.
        assertEquals(500, AdminWebClient.call("GET", "/local/deleteHA", "").status);
        // The directory is registered through the service; the status of this call is not checked.
        AdminWebClient.call("POST", "/system/directories/register",
                "name=db&physicalPath=" + json(Files.createTempDirectory("db").toString()) + "&directoryType=DB");
        assertEquals(200, AdminWebClient.call("GET", "/local/deleteHA", "").status);
        // After deleteHA succeeds, no server directories are left in the store.
        assertEquals(0, ConfigStoreFactory.getConfigStore().getAllServerDirectories().length);
    }
}
