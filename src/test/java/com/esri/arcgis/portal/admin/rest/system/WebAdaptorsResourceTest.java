/*
 * Exercises the /system/webadaptors operations over HTTP, with one home shared by the whole class.
 * The tests show that the listing, item and unregister endpoints answer both GET and POST, but
 * only POST on unregister removes the adaptor. They also cover updating and reading the web
 * adaptors config, and show that an unknown id comes back with status 200 and the error inside the
 * JSON body.
 */
package com.esri.arcgis.portal.admin.rest.system;

import static org.junit.Assert.assertEquals;

import com.esri.arcgis.portal.admin.rest.AdminWebClient;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** The /system/webadaptors operations through the running service. */
public class WebAdaptorsResourceTest {

    @BeforeClass
    public static void start() throws Exception {
        AdminWebClient.startWithNewHome();
    }

    private static JSONObject onlyWebAdaptor(String method) throws Exception {
        // Returns the first listed adaptor; the method parameter shows that the listing answers
        // both GET and POST.
        return AdminWebClient.call(method, "/system/webadaptors", "").json.getJSONArray("").getJSONObject(0);
    }

    @Test
    public void registerEditAndUnregister() throws Exception {
        AdminWebClient.call("POST", "/system/webadaptors/register",
                "webAdaptorURL=https%3A%2F%2Fweb%2Fportal&machineName=web1&machineIP=10.0.0.9&httpPort=80&httpsPort=443");
        String id = onlyWebAdaptor("GET").getString("id");
        assertEquals("web1", onlyWebAdaptor("POST").getString("machineName"));

        AdminWebClient.call("POST", "/system/webadaptors/" + id + "/edit", "description=front&httpPort=8080");
        // The item is fetched by POST.
        JSONObject edited = AdminWebClient.call("POST", "/system/webadaptors/" + id, "").json;
        assertEquals("front", edited.getString("description"));
        // The edit changed httpPort from 80 to 8080; the URL is returned decoded and unchanged.
        assertEquals(8080, edited.getInt("httpPort"));
        assertEquals("https://web/portal", edited.getString("webAdaptorURL"));
        // GET on unregister only returns the adaptor, so the POST below can still remove it.
        assertEquals(id, AdminWebClient.call("GET", "/system/webadaptors/" + id + "/unregister", "").json.getString("id"));

        assertEquals("success", AdminWebClient.call("POST", "/system/webadaptors/" + id + "/unregister", "").json.getString("status"));
        // Unregistering the same id again answers 500.
        assertEquals(500, AdminWebClient.call("POST", "/system/webadaptors/" + id + "/unregister", "").status);
    }

    @Test
    public void configIsUpdatedAndReadBack() throws Exception {
        // The form value is the encoded JSON object {"sharedKey":"s3"}.
        AdminWebClient.call("POST", "/system/webadaptors/config/update", "webAdaptorsConfig=%7B%22sharedKey%22%3A%22s3%22%7D");
        assertEquals("s3", AdminWebClient.call("GET", "/system/webadaptors/config", "").json.getString("sharedKey"));
        // GET on the update endpoint answers 405 in the body's code field.
        assertEquals(405, AdminWebClient.call("GET", "/system/webadaptors/config/update", "").json.getInt("code"));
    }

    @Test
    public void unknownIdGivesTheErrorObjectToJsonClients() throws Exception {
        AdminWebClient.Answer answer = AdminWebClient.call("GET", "/system/webadaptors/none", "");
        // Unlike /system/directories, which answers an unknown name with HTTP 404, an unknown id
        // here answers HTTP 200 with 404 as the code in the body.
        assertEquals(200, answer.status);
        assertEquals(404, answer.json.getInt("code"));
        assertEquals(405, AdminWebClient.call("GET", "/system/webadaptors/register", "").json.getInt("code"));
        assertEquals(405, AdminWebClient.call("GET", "/system/webadaptors/none/edit", "").json.getInt("code"));
    }
}
