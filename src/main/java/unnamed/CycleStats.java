package unnamed;

/** Counts of a cycle controller's cycles, for the diagnostics line. */
public final class CycleStats {
    public int started;
    public int finished;
    public int resets;

    public CycleStats copy() {
        CycleStats copy = new CycleStats();
        copy.started = started;
        copy.finished = finished;
        copy.resets = resets;
        return copy;
    }

    @Override
    public String toString() {
        return "cycles=" + started + ",finished=" + finished + ",resets=" + resets;
    }
}
