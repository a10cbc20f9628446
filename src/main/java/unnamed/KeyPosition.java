/*
 * Immutable value holding a character with an int start and end, compared and hashed on all three
 * fields.
 */
package unnamed;

public final class KeyPosition extends BaseRecord {
   public final char letter;
   public final int start;
   public final int end;

   public KeyPosition(char ch, int start, int end) {
      this.letter = ch;
      this.start = start;
      this.end = end;
   }

   @Override
   public final boolean equals(Object other) {
      if(other instanceof KeyPosition) {
         KeyPosition position = (KeyPosition)other;
         if(this.letter == position.letter && this.start == position.start && this.end == position.end) {
            return true;
         }
      }

      return false;
   }

   @Override
   public final int hashCode() {
      // The char widens to its code; e.g. 'A' (65), start 1, end 2 gives 31 * (31 * 65 + 1) + 2 =
      // 62498.
      return 31 * (31 * this.letter + this.start) + this.end;
   }

   @Override
   public final String toString() {
   Object[] x = new Object[]{this.letter, this.start, this.end};
      // Labels a, b, c pair by index with letter, start and end, printing e.g. KeyPosition[a=A,
      // b=1, c=2].
      String[] y = "a;b;c".length() == 0 ? new String[0] : "a;b;c".split(";");
      StringBuilder out = new StringBuilder(KeyPosition.class.getSimpleName());
      out.append("[");
      int i = 0;

      for(int count = y.length; i < count; ++i) {
      String name = y[i];
         out.append(name).append("=").append(x[i]);
         if(i != y.length - 1) {
            out.append(", ");
         }
      }

      out.append("]");
      return out.toString();
   }
}
