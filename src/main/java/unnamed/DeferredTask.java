package unnamed;

import app.belleto.app.OperatorDataDatabase;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Work handed to a queue. Kind 2 drains one TX trace line into the diagnostic log (the tracer
 * counts dropped and scheduled lines); kind 3 starts a work run for its token on the tracer's work
 * processor, with what the scheduler knew when it started the run; kind 4 saves the decode watch's
 * cooldowns and drops those last presented before the cutoff; kind 9 tells the live stream's
 * listener of an update; kind 25 prunes the stale worked/pending QSO rows; kind 29 redraws the operating view after a transmit was recorded.
 */
public final class DeferredTask implements Runnable {
    public final int kind;
    public final TxSlotTracer tracer;
    public final Object first;
    public final Object second;
    public final long cutoff;

    public DeferredTask(TxSlotTracer tracer, MainActivityBridge bridge, String entry, int kind) {
        this.kind = kind;
        this.tracer = tracer;
        this.first = bridge;
        this.second = entry;
        this.cutoff = 0L;
    }

    public DeferredTask(TxSlotTracer tracer, ContextHolder holder, ValidationRecord record, int kind) {
        this.kind = kind;
        this.tracer = tracer;
        this.first = holder;
        this.second = record;
        this.cutoff = 0L;
    }

    /** Kind 9: the live stream client's update hook. */
    public DeferredTask(int kind, StreamListener listener) {
        this.kind = kind;
        this.tracer = null;
        this.first = listener;
        this.second = null;
        this.cutoff = 0L;
    }

    /** Kind 29: the QSO views' listener, whose owner's bridge redraws the operating view. */
    public DeferredTask(int kind, QsoListener listener) {
        this.kind = kind;
        this.tracer = null;
        this.first = listener;
        this.second = null;
        this.cutoff = 0L;
    }

    /** Kind 25: the worked-state prune, on the operator database's executor. */
    public DeferredTask(int kind, OperatorDao dao) {
        this.kind = kind;
        this.tracer = null;
        this.first = dao;
        this.second = null;
        this.cutoff = 0L;
    }

    public DeferredTask(QsoCompletionController owner, ArrayList cooldowns, long expirationMillis, int kind) {
        this.kind = kind;
        this.tracer = null;
        this.first = owner;
        this.second = cooldowns;
        this.cutoff = expirationMillis;
    }

    @Override
    public void run() {
        switch (kind) {
            case 2: {
                MainActivityBridge bridge = (MainActivityBridge) first;
                // The scheduled count drops on every run; the dropped count rises only when the
                // line could not be written.
                try {
                    bridge.activity.diagnosticLog.log((String) second);
                } catch (RuntimeException | LinkageError e) {
                    ((AtomicLong) tracer.primary).incrementAndGet();
                } finally {
                    ((AtomicLong) tracer.secondary).decrementAndGet();
                }
                return;
            }
            case 3:
                // The processor's start-work step (DispatchRunnable5 kind 3) runs the token's work.
                new DispatchRunnable5(new ObjectPair(tracer.primary, second), first, null, 3).run();
                return;
            case 4: {
                MainActivityBridge bridge = ((QsoCompletionController) first).callback;
                WatchRuleDao dao = OperatorDataDatabase.getInstance(bridge.activity).watchRuleDao();
                for (Object cooldown : (ArrayList) second) {
                    dao.saveCooldown((WatchRuleCooldown) cooldown);
                }
                dao.pruneCooldowns(cutoff);
                return;
            }
            case 9:
                // The live spot stream has news for its listener.
                ((StreamListener) first).onUpdate();
                return;
            case 25:
                // The newest worked/pending row is outside the two-hour window (or in the future),
                // so none of the stored rows can be restored: the DAO drops them, as kind 4 has
                // the watch DAO prune its cooldowns.
                ((OperatorDao) first).pruneWorkedState();
                return;
            case 29:
                // A transmit was added to the recent-transmit list; the views that show it are
                // redrawn.
                ((PanelOwner) ((QsoListener) first).owner).ui.bridge.refreshOperatingView();
                return;
            default:
                throw new IllegalStateException("DeferredTask kind " + kind + " has no action.");
        }
    }
}
