/*
 * Holds an integer kind whose text is IN_PROGRESS for 0 and SUCCESS for any other value.
 */
package unnamed;

public final class StatusState extends StationUtils {
   public final int kind;

   public StatusState(int kind) {
      this.kind = kind;
   }

   @Override
   public String toString() {
      switch (this.kind) {
         case 0:
            return "IN_PROGRESS";
         default:
            return "SUCCESS";
      }
   }
}
