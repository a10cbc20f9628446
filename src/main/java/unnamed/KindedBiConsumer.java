/*
 * Adapts a single-argument Consumer to a two-argument callback, with kind choosing the handling.
 * Kind 0 passes the first argument, an ActivationRecord, to the consumer and ignores the
 * ProgramId. Any other kind ignores the short[] result and passes on only a non-null Throwable, so
 * a success calls nothing.
 */
package unnamed;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

public final class KindedBiConsumer implements BiConsumer {
  public final int kind;
  public final Consumer consumer;

  public KindedBiConsumer(Consumer consumer, int kind) {
    this.kind = kind;
    this.consumer = consumer;
  }

  @Override
  public final void accept(Object _arg0, Object _arg1) {
    switch (this.kind) {
      default: {
        final short[] _result = (short[]) _arg0;
        final Throwable _error = (Throwable) _arg1;
        final Consumer _result0 = this.consumer;
        if (_error != null) {
          _result0.accept(_error);
        }
        break;
      }
      case 0: {
        final ActivationRecord _result1 = (ActivationRecord) _arg0;
        final ProgramId _key = (ProgramId) _arg1;
        final Consumer _result2 = this.consumer;
        _result2.accept(_result1);
        break;
      }
    }
  }
}
