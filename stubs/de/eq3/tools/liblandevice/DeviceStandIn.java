// Device stand-in: plays the maker's LAN devices on this machine, so that the program and the library
// replacement (stubs/) can be run and tested without real devices. It answers as every device of a data file
// (stubs/devices.txt) on one UDP port of 127.0.0.1, the system property liblandevice.port (43439 by default).
// Start: java -cp target/lanconfigurator.jar de.eq3.tools.liblandevice.DeviceStandIn [stubs/devices.txt]
package de.eq3.tools.liblandevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * Answers the library's requests as the devices of a data file, each keeping its state while the stand-in runs.
 */
public class DeviceStandIn implements Runnable
{
    // Fields of the stored IP configuration, in the order of the data file's columns from the fifth on
    private static final String[] CONFIGURATION = { "dhcp", "ip", "netmask", "gateway", "dns1", "dns2" };

    // Settings of devices of protocol version 4 and more: id, name (a text key), data type, maximum length, factory value
    private static final String[][] SETTINGS = { { "ledEnabled", "DeviceParameter.LedEnabled", "BOOL", "0", "true" },
        { "deviceName", "DeviceParameter.DeviceName", "STRING", "16", "Gateway" },
        { "ledBrightness", "DeviceParameter.LedBrightness", "UINT8", "0", "100" },
        { "syslogPort", "DeviceParameter.SyslogPort", "UINT16", "0", "514" },
        { "keepAliveInterval", "DeviceParameter.KeepAliveInterval", "UINT32", "0", "60000" } };

    private final DatagramSocket socket;
    private final List<Device> devices = new ArrayList<>();

    /**
     * Reads the devices and opens the port on 127.0.0.1.
     *
     * @param file the data file
     * @param port the port, 0 for a free one
     */
    public DeviceStandIn(Path file, int port) throws IOException
    {
        for (String line : Files.readAllLines(file))
        {
            if (!line.isBlank() && !line.startsWith("#"))
            {
                this.devices.add(new Device(line.trim().split("\\s+")));
            }
        }
        this.socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
    }

    /**
     * Starts the stand-in in the foreground.
     *
     * @param args the data file, stubs/devices.txt by default
     */
    public static void main(String[] args) throws IOException
    {
        final DeviceStandIn standIn = new DeviceStandIn(Paths.get(args.length > 0 ? args[0] : "stubs/devices.txt"), Protocol.port());
        System.out.println("Device stand-in on 127.0.0.1:" + standIn.getPort());
        standIn.run();
    }

    public int getPort()
    {
        return this.socket.getLocalPort();
    }

    /**
     * Answers requests until the socket is closed: a discovery request by every device, any other by the device
     * of its serial number.
     */
    @Override
    public void run()
    {
        while (!this.socket.isClosed())
        {
            try
            {
                final DatagramPacket packet = new DatagramPacket(new byte[Protocol.MAX_SIZE], Protocol.MAX_SIZE);
                this.socket.receive(packet);
                final Map<String, String> request = Protocol.decode(packet);
                for (Device device : this.devices)
                {
                    if ("DISCOVER".equals(request.get("cmd")) || device.serial.equals(request.get("serial")))
                    {
                        final byte[] reply = Protocol.encode(device.answer(request));
                        this.socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                    }
                }
            }
            catch (IOException e)
            {
                System.err.println(e);
            }
        }
    }

    /**
     * One device: its columns of the data file (type, serial number, firmware version, protocol version,
     * DHCP, IP, netmask, gateway, two DNS, default key in hex) and its state.
     */
    private static final class Device
    {
        private final String[] columns;
        private final String serial;
        private final int protocol;
        private final Map<String, String> configuration = new LinkedHashMap<>();
        private final Map<String, String> runtime = new LinkedHashMap<>();
        private final Map<String, String> settings = new LinkedHashMap<>();
        private String version;
        private byte[] key;
        private boolean defaultCrypt;
        private boolean bootloader;
        private ByteArrayOutputStream firmware;

        Device(String[] columns)
        {
            this.columns = columns;
            this.serial = columns[1];
            this.version = columns[2];
            this.protocol = Integer.parseInt(columns[3]);
            factoryReset();
        }

