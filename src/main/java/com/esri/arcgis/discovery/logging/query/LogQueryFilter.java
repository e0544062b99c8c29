package com.esri.arcgis.discovery.logging.query;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

/** Filter of a log query, from JSON such as {"codes":[...], "users":[...]}; an empty list accepts all. */
public class LogQueryFilter {

    private final Set<String> codes;
    private final Set<String> users;

    /** Throws the unchecked org.json.JSONException if filterJson is not a JSON object. */
    public LogQueryFilter(String filterJson, LogQueryType type) {
        JSONObject json = new JSONObject(filterJson);
        codes = strings(json.optJSONArray("codes"));
        users = strings(json.optJSONArray("users"));
    }

    /** Tells whether a log record (as written by Logger) passes the filter. */
    public boolean accept(JSONObject record) {
        return (codes.isEmpty() || codes.contains(record.optString("code")))
                && (users.isEmpty() || users.contains(record.optString("user")));
    }

    private static Set<String> strings(JSONArray array) {
        Set<String> set = new HashSet<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            set.add(array.getString(i));
        }
        return set;
    }
}
