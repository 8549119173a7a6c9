package de.velnovex.datasynchronization.pipeline;

/**
 * Scheduling priority of a {@link PipelineTask}: a <em>heavier</em> priority wins when the
 * workers pick the next ready task across different players.
 *
 * <p>Concrete weights: {@code QUIT = 3 > FORCESYNC = 2 > INTERVAL = 1 > SAVEALL = 0}.</p>
 */
public enum PipelinePriority {
    /**
     * Weights order the ready heap. Higher weights run first across players, and equal weights
     * fall back to seq order.
     */
    SAVEALL(0),
    INTERVAL(1),
    FORCESYNC(2),
    QUIT(3);

    private final int weight;

    PipelinePriority(int weight) {
        this.weight = weight;
    }

    public int weight() {
        return weight;
    }
}
