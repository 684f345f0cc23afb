// Stand-in for the Kotlin constructor marker (kotlin.jvm.internal.DefaultConstructorMarker).
package q0;

/**
 * Marker type that tells the defaulting constructors apart from the plain ones; always passed as
 * null.
 */
public final class e_2 {
}
