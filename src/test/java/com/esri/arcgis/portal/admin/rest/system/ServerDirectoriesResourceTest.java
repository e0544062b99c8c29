/*
 * Exercises the /system/directories operations over HTTP. All tests share one home, created once
 * per class, so directories registered by one test stay in the store for the others. They check
 * reads after a register and an edit, that the form endpoints reject GET, and the statuses for a
 * bad type or an unknown name.
 */
package com.esri.arcgis.portal.admin.rest.system;

import static org.junit.Assert.assertEquals;

import com.esri.arcgis.portal.admin.rest.AdminWebClient;
import com.esri.arcgis.portal.admin.rest.AdminWebClient.Answer;

import java.net.URLEncoder;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** The /system/directories operations through the running service. */
public class ServerDirectoriesResourceTest {

    /**
     * URL-encoded path of a temp folder, so appending "%2Fdb" names the subfolder db.
     */
    private static String folder;

    @BeforeClass
    public static void start() throws Exception {
        AdminWebClient.startWithNewHome();
        folder = URLEncoder.encode(Files.createTempDirectory("dirs").toString(), "UTF-8");
    }

    @Test
    public void registerListGetAndEdit() throws Exception {
        assertEquals("success", AdminWebClient.call("POST", "/system/directories/register",
                "name=db&physicalPath=" + folder + "%2Fdb&directoryType=DB&description=data").json.getString("status"));
        assertEquals("db", AdminWebClient.call("GET", "/system/directories", "").json.getJSONArray("").getJSONObject(0).getString("name"));
        assertEquals("data", AdminWebClient.call("GET", "/system/directories/db", "").json.getString("description"));

        // This edit leaves out directoryType, and the later check shows the registered DB type is
        // kept.
        AdminWebClient.call("POST", "/system/directories/db/edit", "physicalPath=" + folder + "%2Fdb2&description=moved");
        Answer edited = AdminWebClient.call("GET", "/system/directories/db", "");
        assertEquals("moved", edited.json.getString("description"));
        assertEquals("DB", edited.json.getString("directoryType"));
    }

    @Test
    public void formsAnswerPostOnly() throws Exception {
        // The form endpoint answers GET with 405 in the body's code field.
        assertEquals(405, AdminWebClient.call("GET", "/system/directories/register", "").json.getInt("code"));
        // For an unknown name, GET on edit answers with an HTTP status of 404.
        assertEquals(404, AdminWebClient.call("GET", "/system/directories/none/edit", "").status);
    }

    @Test
    public void badTypeAndUnknownNameAreErrors() throws Exception {
        // An unknown directoryType answers 500.
        assertEquals(500, AdminWebClient.call("POST", "/system/directories/register",
                "name=x&physicalPath=" + folder + "&directoryType=NOPE").status);
        assertEquals(404, AdminWebClient.call("GET", "/system/directories/none", "").status);
        assertEquals(404, AdminWebClient.call("POST", "/system/directories/none/edit", "physicalPath=" + folder).status);
    }
}
