/*
 * A single BooleanSupplier that reads one of several conditions, chosen by kind, from the source
 * it was built with. Kinds 0 and any unlisted value report completion on a CompletionHandler, and
 * kind 1 reads an AtomicBoolean. Kind 2 asks the activity's receive controller whether it is
 * receiving, and kind 6 asks a ReceiveController whether its clock is synced. Kind 3 checks that a
 * CycleController is both scheduled and armed, and kind 4 checks for pending tile work. Kinds 5, 7
 * and 8 read a flag holder, whether a dialog is showing, and whether the network is online. The
 * source must be of the type its kind casts to, or the cast fails.
 */
package unnamed;

import android.app.AlertDialog;

import app.belleto.app.MainActivity;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

public final class ConditionSupplier implements BooleanSupplier {

    /**
     * Selects the condition read in getAsBoolean; values outside 0 to 8 fall back to the
     * completion check.
     */
    public final int kind;
    public final Object source;
    /** The source under the names connectivity checks read it by. */
    public final Object binding;
    /**
     * Holds the same object as source and binding.
     */
    public final Object delegate;

    public ConditionSupplier(int kind, Object source) {
        this.kind = kind;
        this.source = source;
        this.binding = source;
        this.delegate = source;
    }

    @Override
    public boolean getAsBoolean() {
        switch (kind) {
            case 0 -> {
                CompletionHandler callbacks = (CompletionHandler) source;
                return callbacks.isComplete();
            }
            case 1 -> {
                AtomicBoolean running = (AtomicBoolean) source;
                return running.get();
            }
            case 2 -> {
                ReceiveHostAdapter host = (ReceiveHostAdapter) source;
                MainActivity activity = host.activity;
                ActivityBridge tracker = activity.components;
                ReceiveController receiver = (ReceiveController) tracker.receiveController;
                return receiver.isReceiving();
            }
            case 3 -> {
                CycleController engine = (CycleController) source;
                // Both flags are read under the engine's lock, so they come from one consistent
                // state for code that also synchronizes on the engine.
                synchronized (engine) {
                    return engine.isScheduled()
                            && engine.isArmed();
                }
            }
            case 4 -> {
                TileBitmapCache cache = (TileBitmapCache) source;
                // The pending collection is checked under its own lock, the object the cache's
                // pending work is guarded by.
                synchronized (cache.pending) {
                    return !cache.pending.isEmpty();
                }
            }
            case 5 -> {
                FlagHolder holder = (FlagHolder) source;
                return holder.flag.get();
            }
            case 6 -> {
                ReceiveController controller = (ReceiveController) source;
                return controller.isClockSynced();
            }
            case 7 -> {
                AlertDialog dialog = (AlertDialog) source;
                return dialog.isShowing();
            }
            case 8 -> {
                // Internet available, as the spot polls check it.
                ActivityBinding network = (ActivityBinding) source;
                return network.isOnline();
            }
            default -> {
                CompletionHandler callbacks = (CompletionHandler) source;
                return callbacks.isComplete();
            }
        }
    }
}
