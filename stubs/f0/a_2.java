// Stand-in for Kotlin's array helpers (kotlin.collections.ArraysKt).
package f0;

import java.util.List;

import kotlin.collections.ArraysKt;

/**
 * Array helpers; each one hands on to kotlin-stdlib's ArraysKt.
 */
public final class a_2 {
    private a_2() {
    }

    /**
     * Returns a list view of the array.
     */
    public static <T> List<T> d(T[] array) {
        return ArraysKt.asList(array);
    }

    /**
     * Returns the first element; throws when the array is empty.
     */
    public static <T> T f(T[] array) {
        return ArraysKt.first(array);
    }
}
