/*
 * Holds a single SwitchedCallback reference, set once at construction.
 */
package unnamed;

public final class ValueHolder2 {
   public final SwitchedCallback value;

   public ValueHolder2(SwitchedCallback value) {
      this.value = value;
   }
}
