// Replacement of the device library's UdpDevice (de.eq3.tools.liblandevice, not served by any registry).
package de.eq3.tools.liblandevice.utils;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A device found on the LAN, with what was last read from it and the key used for writes to it.
 */
public class UdpDevice implements Comparable<UdpDevice>
{
    private static final Comparator<UdpDevice> ORDER = Comparator.comparing(UdpDevice::getType).thenComparing(UdpDevice::getSerialNumber);

    private final InetSocketAddress address;
    private final String networkInterface;
    private final InterfaceAddress subnet;
    private String type;
    private String serialNumber;
    private String version;
    private int protocolVersion;
    private RuntimeIPConfiguration runtimeIPConfiguration;
    private IPConfiguration ipConfiguration;
    private Map<String, DeviceConfigurationParameter> configurationParameterDescriptions = new LinkedHashMap<>();
    private Map<String, Object> configurationParameter = new LinkedHashMap<>();
    private byte[] aesKey = new byte[0];
    private boolean aesKeyProved;

    /**
     * Instantiates a device that answered from the given address.
     *
     * @param address where the device answered from, and where commands go
     * @param networkInterface the name of the local interface on whose subnet the device lies, or "ANY"
     * @param subnet that interface's address and prefix, or null
     */
    public UdpDevice(InetSocketAddress address, String networkInterface, InterfaceAddress subnet)
    {
        this.address = address;
        this.networkInterface = networkInterface;
        this.subnet = subnet;
    }

    /**
     * Tells whether an address lies in the subnet of an interface address.
     *
     * @param subnet the interface address with its prefix length
     * @param address the address
     * @return true, if the address lies in the subnet
     */
    public static boolean isInSubnet(InterfaceAddress subnet, InetAddress address)
    {
        final byte[] network = subnet.getAddress().getAddress();
        final byte[] host = address.getAddress();
        if (network.length != host.length)
        {
            return false;
        }
        int bits = subnet.getNetworkPrefixLength();
        for (int i = 0; i < network.length && bits > 0; i++, bits -= 8)
        {
            final int mask = bits >= 8 ? 0xFF : (0xFF << (8 - bits)) & 0xFF;
            if (((network[i] ^ host[i]) & mask) != 0)
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public int compareTo(UdpDevice other)
    {
        return ORDER.compare(this, other);
    }

    public InetSocketAddress getAddress()
    {
        return this.address;
    }

    public String getNetworkInterface()
    {
        return this.networkInterface;
    }

    /**
     * Tells whether the device's own IP address lies in the subnet of the interface it answered on.
     *
     * @return true, if the device is reachable by unicast
     */
    public boolean isReachableByUnicast()
    {
        return this.subnet != null && this.runtimeIPConfiguration != null && isInSubnet(this.subnet, this.runtimeIPConfiguration.getIpAddress());
    }

    /**
     * Sets what the device tells of itself.
     */
    public void setIdentity(String type, String serialNumber, String version, int protocolVersion)
    {
        this.type = type;
        this.serialNumber = serialNumber;
        this.version = version;
        this.protocolVersion = protocolVersion;
    }

    public String getType()
    {
        return this.type;
    }

    public String getSerialNumber()
    {
        return this.serialNumber;
    }

    public String getVersion()
    {
        return this.version;
    }

    public int getProtocolVersion()
    {
        return this.protocolVersion;
    }

    public RuntimeIPConfiguration getRuntimeIPConfiguration()
    {
        return this.runtimeIPConfiguration;
    }

    public void setRuntimeIPConfiguration(RuntimeIPConfiguration runtimeIPConfiguration)
    {
        this.runtimeIPConfiguration = runtimeIPConfiguration;
    }

    public IPConfiguration getIpConfiguration()
    {
        return this.ipConfiguration;
    }

    public void setIpConfiguration(IPConfiguration ipConfiguration)
    {
        this.ipConfiguration = ipConfiguration;
    }

    public Map<String, DeviceConfigurationParameter> getConfigurationParameterDescriptions()
    {
        return this.configurationParameterDescriptions;
    }

    public void setConfigurationParameterDescriptions(Map<String, DeviceConfigurationParameter> configurationParameterDescriptions)
    {
        this.configurationParameterDescriptions = configurationParameterDescriptions;
    }

    public Map<String, Object> getConfigurationParameter()
    {
        return this.configurationParameter;
    }

    public void setConfigurationParameter(Map<String, Object> configurationParameter)
    {
        this.configurationParameter = configurationParameter;
    }

    public byte[] getAesKey()
    {
        return this.aesKey;
    }

    /**
     * Sets the key for writes to the device; it is not proved until the device accepts a write.
     *
     * @param aesKey the key bytes
     */
    public void setAesKey(byte[] aesKey)
    {
        this.aesKey = aesKey;
        this.aesKeyProved = false;
    }

    /**
     * Sets the key of a passphrase, the same as setAesKey(ByteArrayUtils.getBytesFromPassphrase(passphrase)).
     *
     * @param passphrase the passphrase
     */
    public void setAesKey(String passphrase)
    {
        setAesKey(ByteArrayUtils.getBytesFromPassphrase(passphrase));
    }

    public boolean isAesKeyProved()
    {
        return this.aesKeyProved;
    }

    public void setAesKeyProved(boolean aesKeyProved)
    {
        this.aesKeyProved = aesKeyProved;
    }
}
