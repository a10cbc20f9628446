package unnamed;

import java.util.function.BooleanSupplier;

/**
 * The ready condition of a prepared QSO waveform (DeferredTask4.isReady), kind 1: the waveform
 * may still go out while the gateway is neither canceled nor stopped, still holds this waveform
 * as its pending one, and the QSO workflow is still at the snapshot the waveform was built for.
 */
public final class GuardedBooleanSupplier implements BooleanSupplier {
    public final QsoTransmitter core;
    public final BufferedKlinkAssembler gateway;
    public final PairKey snapshot;
    public final int kind;

    public GuardedBooleanSupplier(QsoTransmitter core, BufferedKlinkAssembler gateway, PairKey snapshot, int kind) {
        this.core = core;
        this.gateway = gateway;
        this.snapshot = snapshot;
        this.kind = kind;
    }

    @Override
    public boolean getAsBoolean() {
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
