/*
 * Holds two parallel arrays of one fixed size, together with their owner and a mutable cursor.
 */
package unnamed;

public final class SlotHolder {
   public final Object[] values;
   public final ThreadLocalContextElement[] entries;
   public final Composable owner;
   /**
    * The index starts at 0 and is left for callers to advance.
    */
   public int index;

   public SlotHolder(int size, Composable owner) {
      this.owner = owner;
      this.values = new Object[size];
      this.entries = new ThreadLocalContextElement[size];
   }
}
