package com.esri.arcgis.portal.admin.rest.log;

/** Checks of the parameters of log requests. */
public class LogResource {

    /** Returns null for a blank value, else the value as milliseconds; throws if it is not a whole number. */
    public static Long getValidatedTime(String value, String paramName) throws Exception {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            return Long.valueOf(value.trim());
        } catch (NumberFormatException e) {
            throw new Exception("The parameter " + paramName + " must be a time in milliseconds, not: " + value);
        }
    }
}
