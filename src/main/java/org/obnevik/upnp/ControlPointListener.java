package org.obnevik.upnp;

/**
 * Receives what a {@link ControlPoint} finds. The calls come from the search thread.
 */
public interface ControlPointListener {

    /**
     * A device answered a search. Each device is reported once for the life of the
     * {@code ControlPoint}.
     */
    void onDeviceAdd(Device device);

    void onDeviceRemove(Device device);

    /**
     * True when a search starts and false when it has ended.
     */
    void onSearchStateChanged(boolean isSearching);
}
