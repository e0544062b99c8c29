/*
 * Models a directory registered with the portal: its name, path, type and an optional description.
 * toJSON writes it under the keys name, physicalPath, directoryType and description, and
 * fromJSONString reads the same keys back.
 */
package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * A directory registered with the portal: a name, a physical path and a type.
 */
public class ServerDirectory {

    private String name;
    private String directoryPath;
    private ServerDirectoryType directoryType;
    private String description;

    public ServerDirectory(String name, String physicalPath, ServerDirectoryType directoryType) {
        this.name = name;
        this.directoryPath = physicalPath;
        this.directoryType = directoryType;
    }

    public String getName() {
        return name;
    }

    public String getDirectoryPath() {
        return directoryPath;
    }

    /**
     * The path is the only field besides the description that can change; name and type are fixed
     * once built.
     */
    public void setDirectoryPath(String directoryPath) {
        this.directoryPath = directoryPath;
    }

    public ServerDirectoryType getDirectoryType() {
        return directoryType;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put("name", name);
        json.put("physicalPath", directoryPath);
        // The type is written by its constant name, such as INDEX, which is what valueOf in
        // fromJSONString reads back.
        json.put("directoryType", directoryType.name());
        json.put("description", description == null ? "" : description);
        return json;
    }

    /** Reads a directory; the name, the physical path and the type are required. */
    public static ServerDirectory fromJSONString(String json) {
        JSONObject object = new JSONObject(json);
        // Enum valueOf matches names exactly and throws IllegalArgumentException for any other
        // text, so "index" or "FILE" fail here.
        ServerDirectory dir = new ServerDirectory(object.getString("name"), object.getString("physicalPath"),
                ServerDirectoryType.valueOf(object.getString("directoryType")));
        dir.setDescription(object.optString("description"));
        return dir;
    }
}
