package de.velnovex.datasynchronization.shard;

import java.util.List;

/**
 * Top-level shard configuration: an enable flag plus the ordered list of
 * nodes. The order of {@link #nodes()} defines the shard ID — shard 0 is
 * the first node in the list, shard 1 the second, and so on. When sharding
 * is enabled, the config validates that each node carries an explicit
 * {@code id} matching its list index.
 */
public record ShardConfig(boolean enabled, List<ShardNode> nodes) {

    /**
     * List.copyOf throws NullPointerException on null elements, so a config can never hold null
     * nodes.
     */
    public ShardConfig {
        nodes = nodes == null ? List.of() : List.copyOf(nodes);
        if (enabled) {
            if (nodes.isEmpty()) {
                throw new IllegalArgumentException("sharding enabled but no nodes configured");
            }
            // ids must match list positions, e.g. nodes with ids [0, 2] fail at index 1.
            for (int i = 0; i < nodes.size(); i++) {
                ShardNode n = nodes.get(i);
                if (n.id() != i) {
                    throw new IllegalArgumentException("shard node at index " + i
                            + " has id=" + n.id() + "; ids must match index");
                }
            }
        }
    }

    /** Returns the disabled configuration used when sharding is off. */
    public static ShardConfig disabled() {
        return new ShardConfig(false, List.of());
    }

    /** Returns the number of active shards (1 when disabled). */
    public int shardCount() {
        // Never 0: when enabled, the constructor guarantees at least one node.
        return enabled ? nodes.size() : 1;
    }
}
