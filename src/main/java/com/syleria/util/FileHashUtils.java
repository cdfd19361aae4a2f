/*
 * Streams the file through a MessageDigest in 8 KB chunks and returns the digest as lower-case
 * hex. The SHA-512 and SHA-1 methods both pass a fixed algorithm name to hash.
 */
package com.syleria.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes of files, as lower-case hex.
 */
public class FileHashUtils {

    public static String computeSha512(String path) throws IOException {
        return hash(path, "SHA-512");
    }

    /**
     * The SHA-1 of a file.
     */
    public static String getHash(String path) throws IOException {
        return hash(path, "SHA-1");
    }

    public static String hash(String path, String algorithm) throws IOException {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // %02x gives each byte exactly two digits: 10 becomes "0a", and a negative byte
                // prints as its unsigned value, so -1 becomes "ff".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // An unknown algorithm name reaches callers as an IOException, so hash declares only
            // one checked exception.
            throw new IOException(e);
        }
    }
}
