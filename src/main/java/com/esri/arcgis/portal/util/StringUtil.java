package com.esri.arcgis.portal.util;

import java.util.Locale;

/** Case normalisation of strings, independent of the default locale. */
public class StringUtil {

    /** The case a string is normalised to. */
    public enum NormalizationType {
        LOWER,
        UPPER
    }

    /** Returns the string in the given case (English rules), or null for null. */
    public static String normalize(String s, NormalizationType type) {
        if (s == null) {
            return null;
        }
        return type == NormalizationType.UPPER ? s.toUpperCase(Locale.ENGLISH) : s.toLowerCase(Locale.ENGLISH);
    }
}
