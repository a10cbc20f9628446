/*
 * Yields the lines of a CharSequence one at a time as Strings, treating "\r\n", a lone "\r" or a
 * lone "\n" as one separator. hasNext locates the next line and caches its bounds, and next
 * returns that line and moves position past the separator.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class LineIterator implements Iterator, CharSource {
   public final CharSequence text;
   public int position;
   public int lineEnd;
   // length of the separator after lineEnd, or -1 when the last line has none
   public int nextStart;
   /**
    * 0 means the next line is not yet located, 1 that it is located and cached, 2 that the text is
    * exhausted; the cache makes repeated hasNext calls harmless.
    */
   public int state;

   public LineIterator(CharSequence text) {
      this.text = text;
   }

   @Override
   public final boolean hasNext() {
      int state = this.state;
      if (state != 0) {
         return state == 1;
      }
      int nextStart = this.nextStart;
      int separatorLength = 2;
      if (nextStart < 0) {
         this.state = 2;
         return false;
      }
      CharSequence text = this.text;
      int end = text.length();
      int index = this.position;
      int length = text.length();
      while (true) {
         if (index >= length) {
            separatorLength = -1;
            break;
         }
         char it = text.charAt(index);
         if (it != '\n' && it != '\r') {
            index++;
            continue;
         }
         int following;
         // only "\r\n" counts as a two-character separator
         if (it != '\r' || (following = index + 1) >= text.length() || text.charAt(following) != '\n') {
            separatorLength = 1;
         }
         end = index;
         break;
      }
      this.state = 1;
      this.nextStart = separatorLength;
      this.lineEnd = end;
      return true;
   }

   @Override
   public final Object next() {
      if (!this.hasNext()) {
         throw new NoSuchElementException();
      } else {
         this.state = 0;
         int result = this.lineEnd;
         int start = this.position;
         // For "a\r\nb", lineEnd 1 plus separator length 2 puts position at 3; empty text, or text
         // ending in a separator, still yields one final empty line.
         this.position = this.nextStart + result;
         return this.text.subSequence(start, result).toString();
      }
   }

   @Override
   public final void remove() {
      throw new UnsupportedOperationException("Operation is not supported for read-only collection");
   }
}
