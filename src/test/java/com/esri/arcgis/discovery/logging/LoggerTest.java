/*
 * Tests the portal admin logger by writing records into a temporary folder and reading them back
 * with LogQueryRequest.query. setUp installs a fresh config at INFO for every test. The query
 * helper then reads that folder at a chosen minimum level, with a JSON filter and a page size.
 * Results come back newest first, which the index-based asserts depend on.
 */
package com.esri.arcgis.discovery.logging;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.query.LogQueryFilter;
import com.esri.arcgis.discovery.logging.query.LogQueryRequest;
import com.esri.arcgis.discovery.logging.query.LogQueryType;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Tests that the logger honours its level and that a log query honours level, filter and page size. */
public class LoggerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String dir;
    /**
     * This field is initialised before setUp installs the config, so records reach the temporary
     * folder only if the logger reads the factory's config when it writes.
     */
    private final Logger logger = LoggerFactory.getPortalAdminLogger();

    private enum Code implements LogCode {
        A, B;

        /**
         * The query's message field joins this text and any extra text with a space, giving "msg A
         * kept" in the first test.
         */
        public String message() {
            return "msg " + name();
        }
    }

    @Before
    public void setUp() {
        // Each test gets a new temporary folder, so a query sees only the records of that test.
        dir = tmp.getRoot().getAbsolutePath();
        LogConfig config = new LogConfig();
        config.setLogDir(dir);
        config.setLogLevel(Level.INFO);
        LoggerFactory.setLogConfig(config);
    }

    @After
    public void tearDown() {
        // Clears the user so that a name set by one test is not recorded for the next one.
        UserContext.setUserName(null);
    }

    private JSONArray query(Level level, String filter, Integer pageSize) throws Exception {
        LogQueryRequest request = new LogQueryRequest(null, null, level,
                new LogQueryFilter(filter, LogQueryType.PORTAL), pageSize, false);
        // A null page size leaves paging to the query's default; every test here logs at most four
        // records.
        return LogQueryRequest.query(dir, request).getJSONArray("logMessages");
    }

    @Test
    public void recordsBelowConfiguredLevelAreDropped() throws Exception {
        UserContext.setUserName("ann");
        logger.log(Level.FINE, Code.A, "dropped");
        // FINE and debug are both below the configured INFO level, so neither is written.
        logger.debug("dropped too");
        logger.log(Level.INFO, Code.A, "kept");
        logger.log(Level.SEVERE, Code.B);
        // The query asks for DEBUG and up so that only the logger's level decides what is dropped.
        // Index 0 is the newest record, the SEVERE B one.
        JSONArray all = query(Level.DEBUG, "{}", null);
        assertEquals(2, all.length());
        JSONObject newest = all.getJSONObject(0);
        assertEquals("SEVERE", newest.getString("type"));
        assertEquals("B", newest.getString("code"));
        assertEquals("msg A kept", all.getJSONObject(1).getString("message"));
        assertEquals("ann", newest.getString("user"));
    }

    @Test
    public void offDropsEverything() throws Exception {
        // Changes the level on the config that setUp installed, so the logger drops even SEVERE.
        LoggerFactory.getLogConfig().setLogLevel(Level.OFF);
        logger.log(Level.SEVERE, Code.A);
        assertEquals(0, query(Level.DEBUG, "{}", null).length());
    }

    @Test
    public void queryHonoursLevelFilterAndPageSize() throws Exception {
        UserContext.setUserName("ann");
        logger.log(Level.SEVERE, Code.A, "1");
        logger.log(Level.INFO, Code.A, "2");
        UserContext.setUserName("bob");
        logger.log(Level.WARNING, Code.B, "3");
        logger.log(Level.SEVERE, Code.A, "4");

        // WARNING and up keeps records 1, 3 and 4; the INFO record 2 is excluded.
        assertEquals(3, query(Level.WARNING, "{}", null).length());
        // Only record 3 has code B.
        assertEquals(1, query(Level.DEBUG, "{\"codes\":[\"B\"]}", null).length());
        // Records 1 and 2 match both ann and code A; newest first puts "msg A 2" at index 0.
        JSONArray ann = query(Level.DEBUG, "{\"users\":[\"ann\"],\"codes\":[\"A\"]}", null);
        assertEquals(2, ann.length());
        assertEquals("msg A 2", ann.getJSONObject(0).getString("message"));

        // A page size of 2 over 4 records returns the newest two, starting with record 4, and sets
        // hasMore.
        LogQueryRequest paged = new LogQueryRequest(null, null, Level.DEBUG,
                new LogQueryFilter("{}", LogQueryType.PORTAL), 2, false);
        JSONObject page = LogQueryRequest.query(dir, paged);
        assertEquals(2, page.getJSONArray("logMessages").length());
        assertTrue(page.getBoolean("hasMore"));
        assertEquals("msg A 4", page.getJSONArray("logMessages").getJSONObject(0).getString("message"));
        // A page size of 4 equals the record count, so hasMore is false.
        assertFalse(LogQueryRequest.query(dir, new LogQueryRequest(null, null, Level.DEBUG,
                new LogQueryFilter("{}", LogQueryType.PORTAL), 4, false)).getBoolean("hasMore"));
    }
}
