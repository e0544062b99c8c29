/*
 * Encrypts and decrypts strings with AES in GCM mode under one process-wide key. Both encrypt and
 * decrypt get that key from key(), so the first call to either one loads the key from the config
 * folder or creates it there. After that the static field holds the key for every instance until
 * the JVM exits, so later changes to the file are not seen. The encrypted form is self-contained:
 * decrypt reads the IV from the first 12 bytes and lets GCM check the 16-byte tag at the end.
 */
package com.esri.arcgis.portal.util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts text with AES/GCM under the portal's secret key (config/secret.key, made on first use);
 * the result is Base64 of a random 12-byte IV followed by the cipher text.
 */
public class Cryptographer {
    private static final String KEY_FILE = "secret.key";
    private static final int IV_LENGTH = 12;
    /**
     * The tag is 128 bits, so doFinal appends 16 bytes to the cipher text; decrypt derives its
     * minimum input length from TAG_BITS / 8.
     */
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Shared by all instances and set only inside the synchronized key(); nothing resets it.
     */
    private static SecretKey key;

    public String encrypt(String plainText) throws UnsupportedEncodingException {
        // A null argument throws NullPointerException here, before any cipher work.
        byte[] plain = plainText.getBytes("UTF-8");
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh IV is drawn on each call, because GCM must not reuse an IV under the same
            // key, and it also makes equal texts encrypt differently.
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, iv));
            byte[] sealed = cipher.doFinal(plain);
            // Example: "pw" is 2 bytes, doFinal gives 2 + 16 = 18 bytes, and the output is 12 + 18
            // = 30 bytes, which is 40 Base64 characters.
            byte[] out = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
            System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (GeneralSecurityException e) {
            // Cipher errors and key-file errors from key() become unchecked here, so callers of
            // encrypt only see UnsupportedEncodingException as a checked exception.
            throw new IllegalStateException(e);
        }
    }

    /** Decrypts text made by encrypt; throws if the text was not made with this key. */
    public String decrypt(String encrypted) throws GeneralSecurityException {
        // Text that is not valid Base64 fails here with IllegalArgumentException, not
        // GeneralSecurityException.
        byte[] in = Base64.getDecoder().decode(encrypted);
        // At least 12 IV bytes plus 16 tag bytes (28 in all) are needed; shorter input cannot hold
        // a tag.
        if (in.length < IV_LENGTH + TAG_BITS / 8) {
            throw new GeneralSecurityException("Not an encrypted text");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, in, 0, IV_LENGTH));
        // doFinal checks the tag and throws AEADBadTagException if the key differs or any byte was
        // changed.
        return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
    }

    /** Loads the key from the config folder, generating and saving a new one if there is none. */
    private static synchronized SecretKey key() throws GeneralSecurityException {
        // The null check is inside the class lock, so concurrent first calls create and write only
        // one key.
        if (key == null) {
            Path file = Paths.get(PathFinder.getConfigDir(), KEY_FILE);
            try {
                if (Files.exists(file)) {
                    // trim drops a trailing newline in the file. A decoded length other than 16,
                    // 24 or 32 bytes is only rejected later, with InvalidKeyException at cipher
                    // init.
                    byte[] raw = Base64.getDecoder().decode(Files.readString(file).trim());
                    key = new SecretKeySpec(raw, "AES");
                } else {
                    KeyGenerator generator = KeyGenerator.getInstance("AES");
                    generator.init(128, RANDOM);
                    SecretKey generated = generator.generateKey();
                    // Files.writeString does not create parent folders, so the config folder is
                    // made first.
                    Files.createDirectories(file.getParent());
                    Files.writeString(file, Base64.getEncoder().encodeToString(generated.getEncoded()));
                    // The field is set only after the file is written, so a failed write leaves it
                    // null and the next call tries again.
                    key = generated;
                }
            } catch (IOException e) {
                // The message names the file path; encrypt turns this into IllegalStateException,
                // while decrypt passes it on.
                throw new GeneralSecurityException("Cannot read or write the secret key " + file, e);
            }
        }
        return key;
    }
}
