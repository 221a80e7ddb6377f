/*
 * Encrypts a text with AES in CBC mode for sending, deriving the key on every call as the SHA-256
 * digest of the configured secret. A fresh IV is drawn for each call and placed in front of the
 * cipher text. As a result, the same input gives a different result each time, and the receiver
 * reads the IV from the first 16 bytes.
 */
package com.elvania.crm.util;

import android.util.Base64;

import com.elvania.crm.storage.MainApplication;
import com.elvania.saas.crm.R;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256 (CBC, PKCS5 padding) encryption of the passwords the login sends. The key is the SHA-256
 * of the shared secret (the "crm.aes.key" system property, else the string resource
 * aes_secret_key) that the server holds too; the output is Base64 of a random 16-byte IV followed
 * by the cipher text.
 */
public class AES256Encryption {

    public static final String KEY_PROPERTY = "crm.aes.key";

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /**
     * One generator shared by all calls.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private AES256Encryption() {
    }

    public static String encrypt(String plainText) {
        if (plainText == null) {
            // Null input gives null, not an exception.
            return null;
        }
        try {
            byte[] iv = new byte[16];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(plainText.getBytes("UTF-8"));
            byte[] out = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
            // NO_WRAP keeps the Base64 text on one line, with no line breaks to strip before
            // sending.
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            // Any failure surfaces as an unchecked exception, so callers never get null for a
            // failed encryption.
            throw new IllegalStateException("AES-256 encryption failed", e);
        }
    }

    private static SecretKeySpec key() throws Exception {
        String secret = System.getProperty(KEY_PROPERTY);
        // An empty property counts as unset; the resource is then read through getInstance(),
        // which needs the application to have started.
        if (secret == null || secret.length() == 0) {
            secret = MainApplication.getInstance().getString(R.string.aes_secret_key);
        }
        // The 32-byte digest gives a 256-bit key, whatever the length of the secret.
        byte[] key = MessageDigest.getInstance("SHA-256").digest(secret.getBytes("UTF-8"));
        return new SecretKeySpec(key, "AES");
    }
}
