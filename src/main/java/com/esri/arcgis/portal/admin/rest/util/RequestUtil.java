/*
 * Gives REST admin handlers helpers for reading servlet headers and parameters by case-insensitive
 * name, trimming values and mostly treating empty values as absent. It also sanitizes input
 * through a shared HTML filter, rejects missing required fields, and builds a small success/error
 * JSON reply. Header names, encodings, message parts and JSON keys come from a constant table
 * filled in the static initializer. The filter is a public static shared by every caller. The
 * parameter readers set the request character encoding before reading. Under the servlet API, that
 * has no effect once the request body has already been parsed.
 */
package com.esri.arcgis.portal.admin.rest.util;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.HTMLInputFilter;
import com.esri.commons.web.rest.HttpException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

public class RequestUtil {
    public static HTMLInputFilter inputFilter;
    public static final String TOMCAT_DEFAULT_ENCODING = "";
    private static final String[] constantStrings;

    /**
     * Scans all headers in order and returns the first trimmed value whose name matches ignoring
     * case and is non-empty. If none matches, it returns null.
     */
    public static String getHeaderIgnoreCase(final String headerName, final HttpServletRequest httpRequest) {
        final Enumeration<String> e = httpRequest.getHeaderNames();
        while (e.hasMoreElements()) {
            final String currentKey = e.nextElement();

            final String v = httpRequest.getHeader(currentKey);
            if (currentKey.equalsIgnoreCase(headerName) && !v.equals("")) {
                return v.trim();
            }

            // Two alternate header names are also answered by either of two other request headers
            if ((headerName.equalsIgnoreCase(RequestUtil.constantStrings[3]) || headerName.equalsIgnoreCase(RequestUtil.constantStrings[2])) && (currentKey.equalsIgnoreCase(RequestUtil.constantStrings[1]) || currentKey.equalsIgnoreCase(RequestUtil.constantStrings[0]))) {
                return v.trim();
            }
        }
        return null;
    }

    /**
     * Takes the first parameter whose name matches ignoring case. A single empty value counts as
     * absent.
     */
    public static String[] getParameterValuesIgnoreCase(final String parameter, final ServletRequest request) {
        String[] paramValues = null;
        final Enumeration<String> e = request.getParameterNames();
        while (e.hasMoreElements()) {
            final String currentKey = e.nextElement();
            if (currentKey.equalsIgnoreCase(parameter)) {
                paramValues = request.getParameterValues(currentKey);
                if (paramValues.length == 1 && paramValues[0].equals("")) {
                    paramValues = null;
                }
                break;
            }
        }
        // This also covers a container that returns an empty array.
        if (paramValues == null || paramValues.length <= 0) {
            return null;
        }
        // A lone value containing the separator literal is split on it, so one packed value
        // becomes several. Each resulting piece is trimmed below.
        if (paramValues.length == 1 && paramValues[0].contains("")) {
            paramValues = paramValues[0].split("");
        }
        for (int i = 0; i < paramValues.length; ++i) {
            paramValues[i] = paramValues[i].trim();
        }
        return paramValues;
    }

    /**
     * The encoding comes from table slot 4. An unsupported encoding is silently ignored, and
     * parameters are read with whatever encoding is already in effect.
     */
    public static String getParameterIgnoreCase(final String parameter, final ServletRequest request) {
        try {
            request.setCharacterEncoding(RequestUtil.constantStrings[4]);
        }
        catch (UnsupportedEncodingException ex) {}
        final Enumeration<String> e = request.getParameterNames();
        while (e.hasMoreElements()) {
            final String currentKey = e.nextElement();
            // getParameter yields only the first value of a multi-valued parameter. An empty match
            // is skipped, so a later matching name can still win.
            if (currentKey.equalsIgnoreCase(parameter) && !request.getParameter(currentKey).equals("")) {
                return request.getParameter(currentKey).trim();
            }
        }
        return null;
    }

    /**
     * This reader uses encoding slot 5. It returns the first name match even when the value is
     * empty, so "" means present but blank and null means absent.
     */
    public static String getParameterIgnoreCaseAllowEmptyString(final String parameter, final ServletRequest request) {
        try {
            request.setCharacterEncoding(RequestUtil.constantStrings[5]);
        }
        catch (UnsupportedEncodingException ex) {}
        final Enumeration<String> e = request.getParameterNames();
        while (e.hasMoreElements()) {
            final String currentKey = e.nextElement();
            if (currentKey.equalsIgnoreCase(parameter)) {
                return request.getParameter(currentKey).trim();
            }
        }
        return null;
    }

    /**
     * Null passes through. If the filter throws, the caller gets "" rather than the unfiltered
     * input.
     */
    public static String xssSanitize(final String paramValue) {
        try {
            if (paramValue == null) {
                return paramValue;
            }
            return RequestUtil.inputFilter.filter(paramValue);
        }
        catch (Exception ex) {
            return "";
        }
    }

    public static void validateRequiredField(final String fieldName, final String value, final String operationName) throws HttpException {
        // Only null or zero-length values are rejected; a value of spaces passes, unlike isEmpty.
        // The message is fieldName, slot 7, operationName, slot 6.
        if (value == null || value != null && value.isEmpty()) {
            final String message = fieldName + RequestUtil.constantStrings[7] + operationName + RequestUtil.constantStrings[6];
            throw new HttpException(message);
        }
    }

    /**
     * The flag goes under slot 10. The error object under slot 9 is added only when errorMessage
     * is not null, with the text under slot 8. For example, (false, "x") gives {slot10: false,
     * slot9: {slot8: "x"}}.
     */
    public static JSONObject successJson(final boolean success, final String errorMessage) {
        final JSONObject jRes = new JSONObject();
        jRes.put(RequestUtil.constantStrings[10], success);
        if (errorMessage != null) {
            final JSONObject jErrors = new JSONObject();
            jErrors.put(RequestUtil.constantStrings[8], errorMessage);
            jRes.put(RequestUtil.constantStrings[9], jErrors);
        }
        return jRes;
    }

    public static boolean isEmpty(final String value) {
        // Whitespace-only strings count as empty here.
        return value == null || value.trim().length() <= 0;
    }

    public static boolean arrayContains(final String[] arr, final String find, final boolean ignorecase) {
        if (arr == null || find == null) {
            return false;
        }
        for (final String item : arr) {
            // With ignorecase, equalsIgnoreCase already covers exact matches. Null items never
            // match because find is non-null. For example, arrayContains({"A"}, "a", true) is true
            // and with false is false.
            if ((ignorecase && find.equalsIgnoreCase(item)) || find.equals(item)) {
                return true;
            }
        }
        return false;
    }

    public static List<String> fromStringJsonArray(final JSONArray jAry) {
        if (jAry == null) {
            // A null array gives an immutable empty list, while any non-null array gives a new
            // mutable list.
            return Collections.emptyList();
        }
        final int cnt = jAry.length();
        final List<String> values = new ArrayList<String>();
        for (int i = 0; i < cnt; ++i) {
            values.add(jAry.getString(i));
        }
        return values;
    }

    // Decodes a string stored XOR-obfuscated with a repeating five-value key.
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 90;
                    break;
                case 1:
                    key = 94;
                    break;
                case 2:
                    key = 67;
                    break;
                case 3:
                    key = 127;
                    break;
                default:
                    key = 65;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    static {
        // Slots 0–1 are the headers that answer the aliases in slots 2–3. Slots 4–5 are encodings,
        // 6–7 are message parts, and 8–10 are JSON keys.
        constantStrings = new String[] { decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("") };
        RequestUtil.inputFilter = new HTMLInputFilter(false);
    }
}
