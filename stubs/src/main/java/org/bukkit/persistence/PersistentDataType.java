// Stand-in for the Paper server API.
package org.bukkit.persistence;

/**
 * How a value of complex type {@code C} is stored as a primitive of type {@code P}. The stand-in
 * has only {@link #STRING}.
 *
 * @param <P> the primitive type stored in the container
 * @param <C> the type callers work with
 */
public interface PersistentDataType<P, C> {

    /** Strings, stored as themselves. */
    PersistentDataType<String, String> STRING = new PersistentDataType<>() { };
}
