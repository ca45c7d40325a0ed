/*
 * Hashes bytes with MD5 and returns lowercase hex with two digits per byte, so the result is
 * always 32 characters.
 */
package com.lormevio.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 请求签名用的摘要：MD5，小写十六进制
 */
public final class HashUtils {
    private HashUtils() {
    }

    public static String encode(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Masking with 0xff keeps negative bytes positive, e.g. byte -1 becomes 255 and
                // prints as ff.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
