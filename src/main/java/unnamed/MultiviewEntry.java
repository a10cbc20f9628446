package unnamed;

/**
 * The token a scheduled work run holds while it runs: one per work id and generation, handed out
 * by the token registry when the run starts and taken back when it stops, so a stop reaches
 * exactly the run it belongs to.
 */
public final class MultiviewEntry {
    public final WorkGenerationalId id;

    public MultiviewEntry(WorkGenerationalId id) {
        this.id = id;
    }
}
