/*
 * Immutable holder for a single long timestamp.
 */
package unnamed;

public final class Tick {
	public final long timestamp;

	public Tick(final long timestamp) {
		this.timestamp = timestamp;
	}
}
