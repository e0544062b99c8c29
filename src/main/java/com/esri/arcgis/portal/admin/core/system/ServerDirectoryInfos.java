/*
 * Wraps a list of directories so they can be shown as one JSON object with the list under a
 * caller-chosen key.
 */
package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

import java.util.List;

/**
 * A list of directories, shown under the given name.
 */
public class ServerDirectoryInfos {

    private final List<ServerDirectory> directories;
    private final String name;

    public ServerDirectoryInfos(List<ServerDirectory> directories, String name) {
        this.directories = directories;
        this.name = name;
    }

    public JSONObject toJSON() {
        JSONArray array = new JSONArray();
        for (ServerDirectory directory : directories) {
            array.put(directory.toJSON());
        }
        JSONObject json = new JSONObject();
        // With name "directories" and two entries this gives {"directories":[{...},{...}]}; an
        // empty list gives an empty array.
        json.put(name, array);
        return json;
    }
}
