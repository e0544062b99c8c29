package com.esri.arcgis.discovery.util;

import java.util.regex.Pattern;

/**
 * XSS input filter: removes HTML markup (comments, script and style elements with their
 * content, and tags) from a form value and leaves all other text, JSON included, as it is.
 */
public class HTMLInputFilter {
    private static final Pattern COMMENT = Pattern.compile("<!--.*?(-->|$)", Pattern.DOTALL);
    private static final Pattern SCRIPT = Pattern.compile(
            "<(script|style)\\b[^>]*>.*?(</\\1\\s*>|$)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern TAG = Pattern.compile("</?[a-zA-Z!?][^<>]*>");
    /** A '<' left over that would open a tag (no closing '>' followed). */
    private static final Pattern TAG_START = Pattern.compile("<(?=[a-zA-Z!?/])");

    /** The debug flag is accepted for callers; this filter writes no debug output. */
    public HTMLInputFilter(boolean debug) {
    }

    /** Returns the value with its HTML markup removed; null stays null. */
    public String filter(String input) {
        if (input == null) {
            return null;
        }
        String s = input;
        String before;
        do {
            before = s;
            s = COMMENT.matcher(s).replaceAll("");
            s = SCRIPT.matcher(s).replaceAll("");
            s = TAG.matcher(s).replaceAll("");
        } while (!s.equals(before));
        return TAG_START.matcher(s).replaceAll("&lt;");
    }
}
