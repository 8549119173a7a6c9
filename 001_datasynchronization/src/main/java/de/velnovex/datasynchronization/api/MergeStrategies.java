/*
 * Two ready-made strategies: one returns the target unchanged, the other the source.
 */
package de.velnovex.datasynchronization.api;

public final class MergeStrategies {
    private MergeStrategies() {}

    public static final MergeStrategy KEEP_TARGET = (target, source) -> target;
    public static final MergeStrategy KEEP_SOURCE = (target, source) -> source;
}
