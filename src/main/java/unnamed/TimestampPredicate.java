package unnamed;

import java.util.function.Predicate;

public final class TimestampPredicate implements Predicate {
   public final QsoQueueManager store;
   public final long timestamp;

   public TimestampPredicate(QsoQueueManager store, long timestamp) {
      super();
      this.store = store;
      this.timestamp = timestamp;
   }

   @Override
   public final boolean test(final Object candidate) {
      final RadioQso row = (RadioQso) candidate;
      return row.isRecentlyActive(timestamp);
   }
}
