package de.velnovex.datasynchronization.api.module;

import de.velnovex.datasynchronization.api.Registration;
import de.velnovex.datasynchronization.api.annotation.NotNull;
import de.velnovex.datasynchronization.api.annotation.Nullable;

import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.bukkit.entity.Player;

/**
 * Fluent definition of a single typed data slice a plugin syncs across servers.
 *
 * <p>The type parameter {@code T} is the type the capture/apply lambdas operate on -
 * e.g. {@code SyncKey<Integer>} for a fly speed, {@code SyncKey<MyStats>} for a record.
 * Every setter returns {@code SyncKey<T>} so calls can be chained.
 *
 * <p>Use {@link #register()} as the terminal method; it requires both a capture and an
 * apply function.
 */
public final class SyncKey<T> {

    /**
     * Fixed at construction and null-checked; the fields below are set through the chained setters
     * and may stay unset.
     */
    private final String moduleId;
    private final Class<T> type;
    private final Adapter adapter;

    /**
     * pluginName and available stay null unless set, and the OrNull getters hand that null on to
     * the adapter.
     */
    private String pluginName;
    private BooleanSupplier available;
    private Function<Player, T> captureFn;
    private BiConsumer<Player, T> applyFn;
    /**
     * The defaults of 0 and 1 match SyncModule's getPriority and getDataVersion.
     */
    private int priority;
    private int dataVersion = 1;

    public SyncKey(@NotNull final String moduleId,
                   @NotNull final Class<T> type,
                   @NotNull final Adapter adapter) {
        this.moduleId = Objects.requireNonNull(moduleId, "moduleId");
        this.type = Objects.requireNonNull(type, "type");
        this.adapter = Objects.requireNonNull(adapter, "adapter");
    }

    @NotNull
    public SyncKey<T> pluginName(@NotNull final String name) {
        this.pluginName = Objects.requireNonNull(name);
        return this;
    }

    @NotNull
    public SyncKey<T> available(@NotNull final BooleanSupplier available) {
        this.available = Objects.requireNonNull(available);
        return this;
    }

    @NotNull
    public SyncKey<T> capture(@NotNull final Function<Player, T> fn) {
        // Each setter replaces any earlier value, so calling capture twice keeps only the second
        // lambda.
        this.captureFn = Objects.requireNonNull(fn);
        return this;
    }

    @NotNull
    public SyncKey<T> apply(@NotNull final BiConsumer<Player, T> fn) {
        this.applyFn = Objects.requireNonNull(fn);
        return this;
    }

    @NotNull
    public SyncKey<T> priority(final int priority) {
        this.priority = priority;
        return this;
    }

    @NotNull
    public SyncKey<T> dataVersion(final int version) {
        this.dataVersion = version;
        return this;
    }

    // -- Getters used by the API plumbing ----------------------------------

    @NotNull
    public String moduleId() {return this.moduleId;}

    @NotNull
    public Class<T> type() {return this.type;}

    @Nullable
    public String pluginNameOrNull() {return this.pluginName;}

    @Nullable
    public BooleanSupplier availableOrNull() {return this.available;}

    @Nullable
    public Function<Player, T> captureFn() {return this.captureFn;}

    @Nullable
    public BiConsumer<Player, T> applyFn() {return this.applyFn;}

    /**
     * Named priorityValue and dataVersionValue because priority(int) and dataVersion(int) are
     * already the setters.
     */
    public int priorityValue() {return this.priority;}

    public int dataVersionValue() {return this.dataVersion;}

    /**
     * @return the registration handle returned by the adapter
     */
    @NotNull
    public Registration register() {
        // Only capture and apply are required; pluginName and available may still be null when the
        // adapter is called.
        if (this.captureFn == null) {
            throw new IllegalStateException("SyncKey '" + this.moduleId + "' requires .capture(...)");
        }
        if (this.applyFn == null) {
            throw new IllegalStateException("SyncKey '" + this.moduleId + "' requires .apply(...)");
        }
        // The adapter receives this builder itself, not a snapshot of its fields.
        return this.adapter.registerKey(this);
    }

    // -- Internal adapter -------------------------------------

    /**
     * Hook that performs the actual registration of {@link SyncKey} and {@link SyncKeys}
     * definitions.
     */
    public interface Adapter {

        /**
         * Register a fully-configured {@link SyncKey}.
         */
        @NotNull
        <T> Registration registerKey(@NotNull SyncKey<T> key);

        /**
         * Register a {@link SyncKeys} bag.
         */
        @NotNull
        Registration registerKeys(@NotNull SyncKeys keys);
    }
}
