/*
 * Shared stateless Mapper that ignores its value and dispatcher and always returns Kotlin's Unit.
 */
package unnamed;

import kotlin.Unit;

public final class EmptyResultFunction implements Mapper {
   public static final EmptyResultFunction INSTANCE = new EmptyResultFunction();

   @Override
   public final Object apply(Object value, Dispatcher dispatcher) {
      return Unit.INSTANCE;
   }
}
