package com.esri.arcgis.discovery.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Reads whole streams into bytes or UTF-8 text; the stream is left open. */
public class StreamUtil {

    public static byte[] readBytesFromStream(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    public static String readStringFromStream(InputStream in) throws IOException {
        return new String(readBytesFromStream(in), StandardCharsets.UTF_8);
    }
}
