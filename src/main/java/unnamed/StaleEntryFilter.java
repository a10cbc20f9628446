/*
 * A Predicate whose mode picks both the element type it casts to and the expiry rule it applies.
 * Every rule is checked against the time fixed at construction.
 */
package unnamed;

import java.util.Map;
import java.util.function.Predicate;

public final class StaleEntryFilter implements Predicate {
   public final int mode;
   public final long time;

   public StaleEntryFilter(int mode, long time) {
      this.mode = mode;
      this.time = time;
   }

   @Override
   public final boolean test(Object o) {
      int mode = this.mode;
      long time = this.time;
      switch (mode) {
         case 0: {
            StatusRecord record = (StatusRecord) o;
            // Case 0 needs the record to be stale-or-QRT and older than 300000 ms. For example,
            // time 1000000 with timestamp 650000 gives 350000, so it matches.
            return record.isStaleOrQrt() && time - record.timestamp > 300000L;
         }
         case 1:
            // The entry's value must be a Long. A value equal to time already counts as expired.
            return ((Long) ((Map.Entry) o).getValue()).longValue() <= time;
         case 2:
            return ((Long) ((Map.Entry) o).getValue()).longValue() <= time;
         case 3: {
            Track track = (Track) o;
            boolean expired = false;
            // 80000 ms is 80 seconds since the track was last matched.
            if (time - track.lastSeen > 80000L) {
               expired = true;
            }
            return expired;
         }
         case 4: {
            SpotWindow window = (SpotWindow) o;
            // A null window counts as expired, and so does a null candidate in case 6.
            return window == null || !CallsignFormatter.isFresh(window.startedMillis, time);
         }
         case 5: {
            SpotMessage message = (SpotMessage) o;
            // The comparison is strict, so a message expiring exactly at time is kept.
            return message == null || message.expiresMillis < time;
         }
         case 6: {
            Candidate candidate = (Candidate) o;
            return candidate == null || !CallsignFormatter.isFresh(candidate.timestamp, time);
         }
         case 7: {
            QsoSession2 session = (QsoSession2) o;
            // A session that is IN_PROGRESS never matches, whatever its latestRxTime.
            return session.state != ProgressState2.IN_PROGRESS && session.latestRxTime <= time;
         }
         case 8:
            return ((QsoRecord2) o).endMillis <= time;
         case 9: {
            Map.Entry entry = (Map.Entry) o;
            // Only entries whose count is exactly 1 can expire.
            return ((TimedCallsign) entry.getValue()).count == 1 && ((TimedCallsign) entry.getValue()).timeoutMillis <= time;
         }
         default: {
            PendingEntry value = (PendingEntry) ((Map.Entry) o).getValue();
            throw null;
         }
      }
   }
}
