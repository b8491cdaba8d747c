/*
 * Backs a read-only nine-column table of UdpDevice objects. Rows are kept in the list's natural
 * sort order, re-sorted after every addRow, and each change fires a full table refresh. getValueAt
 * reads the device fields and its runtime IP configuration on demand, leaving network cells empty
 * when that configuration is absent or an address is all zeros.
 */
package de.eq3.tools.lanconfigurator;

import de.eq3.tools.liblandevice.utils.RuntimeIPConfiguration;
import de.eq3.tools.liblandevice.utils.UdpDevice;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class DeviceTableModel extends AbstractTableModel
{
    private static final long serialVersionUID = -5555156128803755978L;
    /**
     * Column indices shared by getColumnName and getValueAt; they run 0 to 8 without gaps,
     * matching COLUMN_COUNT.
     */
    public static final int COLUMN_DEVICE_TYPE = 0;
    public static final int COLUMN_SERIAL_NUMBER = 1;
    public static final int COLUMN_FIRMWARE_VERSION = 2;
    public static final int COLUMN_REACHABLE_STATE = 3;
    public static final int COLUMN_IP_ADDRESS = 4;
    public static final int COLUMN_SUBNETMASK = 5;
    public static final int COLUMN_GATEWAY = 6;
    public static final int COLUMN_PRIMARY_DNS = 7;
    public static final int COLUMN_SECONDARY_DNS = 8;

    /**
     * Returned by getColumnCount; must equal the number of column constants above.
     */
    private static final int COLUMN_COUNT = 9;

    /**
     * The device list.
     */
    private List<UdpDevice> devices = new ArrayList<>();

    /**
     * Adds a given device as a row to the table
     *
     * @param device the device
     */
    public void addRow(UdpDevice device)
    {
        this.devices.add(device);

        // Re-sorts the whole list by UdpDevice's natural ordering, so a new device can land
        // anywhere and shift the indices of existing rows; a row number taken before an add may
        // afterwards point to a different device.
        Collections.sort(this.devices);

        // A full data-changed event rather than a row-inserted event, since the sort may have
        // moved every row.
        fireTableDataChanged();
    }

    /**
     * Gets the device by given row index or null if it doesnt exist.
     *
     * @param rowIndex the row id
     * @return the device
     */
    public UdpDevice getDevice(int rowIndex)
    {
        // Out-of-range indices, such as -1 when a table has no selected row, give null instead of
        // an exception.
        if (0 <= rowIndex && rowIndex < this.devices.size())
        {
            return this.devices.get(rowIndex);
        }

        return null;
    }

    /**
     * This method clears the current table data.
     */
    public void clear()
    {
        this.devices.clear();
        fireTableDataChanged();
    }

    /**
     * Gets the name of the column.
     *
     * @param column the column
     * @return the column name
     */
    @Override
    public String getColumnName(int column)
    {
        switch (column)
        {
            case COLUMN_DEVICE_TYPE:
                return Messages.getString("DeviceTable.Header.Type");
            case COLUMN_SERIAL_NUMBER:
                return Messages.getString("DeviceTable.Header.Serialnumber");
            case COLUMN_FIRMWARE_VERSION:
                return Messages.getString("DeviceTable.Header.Version");
            case COLUMN_REACHABLE_STATE:
                return Messages.getString("DeviceTable.Header.Reachable");
            case COLUMN_IP_ADDRESS:
                return Messages.getString("DeviceTable.Header.IP");
            case COLUMN_SUBNETMASK:
                return Messages.getString("DeviceTable.Header.Subnetmask");
            case COLUMN_GATEWAY:
                return Messages.getString("DeviceTable.Header.Defaultgateway");
            case COLUMN_PRIMARY_DNS:
            // Both DNS columns share the same header text.
            case COLUMN_SECONDARY_DNS:
                return Messages.getString("DeviceTable.Header.DNS");
            default:
                return "";
        }
    }

    /**
     * All cells of this table are not editable.
     * 
     * @return always false
     */
    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
        return false;
    }

    @Override
    public int getRowCount()
    {
        return this.devices.size();
    }

    @Override
    public int getColumnCount()
    {
        return COLUMN_COUNT;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex)
    {
        // Rows outside the list yield null rather than an exception.
        if (0 <= rowIndex && rowIndex < this.devices.size())
        {
            UdpDevice device = this.devices.get(rowIndex);
            // May be null; every network column below then shows an empty string.
            RuntimeIPConfiguration runtimeIp = device.getRuntimeIPConfiguration();

            switch (columnIndex)
            {
                case COLUMN_DEVICE_TYPE:
                    return device.getType();
                case COLUMN_SERIAL_NUMBER:
                    return device.getSerialNumber();
                case COLUMN_FIRMWARE_VERSION:
                    return device.getVersion();
                case COLUMN_REACHABLE_STATE:
                    return device.isReachableByUnicast() ? //
                        Messages.getString("DeviceTable.Reachable.Ok") : //
                        Messages.getString("DeviceTable.Reachable.Help");
                case COLUMN_IP_ADDRESS:
                    if (runtimeIp != null)
                    {
                        return getAddress(runtimeIp.getIpAddress());
                    }
                    return "";
                case COLUMN_SUBNETMASK:
                    if (runtimeIp != null)
                    {
                        return getAddress(runtimeIp.getNetmask());
                    }
                    return "";
                case COLUMN_GATEWAY:
                    if (runtimeIp != null)
                    {
                        return getAddress(runtimeIp.getDefaultGateway());
                    }
                    return "";
                case COLUMN_PRIMARY_DNS:
                    if (runtimeIp != null)
                    {
                        return getAddress(runtimeIp.getPrimaryDNS());
                    }
                    return "";
                case COLUMN_SECONDARY_DNS:
                    if (runtimeIp != null)
                    {
                        return getAddress(runtimeIp.getSecondaryDNS());
                    }
                    return "";
                default:
                    return "";
            }
        }

        return null;
    }

    /**
     * Checks the given address and returns an empty string if address is empty
     * otherwise the address string is being returned. This is done to avoid
     * 0.0.0.0 strings inside the table.
     *
     * @param address the address
     * @return the address
     */
    private Object getAddress(InetAddress address)
    {
        // The address must not be null, since getAddress() is called on it directly. Only the
        // first four bytes are compared, which covers a whole IPv4 address.
        byte [] addressBytes = address.getAddress();

        if (addressBytes[0] == 0 && addressBytes[1] == 0 && addressBytes[2] == 0 && addressBytes[3] == 0)
        {
            return "";
        }

        return address.getHostAddress();
    }

}
