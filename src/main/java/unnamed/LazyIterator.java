/*
 * Hands out a lazily built chain of values. The first comes from the source's supplier, each later
 * one from its executor applied to the previous value, and a null ends the chain. hasNext and next
 * share the state field, so each value is computed once and returned once.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class LazyIterator<T> implements Iterator<T>, CharSource {
   public final ValueSource source;
   // -2: not started, -1: value consumed, 0: exhausted, 1: value ready
   public int state;
   public Object nextValue;

   public LazyIterator(ValueSource source) {
      this.source = source;
      this.state = -2;
   }

   public final void advance() {
      Object value;
      if (this.state == -2) {
         value = ((Accessor) this.source.supplier).execute();
      } else {
         // Each successor is computed from the value just handed out, so nextValue must still hold
         // it when advance runs.
         value = ((Query) this.source.executor).execute(this.nextValue);
      }

      this.nextValue = value;
      this.state = value == null ? 0 : 1;
   }

   @Override
   public final boolean hasNext() {
      if (this.state < 0) {
         this.advance();
      }

      return this.state == 1;
   }

   @Override
   public final T next() {
      if (this.state < 0) {
         this.advance();
      }

      if (this.state == 0) {
         throw new NoSuchElementException();
      }
      Object value = this.nextValue;
      // Marks the value consumed, so the next hasNext or next computes its successor.
      this.state = -1;
      return (T) value;
   }

   @Override
   public final void remove() {
      throw new UnsupportedOperationException("Operation is not supported for read-only collection");
   }
}
