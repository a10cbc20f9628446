package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CandidateRecord {
   public final SpotRecord8 record;
   public final boolean primary;
   public final String callsign;
   public final List reasons;
   public final int rank;
   /** The classified spot and whether it may be called, under the names the hunter reads. */
   public final SpotRecord8 entry;
   public final boolean eligible;

   public CandidateRecord(SpotRecord8 record, boolean primary, String callsign, List reasons, int rank) {
      this.record = record;
      this.primary = primary;
      this.callsign = callsign;
      // The copy keeps later changes to the caller's list from showing through, and leaves the
      // field read-only. A null list throws.
      this.reasons = Collections.unmodifiableList(new ArrayList<>(reasons));
      this.rank = rank;
      this.entry = record;
      this.eligible = primary;
   }
}
