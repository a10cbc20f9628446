package unnamed;

/**
 * Whether log storage is ready, as of one storage generation. A newer generation replaces the
 * state; a state is only ever swapped for one of the same generation.
 */
public final class ReadyState {
    public final long generation;
    public final boolean ready;

    public ReadyState(long generation, boolean ready) {
        this.generation = generation;
        this.ready = ready;
    }
}
