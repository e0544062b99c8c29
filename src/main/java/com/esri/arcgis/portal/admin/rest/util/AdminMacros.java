package com.esri.arcgis.portal.admin.rest.util;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

/**
 * The JSON answers that the administration resources share, and their parameter checks.
 */
public class AdminMacros {

    /** What an operation that takes POST only shows on GET. */
    public static JSONObject postOnlyRequest() {
        return createJSONErrorObject("This operation is supported on POST only.", 405, null);
    }

    public static JSONObject createOperationSuccessObject() {
        JSONObject json = new JSONObject();
        json.put("status", "success");
        return json;
    }

    public static JSONObject createJSONErrorObject(String message, int code, String[] details) {
        JSONArray messages = new JSONArray();
        messages.put(message == null ? "" : message);
        if (details != null) {
            for (String detail : details) {
                messages.put(detail);
            }
        }
        JSONObject json = new JSONObject();
        json.put("status", "error");
        json.put("messages", messages);
        json.put("code", code);
        return json;
    }

    /** The integer given, or the default when none is given. */
    public static Integer getValidInteger(String value, String paramName, int defaultValue) {
        if (value == null || value.trim().isEmpty()) {
            return defaultValue;
        }
        try {
            return Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Parameter '" + paramName + "' must be an integer: " + value);
        }
    }
}
