/*
 * Base for paged requests. Offset and count are per request, while defaultMode and defaultQuality
 * are shared static settings that setDeviceProfile changes.
 */
package app.content;

public abstract class Request {

    public static int defaultMode = 1;

    public static Quality defaultQuality = Quality.LOW;

    public int offset = 0;

    public int count = 0;

    public abstract String getId();

    /**
     * Resets quality to LOW. "ENHANCED" maps to mode 2, "GTV" maps to mode 3, and any other
     * profile maps to mode 1.
     */
    public static void setDeviceProfile(String deviceProfile) {
        defaultQuality = Quality.LOW;
        switch (deviceProfile) {
            case "ENHANCED":
                defaultMode = 2;
                break;
            case "GTV":
                defaultMode = 3;
                break;
            default:
                defaultMode = 1;
                break;
        }
    }
}
