/*
 * Defines a one-method callback that takes a value of type T, with a void result.
 */
package app.bind;

public interface ValueSetter<T> {

    void setValue(T value);
}
