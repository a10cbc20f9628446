/*
 * Immutable value pairing an int level with an enabled flag, compared field by field in equals and
 * hashed consistently with it.
 */
package unnamed;

public final class CodeFlag extends BaseRecord {
   public final int level;
   public final boolean enabled;

   public CodeFlag(int level, boolean enabled) {
      super();
      this.level = level;
      this.enabled = enabled;
   }

   @Override
   public final boolean equals(Object other) {
      if(other instanceof CodeFlag) {
      CodeFlag y = (CodeFlag)other;
         if(enabled == y.enabled && level == y.level) {
            return true;
         }
      }

      return false;
   }

   @Override
   public final int hashCode() {
      // Equal level and flag give equal hashes; e.g. level 3, enabled true gives 1231 * 31 + 3 =
      // 38164.
      return Boolean.hashCode(enabled) * 31 + level;
   }

   @Override
   public final String toString() {
   Object[] x = new Object[]{level, enabled};
      // Field labels come from a fixed semicolon list, and label i is paired with x[i], so both
      // must keep the same length and order; level 3, enabled true prints CodeFlag[a=3, b=true].
      String[] y = "a;b".length() == 0 ? new String[0] : "a;b".split(";");
      StringBuilder out = new StringBuilder(CodeFlag.class.getSimpleName());
      out.append("[");
      int i = 0;

      for(int end = y.length; i < end; ++i) {
      String z = y[i];
         out.append(z).append("=").append(x[i]);
         if(i != y.length - 1) {
            out.append(", ");
         }
      }

      out.append("]");
      return out.toString();
   }
}
