package de.velnovex.datasynchronization.api;

/**
 * Handle for something registered through the API, such as a module, a listener or a key.
 * Closing it undoes the registration.
 *
 * <p>{@link #close()} declares no checked exception, so a handle can be used in
 * try-with-resources without a catch block.
 */
public interface Registration extends AutoCloseable {

    /**
     * Hebt die Registrierung auf. Idempotent: further calls do nothing.
     */
    @Override
    void close();

    /**
     * @return {@code true} once {@link #close()} has been called
     */
    boolean isClosed();
}
