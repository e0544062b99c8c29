/*
 * Calls the portal's sharing API over HTTP: each public method builds request parameters, and call
 * appends the path to the base URL, asks for JSON, parses the answer and hands it to
 * HttpClient.assertResponseSuccess before returning it. The list calls turn the named array of the
 * answer into an array of objects and rethrow any failure as an unchecked PortalException.
 */
package com.esri.arcgis.portal.admin.core.client;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.StreamUtil;
import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreConnection;
import com.esri.arcgis.portal.admin.core.util.HttpClient;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/** Client of the portal's sharing API (system property portal.sharing.url), reached through HttpClient. */
public class SharingAPIClient {

    /**
     * Read once per client, when it is constructed.
     */
    private final String baseUrl = System.getProperty("portal.sharing.url", "http://localhost:7080/sharing");

    public SharingAPIClient(ConfigStoreConnection connection) {
    }

    public void clearCache(String body) throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        params.put("body", body);
        call("/clearCache", params, true);
    }

    /** The users, at most max of them (all when max is negative). */
    public JSONObject[] getUsers(long max) {
        return list("/users", "users", max);
    }

    /** The groups, at most max of them (all when max is negative). */
    public JSONObject[] getGroups(long max) {
        return list("/groups", "groups", max);
    }

    private JSONObject[] list(String path, String key, long max) {
        try {
            Map<String, String> params = new HashMap<String, String>();
            // Zero counts: max 0 sends num=0; only a negative max leaves num out.
            if (max >= 0) {
                params.put("num", String.valueOf(max));
            }
            // A missing key makes getJSONArray throw, which ends as a PortalException below.
            JSONArray array = call(path, params, false).getJSONArray(key);
            JSONObject[] items = new JSONObject[array.length()];
            for (int i = 0; i < items.length; i++) {
                items[i] = array.getJSONObject(i);
            }
            return items;
        } catch (Exception e) {
            throw new PortalException(e);
        }
    }

    private JSONObject call(String path, Map<String, String> params, boolean post) throws Exception {
        String url = baseUrl + path;
        // Written into the caller's map, so the map passed in is changed.
        params.put("f", "json");
        // The stream is closed here, since StreamUtil reads it but leaves it open.
        try (InputStream is = post ? HttpClient.post(url, params, null) : HttpClient.get(url, params, null)) {
            JSONObject response = new JSONObject(StreamUtil.readStringFromStream(is));
            HttpClient.assertResponseSuccess(response, url);
            return response;
        }
    }
}
