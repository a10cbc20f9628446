/*
 * A final boolean setting whose state is held by BoolBase, built from an initial value.
 */
package unnamed;

public final class BoolSetting extends BoolBase {
   public BoolSetting(boolean initial) {
      super(initial);
   }
}
