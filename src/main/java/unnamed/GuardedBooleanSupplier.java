package unnamed;

import java.util.function.BooleanSupplier;

/**
 * The ready condition of a prepared QSO waveform (DeferredTask4.isReady), kind 1: the waveform
 * may still go out while the gateway is neither canceled nor stopped, still holds this waveform
 * as its pending one, and the QSO workflow is still at the snapshot the waveform was built for.
 * Kind 0 is the certified CQ's audio-preparation wait (LocalCacheStore.waitWhile): it holds while
 * the panel's certified slot and mode still hold.
 */
public final class GuardedBooleanSupplier implements BooleanSupplier {
    public final QsoTransmitter core;
    public final BufferedKlinkAssembler gateway;
    public final PairKey snapshot;
    public final OperatorPanel panel;
    public final OperatorId certifiedMode;
    public final CacheKey3 certifiedStart;
    public final int kind;

    public GuardedBooleanSupplier(QsoTransmitter core, BufferedKlinkAssembler gateway, PairKey snapshot, int kind) {
        this.core = core;
        this.gateway = gateway;
        this.snapshot = snapshot;
        this.panel = null;
        this.certifiedMode = null;
        this.certifiedStart = null;
        this.kind = kind;
    }

    public GuardedBooleanSupplier(OperatorPanel panel, OperatorId certifiedMode, CacheKey3 certifiedStart, int kind) {
        this.core = null;
        this.gateway = null;
        this.snapshot = null;
        this.panel = panel;
        this.certifiedMode = certifiedMode;
        this.certifiedStart = certifiedStart;
        this.kind = kind;
    }

    @Override
    public boolean getAsBoolean() {
        if (kind == 0) {
            return !panel.isSlotChanged(certifiedMode, certifiedStart);
        }
        if (gateway.canceled.get()) {
            return false;
        }
        // pending and stopped move under the gateway's monitor.
        synchronized (gateway) {
            if (gateway.stopped || gateway.pending != snapshot) {
                return false;
            }
        }
        return core.qsoWorkflow.matchesSnapshot(snapshot.second);
    }
}
