// Replacement of the device library's DeviceFinder (de.eq3.tools.liblandevice, not served by any registry).
package de.eq3.tools.liblandevice;

import de.eq3.tools.liblandevice.utils.UdpDevice;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Finds the devices on the LAN.
 */
public final class DeviceFinder
{
    private DeviceFinder()
    {
    }

    /**
     * Sends one discovery request and takes every answer until the timeout.
     *
     * @param timeoutMillis how long answers are taken
     * @param typePrefix only devices whose type starts with it; "" and null list all
     * @return the devices
     */
    public static List<UdpDevice> listCubes(int timeoutMillis, String typePrefix) throws IOException
    {
        final List<UdpDevice> devices = new ArrayList<>();
        try (DatagramSocket socket = new DatagramSocket())
        {
            socket.setBroadcast(true);
            final byte[] request = Protocol.encode(Map.of("cmd", "DISCOVER"));
            socket.send(new DatagramPacket(request, request.length, Protocol.discoveryTarget()));
            final long end = System.currentTimeMillis() + timeoutMillis;
            for (long left = timeoutMillis; left > 0; left = end - System.currentTimeMillis())
            {
                socket.setSoTimeout((int) left);
                final DatagramPacket answer = new DatagramPacket(new byte[Protocol.MAX_SIZE], Protocol.MAX_SIZE);
                try
                {
                    socket.receive(answer);
                }
                catch (SocketTimeoutException e)
                {
                    break;
                }
                final Map<String, String> reply = Protocol.decode(answer);
                if (typePrefix == null || reply.get("type").startsWith(typePrefix))
                {
                    final UdpDevice device = newDevice((InetSocketAddress) answer.getSocketAddress());
                    LanDeviceUtils.readIdentity(device, reply);
                    device.setRuntimeIPConfiguration(LanDeviceUtils.readRuntimeIPConfiguration(reply));
                    devices.add(device);
                }
            }
        }
        return devices;
    }

    /**
     * Creates a device that answered from the sender, bound to the local interface on whose subnet the sender lies.
     */
    private static UdpDevice newDevice(InetSocketAddress sender) throws IOException
    {
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
        {
            for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses())
            {
                if (UdpDevice.isInSubnet(interfaceAddress, sender.getAddress()))
                {
                    return new UdpDevice(sender, networkInterface.getName(), interfaceAddress);
                }
            }
        }
        return new UdpDevice(sender, "ANY", null);
    }
}
