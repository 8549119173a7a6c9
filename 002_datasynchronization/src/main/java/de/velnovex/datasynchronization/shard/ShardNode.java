package de.velnovex.datasynchronization.shard;

import de.velnovex.datasynchronization.api.annotation.Nullable;

/**
 * Connection details for one logical shard.
 *
 * <p>All fields except {@code id} are nullable; {@code id} must not be
 * negative.
 */
public record ShardNode(int id,
                        @Nullable String address,
                        @Nullable String database,
                        @Nullable String username,
                        @Nullable String password,
                        @Nullable String mongoUri) {

    public ShardNode {
        // Negative ids can never match a list index, so they are rejected here already.
        if (id < 0) throw new IllegalArgumentException("shard id must be >= 0, got " + id);
    }
}
