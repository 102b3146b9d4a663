/*
 * Produces hex digests of strings. The %02x format turns every digest byte, negative ones
 * included, into exactly two digits, so a SHA-1 result is always 40 characters.
 */
package net.ixmelor.naremote;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringEncryption
{
    // SHA-1 of the UTF-8 text, as lower-case hex
    public static String SHA1(String text) throws NoSuchAlgorithmException
    {
        byte[] hash = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : hash)
            hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
