/*
 * Holds one public, mutable static int that starts at 5.
 */
package config.limits;

public final class LimitConfig {
    public static int limit = 5;
}
