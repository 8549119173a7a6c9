package de.velnovex.datasynchronization.shard;

import java.util.UUID;

/**
 * Maps a player UUID to a shard index in {@code [0, shardCount)}. The rule is
 * {@code Math.floorMod(uuid.getMostSignificantBits(), shardCount)}, the same one
 * {@link Resharder} uses to plan and export, so placement depends only on the UUID and the
 * count. Immutable and thread-safe.
 */
public final class ShardRouter {

    private final int shardCount;

    private ShardRouter(int shardCount) {
        this.shardCount = shardCount;
    }

    /**
     * @throws IllegalArgumentException if {@code shardCount} is below 1
     */
    public static ShardRouter modulo(int shardCount) {
        if (shardCount < 1) {
            throw new IllegalArgumentException("shardCount must be >= 1, got " + shardCount);
        }
        return new ShardRouter(shardCount);
    }

    /** @return the shard index for this UUID */
    public int shardFor(UUID uuid) {
        // floorMod keeps the index non-negative when the high bits are negative.
        return Math.floorMod(uuid.getMostSignificantBits(), shardCount);
    }
}
