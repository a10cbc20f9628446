/*
 * A rule with one threshold that serves two interfaces: as a list counter it returns the threshold
 * for any list, and as a matcher it accepts strings containing at least that many semicolons.
 */
package unnamed;

import java.util.List;

public final class SemicolonCountRule implements ListCounter,
                                          StringMatcher {
   public final int threshold;

   public SemicolonCountRule(int threshold) {
      this.threshold = threshold;
   }

   @Override
   public int count(List list) {
      return threshold;
   }

   @Override
   public boolean matches(String value) {
      int count = 0;
      for (int index = 0; index < value.length(); index++) {
         if (value.charAt(index) == ';') {
            count++;
         }
      }
      // With threshold 2, "a;b;c" has two semicolons and matches, while "a;b" does not. A
      // threshold of 0 or less matches every string, including an empty one.
      return count >= threshold;
   }
}