        /**
         * Restores the data file's IP configuration, the default key and the factory settings.
         */
        private void factoryReset()
        {
            for (int i = 0; i < CONFIGURATION.length; i++)
            {
                this.configuration.put(CONFIGURATION[i], this.columns[4 + i]);
            }
            this.runtime.putAll(this.configuration);
            this.key = HexFormat.of().parseHex(this.columns[10]);
            this.defaultCrypt = true;
            this.settings.clear();
            for (String[] setting : this.protocol >= 4 ? SETTINGS : new String[0][])
            {
                this.settings.put(setting[0], setting[4]);
            }
        }

        /**
         * Answers a request with ACK and what it asks for, or NAK.
         */
        private Map<String, String> answer(Map<String, String> request)
        {
            final Map<String, String> reply = new LinkedHashMap<>();
            boolean ack = true;
            switch (request.get("cmd"))
            {
                case "DISCOVER":
                    reply.putAll(this.runtime);
                    // fall through: a discovery answer holds the identity too
                case "IDENTIFY":
                    reply.put("type", this.columns[0]);
                    reply.put("serial", this.serial);
                    reply.put("version", this.version);
                    reply.put("protocol", String.valueOf(this.protocol));
                    break;
                case "GET_RUNTIME_IP":
                    reply.putAll(this.runtime);
                    break;
                case "GET_IP":
                    reply.putAll(this.configuration);
                    reply.put("defaultCrypt", String.valueOf(this.defaultCrypt));
                    break;
                case "GET_PARAM_DESC":
                    ack = this.protocol >= 4;
                    for (String[] setting : SETTINGS)
                    {
                        reply.put("desc." + setting[0], setting[1] + "," + setting[2] + "," + setting[3]);
                    }
                    break;
                case "GET_PARAM":
                    ack = this.protocol >= 4;
                    this.settings.forEach((id, value) -> {
                        if (id.equals(request.get("id")) || "*".equals(request.get("id")))
                        {
                            reply.put("value." + id, value);
                        }
                    });
                    break;
                case "WRITE":
                    ack = write(request.get("data"));
                    break;
                default:
                    ack = false;
            }
            reply.put("status", ack ? "ACK" : "NAK");
            return reply;
        }

        /**
         * Decrypts a write with the device's key and carries it out.
         *
         * @return false if it does not decrypt to a command for this device, or the command is refused
         */
        private boolean write(String data)
        {
            final Map<String, String> command;
            try
            {
                final byte[] plain = Protocol.crypt(Cipher.DECRYPT_MODE, this.key, Base64.getDecoder().decode(data));
                command = Protocol.decode(plain, 0, plain.length);
            }
            catch (GeneralSecurityException | IllegalArgumentException e)
            {
                return false;
            }
            if (!this.serial.equals(command.get("serial")))
            {
                return false;
            }
            switch (command.get("cmd"))
            {
                case "SET_IP":
                    for (String field : CONFIGURATION)
                    {
                        this.configuration.put(field, command.get(field));
                    }
                    if (!Boolean.parseBoolean(command.get("dhcp")))
                    {
                        // without a DHCP server here, only a static configuration changes the runtime one
                        this.runtime.putAll(this.configuration);
                    }
                    return true;
                case "SET_PARAM":
                    this.settings.replaceAll((id, value) -> command.getOrDefault("value." + id, value));
                    return this.protocol >= 4;
                case "KEY_EXCHANGE":
                    this.key = HexFormat.of().parseHex(command.get("key"));
                    this.defaultCrypt = false;
                    return true;
                case "BOOTLOADER":
                    this.bootloader = true;
                    this.firmware = new ByteArrayOutputStream();
                    return true;
                case "FIRMWARE":
                    if (this.bootloader)
                    {
                        this.firmware.writeBytes(Base64.getDecoder().decode(command.get("data")));
                    }
                    return this.bootloader;
                case "FIRMWARE_END":
                    if (!this.bootloader || this.firmware.size() == 0)
                    {
                        return false;
                    }
                    // the image's first line is the version it carries
                    this.version = new String(this.firmware.toByteArray(), StandardCharsets.UTF_8).split("\\R", 2)[0].trim();
                    this.bootloader = false;
                    return true;
                case "FACTORY_RESET":
                    factoryReset();
                    return true;
                case "REBOOT":
                    this.bootloader = false;
                    return true;
                default:
                    return false;
            }
        }
    }
}
