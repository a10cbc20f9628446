/*
 * Holds an immutable snapshot of sync status: whether it is active, a start time, an end value and
 * whether the reading was consistent. fromStates builds it by reading a retry counter and a
 * frequency controller. If the counter is missing, both times are -1. If only the controller is
 * missing, the result has the counter's start time, an end value of -1 and matched set to false.
 */
package unnamed;

public final class SyncState extends BaseRecord {
   public final boolean active;
   public final boolean matched;
   public final long since;
   public final long until;

   public SyncState(boolean active, long since, long until, boolean matched) {
      this.active = active;
      this.since = since;
      this.until = until;
      this.matched = matched;
   }

   public static SyncState fromStates(RetryCounter counter, FrequencyController controller) {
      if (counter == null) {
         return new SyncState(true, -1L, -1L, false);
      }

      TimeSlot initial = counter.snapshot();
      if (controller == null) {
         return new SyncState(true, initial.startMillis, -1L, false);
      }

      // The controller's counters are read before and after its started flag. If they differ, the
      // flag may have changed during the read.
      CounterSnapshot before = controller.lock.snapshotCounters();
      boolean started = controller.started;
      CounterSnapshot after = controller.lock.snapshotCounters();
      long until = after.version;
      boolean sameCounter = RuntimeServiceHub.isSameCounter(before, after);
      TimeSlot current = counter.snapshot();
      boolean active;
      // Activity is false only when the current slot index is 1 and the controller has not
      // started.
      if (current.index != 1 || started) {
         active = true;
      } else {
         active = false;
      }

      long since = current.startMillis;
      boolean matched;
      // Matched needs the controller's counters unchanged and the counter's start time the same in
      // both snapshots. A change in either makes it false.
      if (sameCounter && initial.startMillis == since) {
         matched = true;
      } else {
         matched = false;
      }

      return new SyncState(active, since, until, matched);
   }

   public final boolean equals(Object other) {
      boolean result = false;
      if (other instanceof SyncState) {
         SyncState state = (SyncState)other;
         if (this.active == state.active) {
            if (this.matched == state.matched) {
               if (this.since == state.since) {
                  if (this.until == state.until) {
                     result = true;
                  }
               }
            }
         }
      }

      return result;
   }

   public final int hashCode() {
      // The hash folds active, then matched, then since and until into one value with a multiplier
      // of 31.
      long value = Boolean.hashCode(this.active);
      int hash = EnumCodes.hashCombineBoolean((int)(value * 31L), 31, this.matched);
      value = this.since;
      hash = BaseRecord.hashCombine(value, hash, 31);
      value = this.until;
      return Long.hashCode(value) + hash;
   }

   public final String toString() {
      Object[] values = new Object[4];
      int index = 0;
      Boolean flag = this.active;
      values[0] = flag;
      Long time = this.since;
      values[1] = time;
      time = this.until;
      values[2] = time;
      flag = this.matched;
      values[3] = flag;
      String[] names;
      if ("a;b;c;d".length() == 0) {
         names = new String[0];
      } else {
         // The names a to d pair with active, since, until and matched in that order.
         names = "a;b;c;d".split(";");
      }

      StringBuilder builder = new StringBuilder(SyncState.class.getSimpleName());
      builder.append("[");

      for(int length = names.length; index < length; ++index) {
         builder.append(names[index]);
         builder.append("=");
         builder.append(values[index]);
         if (index != names.length - 1) {
            builder.append(", ");
         }
      }

      return builder.append("]").toString();
   }
}
