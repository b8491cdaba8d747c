// Replacement of the device library's RuntimeIPConfiguration (de.eq3.tools.liblandevice, not served by any registry).
package de.eq3.tools.liblandevice.utils;

import java.net.InetAddress;

/**
 * The addresses a device uses at present.
 */
public class RuntimeIPConfiguration
{
    private final InetAddress ipAddress;
    private final InetAddress netmask;
    private final InetAddress defaultGateway;
    private final InetAddress primaryDNS;
    private final InetAddress secondaryDNS;

    /**
     * Instantiates a configuration of the five addresses.
     */
    public RuntimeIPConfiguration(InetAddress ipAddress, InetAddress netmask, InetAddress defaultGateway, InetAddress primaryDNS,
        InetAddress secondaryDNS)
    {
        this.ipAddress = ipAddress;
        this.netmask = netmask;
        this.defaultGateway = defaultGateway;
        this.primaryDNS = primaryDNS;
        this.secondaryDNS = secondaryDNS;
    }

    public InetAddress getIpAddress()
    {
        return this.ipAddress;
    }

    public InetAddress getNetmask()
    {
        return this.netmask;
    }

    public InetAddress getDefaultGateway()
    {
        return this.defaultGateway;
    }

    public InetAddress getPrimaryDNS()
    {
        return this.primaryDNS;
    }

    public InetAddress getSecondaryDNS()
    {
        return this.secondaryDNS;
    }
}
