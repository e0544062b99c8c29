/*
 * Holds a web adaptor's id, URL, machine, description and ports. New adaptors get a random UUID
 * id. On edit, mergeInto fills in the fields left unset, where null strings and zero ports mean
 * "not given", from the stored record. toJSON and fromJSONString use the same keys.
 */
package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.discovery.json.JSONObject;

import java.util.UUID;

/**
 * A web adaptor registered with the portal.
 */
public class WebAdaptor {

    private String id;
    private String url;
    private String machineName;
    private String machineIP;
    private String description;
    private int httpPort;
    private int httpsPort;

    /** A new web adaptor; it gets a new id. */
    public WebAdaptor(String webAdaptorURL, String machineName, String machineIP) {
        // The URL goes to the fifth place of the full constructor. Ports start at 0, which
        // mergeInto reads as "not given".
        this(UUID.randomUUID().toString(), machineName, machineIP, null, webAdaptorURL, 0, 0);
    }

    public WebAdaptor(String id, String machineName, String machineIP, String description, String url,
            int httpPort, int httpsPort) {
        this.id = id;
        this.machineName = machineName;
        this.machineIP = machineIP;
        this.description = description;
        this.url = url;
        this.httpPort = httpPort;
        this.httpsPort = httpsPort;
    }

    public String getId() {
        return id;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setHttpPort(int httpPort) {
        this.httpPort = httpPort;
    }

    public void setHttpsPort(int httpsPort) {
        this.httpsPort = httpsPort;
    }

    /** Takes this web adaptor's values over the stored ones where they are given. */
    WebAdaptor mergeInto(WebAdaptor stored) {
        // The id is always this object's. An empty string is non-null and so counts as given: an
        // adaptor read from JSON with machineName "" clears the stored name.
        return new WebAdaptor(id, machineName != null ? machineName : stored.machineName,
                machineIP != null ? machineIP : stored.machineIP,
                description != null ? description : stored.description,
                url != null ? url : stored.url,
                httpPort != 0 ? httpPort : stored.httpPort,
                httpsPort != 0 ? httpsPort : stored.httpsPort);
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put("id", id);
        // Null strings are written as "", so toJSON never writes null for these keys.
        json.put("webAdaptorURL", url == null ? "" : url);
        json.put("machineName", machineName == null ? "" : machineName);
        json.put("machineIP", machineIP == null ? "" : machineIP);
        json.put("description", description == null ? "" : description);
        json.put("httpPort", httpPort);
        json.put("httpsPort", httpsPort);
        return json;
    }

    /** Reads a web adaptor; the id and the URL are required. */
    public static WebAdaptor fromJSONString(String json) {
        JSONObject object = new JSONObject(json);
        // The keys match toJSON's, so a written adaptor reads back with the same values, apart
        // from nulls that were written as "".
        return new WebAdaptor(object.getString("id"), object.optString("machineName"),
                object.optString("machineIP"), object.optString("description"),
                object.getString("webAdaptorURL"), object.optInt("httpPort"), object.optInt("httpsPort"));
    }
}
