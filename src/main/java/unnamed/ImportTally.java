/*
 * Holds mutable counters and an entry list for an import, with lastSeen starting at -1.
 */
package unnamed;

import java.util.ArrayList;

public final class ImportTally {
   public final ArrayList entries = new ArrayList();
   public int added;
   public int failed;
   public int matched;
   public long lastSeen = -1L;
   public int retained;
   public int skipped;
   public int total;

   /**
    * Null becomes "-"; otherwise line breaks become spaces, the text is trimmed, and text longer
    * than 120 characters keeps its first 120 plus "…".
    */
   public static String truncateForDisplay(String text) {
      if (text == null) {
         text = "-";
      } else {
         String flattened = text.replace('\n', ' ').replace('\r', ' ').trim();
         text = flattened;
         if (flattened.length() > 120) {
            text = flattened.substring(0, 120) + "…";
         }
      }

      return text;
   }
}
