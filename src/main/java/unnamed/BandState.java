package unnamed;

/**
 * Counts band-change requests, so a task that finishes late can tell that a newer request has
 * superseded it.
 */
public final class BandState {
    public long generation;
}
