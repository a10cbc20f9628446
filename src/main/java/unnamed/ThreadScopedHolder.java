/*
 * Gives each thread its own CountedDispatcher, created lazily as a ThreadResult for the calling
 * thread on first access and reused by that thread afterwards.
 */
package unnamed;

public abstract class ThreadScopedHolder {
   public static final ThreadLocal<CountedDispatcher> current =
         new ThreadLocal<>();

   public static CountedDispatcher getCurrent() {
      ThreadLocal<CountedDispatcher> slot = current;
      CountedDispatcher value = slot.get();
      // Nothing here removes the value, so it stays for the thread's lifetime.
      if (value == null) {
         value = new ThreadResult(Thread.currentThread());
         slot.set(value);
      }
      return value;
   }
}
