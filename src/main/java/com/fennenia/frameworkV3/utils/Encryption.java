/*
 * Static helpers that compute a SHA-256 digest or an HMAC-SHA256 tag with the JDK crypto
 * providers, returning null instead of throwing when anything fails.
 */
package com.fennenia.frameworkV3.utils;

import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Encryption {
    /**
     * Returns the 32-byte digest of dataBytes.
     */
    public static byte[] SHA256(byte[] dataBytes)
    {
        try {
            final MessageDigest sh256Digester = MessageDigest.getInstance("SHA-256");
            sh256Digester.update(dataBytes);
            return sh256Digester.digest();
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Keys an HmacSHA256 Mac with key and returns the 32-byte tag of message; callers must check
     * the result for null.
     */
    public static byte[] HMACSha256(byte[] key, byte[] message)
    {
        try {
            final String HMAC_SHA256 = "HmacSHA256";
            final SecretKeySpec hmacKey = new SecretKeySpec(key, HMAC_SHA256);
            Mac mac = Mac.getInstance(HMAC_SHA256);
            mac.init(hmacKey);
            return mac.doFinal(message);
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
