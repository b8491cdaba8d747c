// Replacement of the device library's IPConfiguration (de.eq3.tools.liblandevice, not served by any registry).
package de.eq3.tools.liblandevice.utils;

import java.net.InetAddress;

/**
 * The IP configuration stored in a device: DHCP or the five static addresses, and whether the
 * device still has its default key.
 */
public class IPConfiguration extends RuntimeIPConfiguration
{
    private final boolean dhcp;
    private final boolean defaultCrypt;

    /**
     * Instantiates a stored configuration.
     */
    public IPConfiguration(boolean dhcp, InetAddress ipAddress, InetAddress netmask, InetAddress defaultGateway, InetAddress primaryDNS,
        InetAddress secondaryDNS, boolean defaultCrypt)
    {
        super(ipAddress, netmask, defaultGateway, primaryDNS, secondaryDNS);
        this.dhcp = dhcp;
        this.defaultCrypt = defaultCrypt;
    }

    public boolean isDhcp()
    {
        return this.dhcp;
    }

    public boolean isDefaultCrypt()
    {
        return this.defaultCrypt;
    }
}
