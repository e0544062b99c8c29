/*
 * Converts stored keys between plaintext and encrypted form with one shared Cryptographer, using
 * marker strings to tag encrypted values. decryptKey trims the input, removes the marker text when
 * the key starts with the expected prefix, then decrypts. encryptKey encrypts and can prepend a
 * marker. Both depend on the marker table and cryptographer, which are built once in the static
 * initializer.
 */
package com.esri.arcgis.portal.admin.rest.util;

import com.esri.arcgis.portal.util.Cryptographer;

import java.io.UnsupportedEncodingException;

public class KeyUtil {
    public static final Cryptographer crytographer;
    private static final String[] keyMarkers;

    /**
     * Null or empty input is returned unchanged. If decryption throws, the method returns the
     * value as it stood at that point: trimmed, and with the marker removed if the prefix matched.
     * It does not return the caller's exact argument.
     */
    public static String decryptKey(String key) {
        try {
            if (key != null && !key.isEmpty()) {
                key = key.trim();
                final String cryptKeyPrefix = KeyUtil.keyMarkers[0];
                final String strippedMarker = KeyUtil.keyMarkers[1];
                if (key.startsWith(cryptKeyPrefix)) {
                    // replace removes every occurrence of the second marker, not just a leading
                    // one.
                    key = key.replace(strippedMarker, "");
                }
                key = KeyUtil.crytographer.decrypt(key);
            }
            return key;
        }
        catch (Exception e) {
            return key;
        }
    }

    public static String encryptKey(final String key, final boolean includeCryptMarkers) {
        try {
            // An encoding failure is rethrown unchecked, so callers need no checked-exception
            // handling.
            String encryptedKey = KeyUtil.crytographer.encrypt(key);
            if (includeCryptMarkers) {
                encryptedKey = KeyUtil.keyMarkers[2] + encryptedKey;
            }
            return encryptedKey;
        }
        catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    // Decodes a string stored XOR-obfuscated with a repeating five-value key.
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 46;
                    break;
                case 1:
                    key = 57;
                    break;
                case 2:
                    key = 61;
                    break;
                case 3:
                    key = 44;
                    break;
                default:
                    key = 82;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    static {
        // Slot 0 is the prefix tested by decryptKey, slot 1 is the text it strips, and slot 2 is
        // what encryptKey prepends.
        keyMarkers = new String[] { decode(""), decode(""), decode("") };
        crytographer = new Cryptographer();
    }
}
