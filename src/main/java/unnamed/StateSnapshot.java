package unnamed;

/**
 * The decoder options the activity state store has published, with the generation they were
 * published under, taken together so a reader never pairs options with another generation.
 */
public final class StateSnapshot {
    public final DecoderOptions options;
    public final long generation;

    public StateSnapshot(DecoderOptions options, long generation) {
        this.options = options;
        this.generation = generation;
    }
}
