// Stand-in for Kotlin's unit value (kotlin.Unit).
package e0;

/**
 * The unit type; its only value is a.
 */
public final class o_2 {
    public static final o_2 a = new o_2();

    private o_2() {
    }
}
