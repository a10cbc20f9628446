/*
 * Immutable state holder carrying a single int index fixed at construction.
 */
package unnamed;

public final class IndexHolder extends AbstractStateHolder {
   public final int index;

   public IndexHolder(int value) {
      this.index = value;
   }
}
