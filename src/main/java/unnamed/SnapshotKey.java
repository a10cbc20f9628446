/*
 * Immutable holder of an id, a label and a timestamp; the constructor takes the timestamp before
 * the label.
 */
package unnamed;

public final class SnapshotKey {
    public final int id;
    public final String label;
    public final long timestamp;

    public SnapshotKey(int id, long timestamp, String label) {
        this.id = id;
        this.label = label;
        this.timestamp = timestamp;
    }
}
