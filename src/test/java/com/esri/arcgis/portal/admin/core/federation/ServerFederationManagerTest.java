/*
 * An integration test of the /federation/servers endpoints. It starts the admin service with a new
 * portal home and drives it through AdminWebClient. All tests share that home and service, and
 * tests that need an empty list delete federated-servers.json in the config folder first. Any
 * operation that needs a token from the stored admin URL is expected to fail with TOKEN_ERROR. A
 * stored server is planted by writing that file directly, and results are checked through the list
 * endpoint. The tests assert status codes, JSON fields and message prefixes, not full answers.
 */
package com.esri.arcgis.portal.admin.core.federation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.esri.arcgis.portal.admin.rest.AdminWebClient;
import com.esri.arcgis.portal.admin.rest.AdminWebClient.Answer;
import com.esri.arcgis.portal.util.Cryptographer;
import com.esri.arcgis.portal.util.PathFinder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** The /federation/servers operations through the running service and the federation manager. */
public class ServerFederationManagerTest {

    /**
     * Only the start of the message is asserted, so text the service appends after it does not
     * matter.
     */
    private static final String TOKEN_ERROR = "Could not get a token from the server at http://localhost:7190/admin";

    @BeforeClass
    public static void start() throws Exception {
        // The property is set before the service starts, so PathFinder and the service both
        // resolve the config folder inside this temporary home.
        System.setProperty("portal.home", Files.createTempDirectory("federation-home").toString());
        AdminWebClient.startWithNewHome();
    }

    private static int count() throws Exception {
        // Counts the entries of the array in the list answer, giving the number of servers in the
        // manager's file.
        return AdminWebClient.call("GET", "/federation/servers", "").json.getJSONArray("").length();
    }

    /** Puts a server in the manager's file, as a successful federate would. */
    private static void keepServer() throws Exception {
        // The password is stored as Cryptographer output, so the test encrypts it here just as a
        // federate would.
        String json = "{\"servers\":[{\"id\":\"s1\",\"url\":\"http://localhost:7190/server\",\"adminUrl\":\"http://localhost:7190/admin\","
                + "\"username\":\"admin\",\"password\":\"" + new Cryptographer().encrypt("pw") + "\",\"serverRole\":\"FEDERATED_SERVER\","
                + "\"isHosted\":false,\"serverFunction\":\"\"}]}";
        File file = new File(PathFinder.getConfigDir(), "federated-servers.json");
        // Creates the config folder in case the service has not yet made it.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void listAndValidateAllOnNone() throws Exception {
        // Deleting the file makes the empty list independent of test order; a file that is already
        // absent is ignored.
        new File(PathFinder.getConfigDir(), "federated-servers.json").delete();
        assertEquals(0, count());
        assertEquals(0, AdminWebClient.call("GET", "/federation/servers/validate", "").json.getJSONArray("servers").length());
    }

    @Test
    public void formsAnswerPostOnly() throws Exception {
        // The GET on a form endpoint is refused with code 405, which is read from the JSON body
        // rather than the HTTP status.
        assertEquals(405, AdminWebClient.call("GET", "/federation/servers/federate", "").json.getInt("code"));
    }

    @Test
    public void federateEndsInServerClientErrorAndStoresNothing() throws Exception {
        new File(PathFinder.getConfigDir(), "federated-servers.json").delete();
        // A complete form gets past validation and fails at the token request with 500, and the
        // first message carries the token error.
        Answer answer = AdminWebClient.call("POST", "/federation/servers/federate",
                "url=http://localhost:7190/server&adminUrl=http://localhost:7190/admin&username=admin&password=pw");
        assertEquals(500, answer.status);
        assertTrue(answer.json.getJSONArray("messages").getString(0).startsWith(TOKEN_ERROR));
        // A form with only the URL is rejected with 400 before any token is requested.
        assertEquals(400, AdminWebClient.call("POST", "/federation/servers/federate", "url=http://localhost:7190/server").status);
        // Neither failed federate left a server in the file.
        assertEquals(0, count());
    }

    @Test
    public void unknownIdsAreNotFound() throws Exception {
        // Every per-id operation, both GET and POST, answers 404 for an id that is not stored.
        assertEquals(404, AdminWebClient.call("GET", "/federation/servers/none", "").status);
        assertEquals(404, AdminWebClient.call("GET", "/federation/servers/none/validate", "").status);
        assertEquals(404, AdminWebClient.call("GET", "/federation/servers/none/update", "").status);
        assertEquals(404, AdminWebClient.call("POST", "/federation/servers/none/update", "isHosted=true").status);
        assertEquals(404, AdminWebClient.call("GET", "/federation/servers/none/unfederate", "").status);
        assertEquals(404, AdminWebClient.call("POST", "/federation/servers/none/unfederate", "").status);
    }

    @Test
    public void keptServerIsShownValidatedUpdatedAndUnfederated() throws Exception {
        keepServer();
        Answer server = AdminWebClient.call("GET", "/federation/servers/s1", "");
        assertEquals("http://localhost:7190/server", server.json.getString("url"));
        // The stored password is never part of the server's answer.
        assertFalse(server.json.has("password"));
        Answer validation = AdminWebClient.call("GET", "/federation/servers/s1/validate", "");
        // Validation reports the token failure as an "error" status in the body rather than as an
        // HTTP error.
        assertEquals("error", validation.json.getString("status"));
        assertTrue(validation.json.getJSONArray("messages").getString(0).startsWith(TOKEN_ERROR));

        // Role NONE is refused with 400; HOSTING_SERVER passes validation and then fails with 500
        // at the token step.
        assertEquals(400, AdminWebClient.call("POST", "/federation/servers/s1/update", "serverRole=NONE").status);
        assertEquals(500, AdminWebClient.call("POST", "/federation/servers/s1/update", "serverRole=HOSTING_SERVER").status);
        // The role is still FEDERATED_SERVER, so neither failed update changed the stored server.
        assertEquals("FEDERATED_SERVER", AdminWebClient.call("GET", "/federation/servers/s1", "").json.getString("serverRole"));

        // Unfederate succeeds and removes the server, as the count of zero confirms.
        assertEquals("success", AdminWebClient.call("POST", "/federation/servers/s1/unfederate", "").json.getString("status"));
        assertEquals(0, count());
    }
}
