/*
 * Holds a single Model reference that is fixed at construction.
 */
package unnamed;

public final class ModelHolder {
   public final Model model;

   public ModelHolder(Model model) {
      this.model = model;
   }
}
