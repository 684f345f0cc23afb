// Stand-in for Kotlin's map helpers (kotlin.collections.MapsKt).
package f0;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/**
 * Map helpers; each one hands on to kotlin-stdlib's MapsKt.
 */
public final class w_2 {
    private w_2() {
    }

    /**
     * Returns an empty read-only map.
     */
    public static <K, V> Map<K, V> d() {
        return MapsKt.emptyMap();
    }

    /**
     * Returns a map from the pairs; a later pair with the same key replaces an earlier one.
     */
    public static <K, V> Map<K, V> g(Iterable<? extends Pair<? extends K, ? extends V>> pairs) {
        return MapsKt.toMap(pairs);
    }
}
