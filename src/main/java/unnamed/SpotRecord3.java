/*
 * Plain immutable holder of a callsign, count, label and timestamp. The constructor takes them in
 * the order count, timestamp, callsign, label.
 */
package unnamed;

public final class SpotRecord3 {

  public final String callsign;
  public final int count;
  public final String label;
  public final long timestamp;

  public SpotRecord3(int count, long timestamp, String callsign, String label) {
    this.callsign = callsign;
    this.count = count;
    this.label = label;
    this.timestamp = timestamp;
  }
}
