package unnamed;

/** One entry of an IdEntryGroup: its id and whether it is active. */
public final class IdEntry {
    public final long id;
    public final boolean active;

    public IdEntry(long id, boolean active) {
        this.id = id;
        this.active = active;
    }
}
