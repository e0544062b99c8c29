package com.esri.arcgis.portal.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Converts between UTF-8 text and streams. */
public class StreamUtil {

    /** Reads the whole stream as UTF-8 text; the stream is left open. */
    public static String readStringFromStream(InputStream in) throws IOException {
        return com.esri.arcgis.discovery.util.StreamUtil.readStringFromStream(in);
    }

    public static InputStream convertToStream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }
}
