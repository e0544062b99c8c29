/*
 * Tests the file-system config persistence that ConfigPersistenceFactory returns for a folder
 * connection string. Each test gets a new store under its own temporary folder. Items go in
 * through put and come back through get, getAll and remove. The tests cover blank names,
 * overwrites, name ordering, filters, and removal of items and whole containers.
 */
package com.esri.arcgis.discovery.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.esri.arcgis.portal.util.StreamUtil;

import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Tests the file-system config persistence against a temporary folder. */
public class FileSystemConfigPersistenceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ConfigPersistence persistence;

    @Before
    public void connect() throws Exception {
        ConfigPersistenceConnection connection = new ConfigPersistenceConnection("");
        // The store is a subfolder of a temporary folder that is new for each test, so no test
        // sees another's items.
        connection.setConnectionString(tmp.getRoot().getAbsolutePath() + "/store");
        persistence = ConfigPersistenceFactory.getConfigPersistence(connection);
    }

    private String put(String container, String name, String content) throws Exception {
        ConfigItem item = new ConfigItem();
        // Each ETag is built from the item name; put hands back the stored item's ETag, which the
        // blank-name test compares with the one set here.
        item.setConfigItemName(name).setContainerName(container).setETag("e-" + name);
        item.setContent(StreamUtil.convertToStream(content));
        return persistence.put(new PutRequest().setType(RequestType.ITEM).setItem(item)).getETag();
    }

    /**
     * get returns a null item when the name is not stored, which the removal test relies on.
     */
    private ConfigItem get(String container, String name) throws Exception {
        return persistence.get(new GetRequest().setType(RequestType.ITEM)
                .setConfigItemName(name).setContainerName(container)).getItem();
    }

    @Test
    public void blankContainerAndItemNamesReadBack() throws Exception {
        // A non-ASCII character checks that content is written as UTF-8 under blank container and
        // item names.
        assertEquals("e-", put("", "", "{\"a\":\"\u00e9\"}"));
        // Storing "_" next to the blank name checks that the two names map to different items.
        put("", "_", "underscore");
        // A second put under the same names replaces the first content, and get returns the later
        // value.
        put("", "", "{\"a\":\"b\"}");
        ConfigItem item = get("", "");
        assertEquals("", item.getConfigItemName());
        assertEquals("e-", item.getETag());
        assertEquals("{\"a\":\"b\"}", StreamUtil.readStringFromStream(item.getContent()));
        assertEquals("underscore", StreamUtil.readStringFromStream(get("", "_").getContent()));
    }

    @Test
    public void getAllListsInNameOrderAndHonoursFilter() throws Exception {
        // The names hold a dot and a slash and are put out of order; getAll must still list "a/y"
        // before "b.x".
        put("c", "b.x", "2");
        put("c", "a/y", "1");
        put("c", "skip", "3");
        put("other", "z", "4");
        List<ConfigItem> items = persistence.getAll(new GetAllRequest().setContainerName("c")
                .setFilter((name, content) -> !name.equals("skip"))).getItemsList();
        assertEquals(2, items.size());
        assertEquals("a/y", items.get(0).getConfigItemName());
        assertEquals("1", StreamUtil.readStringFromStream(items.get(0).getContent()));
        assertEquals("b.x", items.get(1).getConfigItemName());
        // Without a filter all three items in "c" are listed; the item in "other" never is.
        assertEquals(3, persistence.getAll(new GetAllRequest().setContainerName("c")).getItemsList().size());
        // An unknown container gives an empty list, not an error.
        assertEquals(0, persistence.getAll(new GetAllRequest().setContainerName("none")).getItemsList().size());
    }

    @Test
    public void removeDeletesItemsAndContainers() throws Exception {
        assertNull(get("c", "missing"));
        put("c", "x", "1");
        put("c", "y", "2");
        persistence.remove(new RemoveRequest().setConfigItemName("x").setContainerName("c").setType(RequestType.ITEM));
        assertNull(get("c", "x"));
        assertEquals("2", StreamUtil.readStringFromStream(get("c", "y").getContent()));
        // Removing the container type also removes the items still in it.
        persistence.remove(new RemoveRequest().setContainerName("c").setType(RequestType.CONTAINER));
        assertNull(get("c", "y"));
        assertEquals(0, persistence.getAll(new GetAllRequest().setContainerName("c")).getItemsList().size());
    }
}
