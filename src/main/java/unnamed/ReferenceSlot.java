/*
 * Holds one PreparedQso in an atomic slot and mirrors it in a volatile field, alongside a result
 * reference and a closed flag. Both enqueue and release first run the replaceable cleanup action
 * and then wrap their slot writes in markActive and markIdle on the lock object. release can clear
 * the slot unconditionally or only while it still holds an expected draft.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class ReferenceSlot {
   public final AtomicReference<PreparedQso> slot = new AtomicReference<PreparedQso>();

   public final AtomicReference<TransmitState> result = new AtomicReference<TransmitState>();

   public final AtomicBoolean closed = new AtomicBoolean();

   public final RuntimeServiceHub lock = new RuntimeServiceHub(22);

   /**
    * Set by enqueue but never cleared by release, so it can still name a draft after the slot is
    * empty.
    */
   public volatile PreparedQso value;

   /**
    * Runs before every enqueue and release; since it is volatile, a replacement is seen by the
    * next call.
    */
   public volatile Runnable cleanup = new NoOpRunnable();

   public final PreparedQso getValue() {
      return slot.get();
   }

   public final TransmitState getResult() {
      return result.get();
   }

   /**
    * With a non-null expected draft, it returns false without running cleanup when the slot
    * already holds something else, and otherwise clears the slot only if it still holds that
    * draft. With null, it clears whatever is there and returns whether anything was present.
    */
   public final boolean release(PreparedQso expected) {
      AtomicReference<PreparedQso> slot = this.slot;

      boolean released = false;
      if (expected != null) {
         if (slot.get() != expected) {
            return false;
         }
      }

      this.runCleanup();
      this.lock.markActive();

      try {
         if (expected != null) {
            do {
               // Retries only while the slot still holds expected; once another value has been
               // stored, it returns false.
               if (slot.compareAndSet(expected, null)) {
                  return true;
               }
            } while(slot.get() == expected);

            return false;
         }

         if (slot.getAndSet(null) != null) {
            released = true;
         }
      } finally {
         this.lock.markIdle();
      }

      return released;
   }

   /**
    * Makes prepared the slot's active draft, after the pending cleanup, under the lock as the
    * coordinator's own slot writes are made.
    */
   public final void enqueue(PreparedQso prepared) {
      this.runCleanup();
      this.lock.markActive();

      try {
         this.slot.set(prepared);
         this.value = prepared;
      } finally {
         this.lock.markIdle();
      }
   }

   /**
    * Runtime exceptions and linkage errors from the cleanup are swallowed, so a failing cleanup
    * never blocks the slot write that follows; other Errors still propagate.
    */
   public final void runCleanup() {
      try {
         this.cleanup.run();
      } catch (LinkageError | RuntimeException ignored) {
         return;
      }

   }
}
