package unnamed;

import android.util.Log;

import java.util.function.Consumer;

/**
 * A Consumer standing for one of two sinks: kind 25 takes the TX_ATTEMPT lines of one keying
 * attempt (target is the lease that attempt holds) and writes them to the app log; kind 6 is the
 * failure sink of a settings commit and hands the SettingsFailure on to the edit's callback.
 */
public final class ConsumerAdapter implements Consumer {
    public final int kind;
    public final Object target;

    public ConsumerAdapter(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    public ConsumerAdapter(Consumer callback, int kind) {
        this.kind = kind;
        this.target = callback;
    }

    @Override
    public void accept(Object value) {
        switch (kind) {
            case 25:
                Log.i(Log2.TAG, String.valueOf(value));
                return;
            default:
                ((Consumer) target).accept(value);
                return;
        }
    }
}
