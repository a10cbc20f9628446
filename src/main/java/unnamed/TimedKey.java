/*
 * Value key pairing a station with a frequency in hertz. Keys are equal when both parts match, and
 * hashCode agrees with equals.
 */
package unnamed;

/** Value key of a station and a frequency. */
public final class TimedKey extends RadioUtil {
  public final CallStatus station;
  public final long frequencyHz;

  public TimedKey(CallStatus station, long frequencyHz) {
    this.station = station;
    this.frequencyHz = frequencyHz;
  }

  @Override
  public boolean equals(Object o) {
    // Frequency is compared first; a null station throws NullPointerException here and in
    // hashCode.
    return o instanceof TimedKey
        && frequencyHz == ((TimedKey) o).frequencyHz
        && station.equals(((TimedKey) o).station);
  }

  @Override
  public int hashCode() {
    // Frequency hash times 31 plus the station hash; for example, equal stations at 7074000 and
    // 7076000 Hz generally get different hashes.
    return 31 * Long.hashCode(frequencyHz) + station.hashCode();
  }

  @Override
  public String toString() {
    // The two values print under the names a and b, as TimedKey[a=station, b=frequency].
    final Object[] values = new Object[] {station, frequencyHz};
    String[] names;
    if ("a;b".length() == 0) {
        names = new String[0];
    } else {
        names = "a;b".split(";");
    }

    final StringBuilder sb = new StringBuilder(TimedKey.class.getSimpleName());
    sb.append("[");
    for (int i = 0; i < names.length; i++) {
        sb.append(names[i]).append("=").append(values[i]);
        if (i != names.length - 1) {
            sb.append(", ");
        }
    }
    sb.append("]");
    return sb.toString();
  }
}
