// Replacement of the device library's NetworkInfo (de.eq3.tools.liblandevice, not served by any registry).
package de.eq3.tools.liblandevice;

/**
 * A local network interface's name and IPv4 address.
 */
public class NetworkInfo
{
    private final String networkInterfaceName;
    private final String ip;

    /**
     * Instantiates the information of one interface.
     */
    public NetworkInfo(String networkInterfaceName, String ip)
    {
        this.networkInterfaceName = networkInterfaceName;
        this.ip = ip;
    }

    public String getNetworkInterfaceName()
    {
        return this.networkInterfaceName;
    }

    public String getIP()
    {
        return this.ip;
    }
}
