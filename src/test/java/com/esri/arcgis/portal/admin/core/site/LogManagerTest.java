/*
 * Tests LogManager on a new portal home. updateLogConfigurationLocal applies the settings to
 * LoggerFactory at once and saves them in the config store. cleanAllLogsLocal deletes the log file
 * but leaves other files, and queryLocal reads from the folder of the current config. Each test
 * logs to its own subfolder, so the two tests do not share records in either order.
 */
package com.esri.arcgis.portal.admin.core.site;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.logging.query.LogQueryRequest;
import com.esri.arcgis.portal.admin.AdminLogCode;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Log settings saved and applied, log files cleaned, and logs queried in the current folder. */
public class LogManagerTest {

    private static File home;
    private static LogManager manager;

    @BeforeClass
    public static void newHome() throws Exception {
        home = Files.createTempDirectory("portal-home").toFile();
        System.setProperty("portal.home", home.getPath());
        ConfigStoreFactory.closeConfigStore();
        manager = SiteManager.getInstance().getLogManager();
    }

    @AfterClass
    public static void defaultLogSettings() {
        // Clears the log config this class installed, so it does not carry over into later test
        // classes.
        LoggerFactory.setLogConfig(null);
    }

    private static LogConfig config(String dir, Level level) {
        LogConfig config = new LogConfig();
        config.setLogDir(dir);
        config.setLogLevel(level);
        // Every config built here has a maximum file age of 5, which the first test checks
        // survives a later edit.
        config.setMaxLogFileAge(5);
        return config;
    }

    @Test
    public void editAppliesAndSavesTheSettingsAndKeepsTheFolderWhenNoneIsGiven() {
        String dir = new File(home, "logs-a").getPath();
        // After the update, the live config and the stored config both show the new settings.
        manager.updateLogConfigurationLocal(config(dir, Level.INFO));
        assertEquals(Level.INFO, LoggerFactory.getLogConfig().getLogLevel());
        assertEquals(dir, ConfigStoreFactory.getConfigStore().getLogConfig().getLogDir());

        // A null folder keeps the previous folder in both the live and the stored config, while
        // the level becomes SEVERE and the age stays 5.
        manager.updateLogConfigurationLocal(config(null, Level.SEVERE));
        assertEquals(dir, LoggerFactory.getLogConfig().getLogDir());
        LogConfig saved = ConfigStoreFactory.getConfigStore().getLogConfig();
        assertEquals(dir, saved.getLogDir());
        assertEquals(Level.SEVERE, saved.getLogLevel());
        assertEquals(5, saved.toJSON().getInt("maxLogFileAge"));
    }

    @Test
    public void cleanRemovesTheLogFilesAndQueryReadsTheCurrentFolder() throws Exception {
        File dir = new File(home, "logs-b");
        manager.updateLogConfigurationLocal(config(dir.getPath(), Level.INFO));
        LoggerFactory.getPortalAdminLogger().log(Level.INFO, AdminLogCode.IDENTITY_STORE_UPDATED);
        File other = new File(dir, "keep.txt");
        // A file that is not a log checks that clean removes only the log file.
        Files.writeString(other.toPath(), "not a log");

        // Queries at INFO with no filter and a page size of 10; only the one record logged above
        // is found.
        JSONObject found = manager.queryLocal(new LogQueryRequest(null, null, Level.INFO, null, 10, false));
        assertEquals(1, found.getJSONArray("logMessages").length());
        assertEquals("INFO", found.getJSONArray("logMessages").getJSONObject(0).getString("type"));

        manager.cleanAllLogsLocal();
        assertFalse(new File(dir, Logger.FILE_NAME).exists());
        // The other file in the log folder survives the clean.
        assertTrue(other.exists());
        found = manager.queryLocal(new LogQueryRequest(null, null, Level.INFO, null, 10, false));
        // After the clean, a query of the same folder finds nothing.
        assertEquals(0, found.getJSONArray("logMessages").length());
    }
}
