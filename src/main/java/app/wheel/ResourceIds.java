/*
 * Declares two fixed integer constants named for small and large dimensions.
 */
package app.wheel;

public final class ResourceIds {
    public static final int dimenSmall = 2131165325;
    public static final int dimenLarge = 2131165326;
}
