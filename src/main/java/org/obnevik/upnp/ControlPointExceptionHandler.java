package org.obnevik.upnp;

/**
 * Implemented by the {@code Application}: receives the exceptions of a search, including those
 * raised while a single device's description is read.
 */
public interface ControlPointExceptionHandler {

    void onControlPointSearchException(Exception ex);
}
