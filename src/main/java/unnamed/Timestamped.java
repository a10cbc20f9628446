/*
 * Exposes a long timestamp and a SessionMode range.
 */
package unnamed;

public interface Timestamped {
	long getTimestamp();
	SessionMode getRange();
}
