// Replacement of the device library's ByteArrayUtils (de.eq3.tools.liblandevice, not served by any registry).
package de.eq3.tools.liblandevice.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Conversions of key input to key bytes.
 */
public final class ByteArrayUtils
{
    private ByteArrayUtils()
    {
    }

    /**
     * Gets the bytes of a hex string of any number of digits; an odd number is read with a leading zero.
     *
     * @param hex the hex digits
     * @return the bytes
     */
    public static byte[] getBytesFromHexString(String hex)
    {
        return HexFormat.of().parseHex(hex.length() % 2 == 0 ? hex : "0" + hex);
    }

    /**
     * Gets the 16 key bytes of a passphrase: the MD5 digest of its UTF-8 bytes.
     *
     * @param passphrase the passphrase
     * @return the key bytes
     */
    public static byte[] getBytesFromPassphrase(String passphrase)
    {
        try
        {
            return MessageDigest.getInstance("MD5").digest(passphrase.getBytes(StandardCharsets.UTF_8));
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
