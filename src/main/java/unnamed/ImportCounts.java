/*
 * Holds an immutable tally of one LoTW history import: downloaded, checked, matched, added and
 * retained counts. Changes return a new instance and leave the old one as it was. The class
 * supplies value equality, a hash over all five counts, a user-facing summary sentence and a debug
 * string.
 */
package unnamed;

public final class ImportCounts extends BaseRecord {
   public final int downloaded;
   public final int checked;
   public final int matched;
   public final int added;
   public final int retained;

   public ImportCounts(int downloaded, int checked, int matched, int added, int retained) {
      this.downloaded = downloaded;
      this.checked = checked;
      this.matched = matched;
      this.added = added;
      this.retained = retained;
   }

   /**
    * Only the downloaded count changes; the other four are copied across.
    */
   public final ImportCounts addDownloaded(int count) {
      return new ImportCounts(this.downloaded + count, this.checked, this.matched, this.added, this.retained);
   }

   public final boolean equals(Object other) {
      boolean result = false;
      if (other instanceof ImportCounts) {
         ImportCounts counts = (ImportCounts)other;
         if (this.downloaded == counts.downloaded) {
            if (this.checked == counts.checked) {
               if (this.matched == counts.matched) {
                  if (this.added == counts.added) {
                     if (this.retained == counts.retained) {
                        result = true;
                     }
                  }
               }
            }
         }
      }

      return result;
   }

   public final ImportCounts mergeHistory(int checkedCount, TxWindow window) {
      ImportCounts merged;
      // The checked count must equal the window's start slot plus its slot count. For example,
      // start 3, slot count 5 and checked 8 give checked +8, matched +5 and added +3.
      if (checkedCount != window.startSlot + window.slotCount) {
         // When the counts do not add up, a state message is raised and, if that call returns, the
         // method returns null.
         SpotClient.raiseStateMessage("LoTW history import counts do not reconcile.");
         merged = null;
      } else {
         merged = new ImportCounts(this.downloaded, this.checked + checkedCount, this.matched + window.slotCount, this.added + window.startSlot, this.retained);
      }

      return merged;
   }

   public final int hashCode() {
      // Combines the five counts in field order with a multiplier of 31, the same scheme as
      // String.hashCode.
      return (((this.downloaded * 31 + this.checked) * 31 + this.matched) * 31 + this.added) * 31 + this.retained;
   }

   /**
    * With counts 10, 10, 6, 4, 0 the result starts "this run: 10 LoTW QSOs downloaded, 10 checked,
    * 6 matched existing local QSOs".
    */
   public final String summary() {
      StringBuilder builder = new StringBuilder("this run: ");
      int value = this.downloaded;
      builder = builder.append(value).append(" LoTW QSOs downloaded, ");
      value = this.checked;
      builder = builder.append(value).append(" checked, ");
      value = this.matched;
      builder = builder.append(value).append(" matched existing local QSOs, ");
      value = this.added;
      builder = builder.append(value).append(" added to the local log, ");
      value = this.retained;
      return builder.append(value).append(" retained for review").toString();
   }

   public final String toString() {
      Object[] values = new Object[5];
      int index = 0;
      Integer value = this.downloaded;
      values[0] = value;
      value = this.checked;
      values[1] = value;
      value = this.matched;
      values[2] = value;
      value = this.added;
      values[3] = value;
      value = this.retained;
      values[4] = value;
      String[] names;
      if ("a;b;c;d;e".length() == 0) {
         names = new String[0];
      } else {
         // The names a to e pair with values[0..4] in field order, giving output such as
         // "ImportCounts[a=10, b=10, c=6, d=4, e=0]".
         names = "a;b;c;d;e".split(";");
      }

      StringBuilder builder = new StringBuilder(ImportCounts.class.getSimpleName());
      builder.append("[");

      for(int length = names.length; index < length; ++index) {
         builder.append(names[index]);
         builder.append("=");
         builder.append(values[index]);
         if (index != names.length - 1) {
            builder.append(", ");
         }
      }

      return builder.append("]").toString();
   }
}
