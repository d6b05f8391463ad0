/*
 * Checks a file against an expected MD5 digest by streaming it through MessageDigest in 8 KB
 * chunks.
 */
package com.taobao.update.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

public class Md5Utils {
    /**
     * Whether the file exists and its MD5 is the given hex digest (any case).
     */
    public static boolean isMd5Same(String md5, String filePath) {
        if (md5 == null || filePath == null || !new File(filePath).isFile()) {
            return false;
        }
        try (InputStream in = new FileInputStream(filePath)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            // %032x pads the digest to 32 hex digits, so a digest that starts with zero bytes
            // still matches a full-length expected string.
            return md5.equalsIgnoreCase(String.format("%032x", new BigInteger(1, digest.digest())));
        } catch (Exception e) {
            // Read errors count as a mismatch.
            return false;
        }
    }
}
