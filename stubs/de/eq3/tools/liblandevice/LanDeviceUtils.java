// Replacement of the device library's LanDeviceUtils (de.eq3.tools.liblandevice, not served by any registry).
package de.eq3.tools.liblandevice;

import de.eq3.tools.liblandevice.utils.DeviceConfigurationParameter;
import de.eq3.tools.liblandevice.utils.IPConfiguration;
import de.eq3.tools.liblandevice.utils.RuntimeIPConfiguration;
import de.eq3.tools.liblandevice.utils.UdpDevice;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * Reads from and writes to one device at a time. Each call is true when the device acknowledges,
 * false when it refuses or does not answer in time.
 */
public class LanDeviceUtils
{
    private static final int FIRMWARE_PIECE_SIZE = 1024;

    private final DatagramSocket socket;

    /**
     * Opens the socket for the commands.
     *
     * @param timeoutMillis how long an answer is waited for
     */
    public LanDeviceUtils(int timeoutMillis) throws IOException
    {
        this.socket = new DatagramSocket();
        this.socket.setSoTimeout(timeoutMillis);
    }

    /**
     * Re-reads type, serial number, firmware version and protocol version.
     */
    public boolean identify(UdpDevice device)
    {
        final Map<String, String> reply = read(device, message("IDENTIFY", device));
        if (reply != null)
        {
            readIdentity(device, reply);
        }
        return reply != null;
    }

    /**
     * Reads the addresses the device uses at present.
     */
    public boolean getRuntimeIPConfiguration(UdpDevice device)
    {
        final Map<String, String> reply = read(device, message("GET_RUNTIME_IP", device));
        if (reply != null)
        {
            device.setRuntimeIPConfiguration(readRuntimeIPConfiguration(reply));
        }
        return reply != null;
    }

    /**
     * Reads the IP configuration stored in the device.
     */
    public boolean getIPConfiguration(UdpDevice device)
    {
        final Map<String, String> reply = read(device, message("GET_IP", device));
        if (reply != null)
        {
            final RuntimeIPConfiguration addresses = readRuntimeIPConfiguration(reply);
            device.setIpConfiguration(new IPConfiguration(Boolean.parseBoolean(reply.get("dhcp")), addresses.getIpAddress(),
                addresses.getNetmask(), addresses.getDefaultGateway(), addresses.getPrimaryDNS(), addresses.getSecondaryDNS(),
                Boolean.parseBoolean(reply.get("defaultCrypt"))));
        }
        return reply != null;
    }

    /**
     * Writes an IP configuration to the device.
     */
    public boolean setIPConfiguration(UdpDevice device, IPConfiguration ipConfiguration)
    {
        final Map<String, String> command = message("SET_IP", device);
        command.put("dhcp", String.valueOf(ipConfiguration.isDhcp()));
        command.put("ip", ipConfiguration.getIpAddress().getHostAddress());
        command.put("netmask", ipConfiguration.getNetmask().getHostAddress());
        command.put("gateway", ipConfiguration.getDefaultGateway().getHostAddress());
        command.put("dns1", ipConfiguration.getPrimaryDNS().getHostAddress());
        command.put("dns2", ipConfiguration.getSecondaryDNS().getHostAddress());
        return write(device, command);
    }

    /**
     * Reads the descriptions of the device's settings, in the device's order.
     */
    public boolean getDeviceConfigurationParameterDescription(UdpDevice device)
    {
        final Map<String, String> reply = read(device, message("GET_PARAM_DESC", device));
        if (reply != null)
        {
            final Map<String, DeviceConfigurationParameter> descriptions = new LinkedHashMap<>();
            reply.forEach((key, value) -> {
                if (key.startsWith("desc."))
                {
                    final String id = key.substring(5);
                    final String[] field = value.split(",");
                    descriptions.put(id, new DeviceConfigurationParameter(id, field[0],
                        DeviceConfigurationParameter.DataType.valueOf(field[1]), Integer.parseInt(field[2])));
                }
            });
            device.setConfigurationParameterDescriptions(descriptions);
        }
        return reply != null;
    }

    /**
     * Reads one setting, or all of them with "*", typed by their descriptions.
     */
    public boolean getDeviceConfigurationParameter(UdpDevice device, String id)
    {
        final Map<String, String> request = message("GET_PARAM", device);
        request.put("id", id);
        final Map<String, String> reply = read(device, request);
        if (reply != null)
        {
            final Map<String, Object> values = new LinkedHashMap<>();
            reply.forEach((key, value) -> {
                if (key.startsWith("value."))
                {
                    final DeviceConfigurationParameter description = device.getConfigurationParameterDescriptions().get(key.substring(6));
                    values.put(key.substring(6), description == null ? value : typed(description.getDataType(), value));
                }
            });
            device.setConfigurationParameter(values);
        }
        return reply != null;
    }

    /**
     * Writes settings to the device.
     */
    public boolean setDeviceConfigurationParameter(UdpDevice device, Map<String, Object> values)
    {
        final Map<String, String> command = message("SET_PARAM", device);
        values.forEach((id, value) -> command.put("value." + id, String.valueOf(value)));
        return write(device, command);
    }

