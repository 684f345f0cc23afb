// Stand-in for the Kotlin runtime's null checks (kotlin.jvm.internal.Intrinsics).
package q0;

import kotlin.jvm.internal.Intrinsics;

/**
 * Null checks the compiled Kotlin code calls; each one hands on to kotlin-stdlib's Intrinsics.
 */
public final class g_2 {
    private g_2() {
    }

    /**
     * Throws when the parameter named name is null.
     */
    public static void e(Object value, String name) {
        Intrinsics.checkNotNullParameter(value, name);
    }

    /**
     * Throws when value is null.
     */
    public static void b(Object value) {
        Intrinsics.checkNotNull(value);
    }

    /**
     * Throws when the value of the given expression is null.
     */
    public static void d(Object value, String expression) {
        Intrinsics.checkNotNullExpressionValue(value, expression);
    }

    /**
     * Always throws: the lateinit property named name was read before it was set.
     */
    public static void o(String name) {
        Intrinsics.throwUninitializedPropertyAccessException(name);
    }
}
