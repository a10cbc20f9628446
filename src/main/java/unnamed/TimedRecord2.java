/*
 * Immutable value that holds an owner phase, a start and end time, a label, an offset, an enabled
 * flag and a limit. It defines equality, hashing and a compact text form over all seven fields.
 */
package unnamed;

public final class TimedRecord2 extends BaseRecord {
  public final CallerPhase owner;
  public final long startTime;
  public final long endTime;
  public final String label;
  public final long offset;
  public final boolean enabled;
  public final long limit;

  /**
   * Stores each argument as given, with no checks on any of them.
   */
  public TimedRecord2(final CallerPhase owner,
                      final long startTime,
                      final long endTime,
                      final String label,
                      final long offset,
                      final boolean enabled,
                      final long limit) {
    this.owner = owner;
    this.startTime = startTime;
    this.endTime = endTime;
    this.label = label;
    this.offset = offset;
    this.enabled = enabled;
    this.limit = limit;
  }

  @Override
  public final boolean equals(final Object obj) {
    if (!(obj instanceof TimedRecord2)) {
      return false;
    }
    final TimedRecord2 other = (TimedRecord2) obj;
    // The primitive fields are compared first, so the equals calls on owner and label run only
    // when every primitive field already matches.
    return (this.enabled == other.enabled) && (this.startTime == other.startTime) &&
        (this.endTime == other.endTime) && (this.offset == other.offset) &&
        (this.limit == other.limit) && (this.owner.equals(other.owner)) &&
        (this.label.equals(((TimedRecord2) obj).label));
  }

  @Override
  public final int hashCode() {
    // Boolean.hashCode gives 1231 for true and 1237 for false. The seed is therefore 38161 or
    // 38347 before the four long fields and then owner and label are folded in.
    int result = Boolean.hashCode(enabled) * 31;
    result = BaseRecord.hashCombine(startTime, result, 31);
    result = BaseRecord.hashCombine(endTime, result, 31);
    result = BaseRecord.hashCombine(offset, result, 31);
    result = BaseRecord.hashCombine(limit, result, 31);
    result = (owner.hashCode() + result) * 31;
    return label.hashCode() + result;
  }

  // Lists the fields as name=value pairs under their single-letter keys
  @Override
  public final String toString() {
    final Long startTime = this.startTime;
    final Long endTime = this.endTime;
    final Long offset = this.offset;
    final Boolean enabled = this.enabled;
    final Long limit = this.limit;
    final Object[] vArgs = new Object[]{owner, startTime, endTime, label, offset, enabled, limit};
    // The seven keys pair with vArgs by position, from a with owner through g with limit, so a new
    // field needs an entry in both places.
    final String[] nArgs = "a;b;c;d;e;f;g".length() == 0
        ? new String[0] : "a;b;c;d;e;f;g".split(";");
    final StringBuilder sb = new StringBuilder(TimedRecord2.class.getSimpleName());
    sb.append("[");

    for (int i = 0; i < nArgs.length; i++) {
      final String pair = nArgs[i] + "=" + vArgs[i];

      // Every pair except the last is followed by a comma and a space, giving for instance
      // TimedRecord2[a=..., b=..., ..., g=5].
      if (i != nArgs.length - 1) {
        sb.append(pair).append(", ");
      } else {
        sb.append(pair);
      }
    }

    return sb.append("]").toString();
  }
}
