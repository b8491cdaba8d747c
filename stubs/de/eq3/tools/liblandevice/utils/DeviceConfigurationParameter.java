// Replacement of the device library's DeviceConfigurationParameter (de.eq3.tools.liblandevice, not served by any registry).
package de.eq3.tools.liblandevice.utils;

/**
 * The description of one device setting.
 */
public class DeviceConfigurationParameter
{
    /**
     * The data types of settings.
     */
    public enum DataType
    {
        BOOL, STRING, UINT8, UINT16, UINT32
    }

    private final String id;
    private final String name;
    private final DataType dataType;
    private final int maxLength;

    /**
     * Instantiates a description.
     */
    public DeviceConfigurationParameter(String id, String name, DataType dataType, int maxLength)
    {
        this.id = id;
        this.name = name;
        this.dataType = dataType;
        this.maxLength = maxLength;
    }

    public String getId()
    {
        return this.id;
    }

    public String getName()
    {
        return this.name;
    }

    public DataType getDataType()
    {
        return this.dataType;
    }

    public int getMaxLength()
    {
        return this.maxLength;
    }
}
