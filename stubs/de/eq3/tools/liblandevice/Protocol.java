// Part of the replacement of the device library (de.eq3.tools.liblandevice, not served by any registry):
// the wire format that the library and the device stand-in (DeviceStandIn) share.
package de.eq3.tools.liblandevice;

import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * A datagram is UTF-8 text, one key=value a line. Reads are plain; a write is a WRITE datagram
 * whose field data holds the command, AES-128 encrypted under the device's key and Base64 coded.
 */
final class Protocol
{
    static final int MAX_SIZE = 65507;

    private Protocol()
    {
    }

    /**
     * Gets the device port: the system property liblandevice.port, 43439 by default.
     */
    static int port()
    {
        return Integer.getInteger("liblandevice.port", 43439);
    }

    /**
     * Gets where discovery requests go: the system property liblandevice.host, this machine by default.
     */
    static InetSocketAddress discoveryTarget()
    {
        return new InetSocketAddress(System.getProperty("liblandevice.host", "127.0.0.1"), port());
    }

    /**
     * Encodes a message.
     */
    static byte[] encode(Map<String, String> message)
    {
        final StringBuilder text = new StringBuilder();
        message.forEach((key, value) -> text.append(key).append('=').append(value).append('\n'));
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Decodes a message.
     */
    static Map<String, String> decode(byte[] data, int offset, int length)
    {
        final Map<String, String> message = new LinkedHashMap<>();
        for (String line : new String(data, offset, length, StandardCharsets.UTF_8).split("\n"))
        {
            final String[] field = line.split("=", 2);
            message.put(field[0], field.length > 1 ? field[1] : "");
        }
        return message;
    }

    /**
     * Decodes a received datagram.
     */
    static Map<String, String> decode(DatagramPacket packet)
    {
        return decode(packet.getData(), packet.getOffset(), packet.getLength());
    }

    /**
     * Encrypts or decrypts with AES-128 under the key, zero-padded or cut to 16 bytes.
     *
     * @param mode Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE
     */
    static byte[] crypt(int mode, byte[] key, byte[] data) throws GeneralSecurityException
    {
        final Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(Arrays.copyOf(key, 16), "AES"));
        return cipher.doFinal(data);
    }
}
