package org.obnevik.upnp;

/**
 * A UPnP device found by a search: the address it answered from and the fields of its device
 * description. A field the description lacks stays null.
 */
public class Device {

    /** The address the search reply came from. */
    public String ipAddress;
    public String deviceType;
    public String friendlyName;
    public String modelName;
    public String modelNumber;
    public String modelDescription;
}