    /**
     * Gives the device a new key; once it is accepted, the new key is used for the device.
     */
    public boolean keyExchange(UdpDevice device, byte[] newKey)
    {
        final Map<String, String> command = message("KEY_EXCHANGE", device);
        command.put("key", HexFormat.of().formatHex(newKey));
        if (!write(device, command))
        {
            return false;
        }
        device.setAesKey(newKey);
        device.setAesKeyProved(true);
        return true;
    }

    /**
     * Starts the device's bootloader, which takes firmware.
     */
    public boolean startBootloader(UdpDevice device)
    {
        return write(device, message("BOOTLOADER", device));
    }

    /**
     * Uploads a firmware image in pieces, then ends the upload.
     *
     * @param path the image file
     */
    public boolean firmwareUpdate(UdpDevice device, String path)
    {
        final byte[] image;
        try
        {
            image = Files.readAllBytes(Paths.get(path));
        }
        catch (IOException e)
        {
            return false;
        }
        for (int offset = 0; offset < image.length; offset += FIRMWARE_PIECE_SIZE)
        {
            final Map<String, String> command = message("FIRMWARE", device);
            command.put("data", Base64.getEncoder().encodeToString(Arrays.copyOfRange(image, offset, Math.min(image.length, offset + FIRMWARE_PIECE_SIZE))));
            if (!write(device, command))
            {
                return false;
            }
        }
        return write(device, message("FIRMWARE_END", device));
    }

    /**
     * Restores the device's factory settings.
     */
    public boolean startFacotryReset(UdpDevice device)
    {
        return write(device, message("FACTORY_RESET", device));
    }

    /**
     * Reboots the device.
     */
    public boolean startReboot(UdpDevice device)
    {
        return write(device, message("REBOOT", device));
    }

    /**
     * Gets a local interface's name and IPv4 address, empty where it has none.
     */
    public NetworkInfo getNetworkInterface(String name)
    {
        String ip = "";
        try
        {
            final NetworkInterface networkInterface = NetworkInterface.getByName(name);
            for (InterfaceAddress address : networkInterface == null ? List.<InterfaceAddress>of() : networkInterface.getInterfaceAddresses())
            {
                if (address.getAddress() instanceof Inet4Address)
                {
                    ip = address.getAddress().getHostAddress();
                }
            }
        }
        catch (SocketException e)
        {
            // no such interface: no address
        }
        return new NetworkInfo(name, ip);
    }

    /**
     * Sets type, serial number, firmware version and protocol version from a reply.
     */
    static void readIdentity(UdpDevice device, Map<String, String> reply)
    {
        device.setIdentity(reply.get("type"), reply.get("serial"), reply.get("version"), Integer.parseInt(reply.get("protocol")));
    }

    /**
     * Reads the five addresses of a reply.
     */
    static RuntimeIPConfiguration readRuntimeIPConfiguration(Map<String, String> reply)
    {
        return new RuntimeIPConfiguration(address(reply, "ip"), address(reply, "netmask"), address(reply, "gateway"), address(reply, "dns1"),
            address(reply, "dns2"));
    }

    private static InetAddress address(Map<String, String> reply, String key)
    {
        try
        {
            return InetAddress.getByName(reply.get(key));
        }
        catch (IOException e)
        {
            throw new IllegalArgumentException(e);
        }
    }

    private static Object typed(DeviceConfigurationParameter.DataType dataType, String value)
    {
        switch (dataType)
        {
            case BOOL:
                return Boolean.valueOf(value);
            case UINT8:
            case UINT16:
                return Integer.valueOf(value);
            case UINT32:
                return Long.valueOf(value);
            default:
                return value;
        }
    }

    private static Map<String, String> message(String command, UdpDevice device)
    {
        final Map<String, String> message = new LinkedHashMap<>();
        message.put("cmd", command);
        message.put("serial", device.getSerialNumber());
        return message;
    }

    /**
     * Sends a command as a write, encrypted under the device's key; an accepted write proves the key.
     */
    private boolean write(UdpDevice device, Map<String, String> command)
    {
        try
        {
            final Map<String, String> request = message("WRITE", device);
            request.put("data", Base64.getEncoder().encodeToString(Protocol.crypt(Cipher.ENCRYPT_MODE, device.getAesKey(), Protocol.encode(command))));
            if (read(device, request) == null)
            {
                return false;
            }
            device.setAesKeyProved(true);
            return true;
        }
        catch (GeneralSecurityException e)
        {
            return false;
        }
    }

    /**
     * Sends a request and waits for the answer.
     *
     * @return the answer if the device acknowledged, else null
     */
    private synchronized Map<String, String> read(UdpDevice device, Map<String, String> request)
    {
        try
        {
            final byte[] data = Protocol.encode(request);
            this.socket.send(new DatagramPacket(data, data.length, device.getAddress()));
            final DatagramPacket answer = new DatagramPacket(new byte[Protocol.MAX_SIZE], Protocol.MAX_SIZE);
            this.socket.receive(answer);
            final Map<String, String> reply = Protocol.decode(answer);
            return "ACK".equals(reply.get("status")) ? reply : null;
        }
        catch (IOException e)
        {
            return null;
        }
    }
}
