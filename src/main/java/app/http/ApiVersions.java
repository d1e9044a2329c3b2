/*
 * Version thresholds for servers: at least 2.0 selects the current API, and below 1.5
 * ServerCheckTask rejects the server.
 */
package app.http;

import app.license.ApplicationResponse;

public final class ApiVersions {
    public static final ApplicationResponse.Version CURRENT_VERSION;
    public static ApplicationResponse.Version LEGACY_VERSION = new ApplicationResponse.Version("1.5");
    static {
        CURRENT_VERSION = new ApplicationResponse.Version("2.0");
    }
}
