/*
 * Stream quality levels. Media.findSource matches sources against these by identity.
 */
package app.content;

public enum Quality {
    NONE,
    LOW,
    MEDIUM,
    HIGH,
    ORIGINAL
}
