// Stand-in for Kotlin's collection helpers (kotlin.collections.CollectionsKt).
package f0;

import java.util.List;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;

/**
 * Collection helpers; each one hands on to kotlin-stdlib's CollectionsKt.
 */
public final class g_2 {
    private g_2() {
    }

    /**
     * Pairs the elements of a and b by position; the result is as long as the shorter one.
     */
    public static <A, B> List<Pair<A, B>> q(Iterable<? extends A> a, Iterable<? extends B> b) {
        return CollectionsKt.zip(a, b);
    }
}
