/*
 * Two labelled values, Even and Odd, where opposite returns the other value.
 */
package unnamed;

public enum OperatorId {
   EVEN("Even"),
   ODD("Odd");

   public final String label;

   OperatorId(String label) {
      this.label = label;
   }

   public final OperatorId opposite() {
      OperatorId even = EVEN;
      if (this == even) {
         return ODD;
      }

      return even;
   }
}
