/*
 * Holds an int index and a nanosecond timestamp, both fixed at construction.
 */
package unnamed;

public final class TimedValue {
  public final int index;
  public final long timestampNanos;

  public TimedValue(int index, long timestampNanos) {
    this.index = index;
    this.timestampNanos = timestampNanos;
  }
}
