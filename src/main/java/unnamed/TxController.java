package unnamed;

import java.util.function.Consumer;

/**
 * The activity's transmit control: the operator-facing face of the TX coordinator. The safety
 * inhibit is the coordinator's status and the auto-CQ worker its worker; keying tracks whether
 * the radio is keyed, and rxArm is the receive window armed after a transmission.
 */
public final class TxController {
    public final TxCoordinator coordinator;
    public final StatusSnapshot2 safetyInhibit;
    public final AutoCqController2 autoCq;
    public final RadioState keying;
    public final WindowHolder rxArm;
    // Where TX control notes go: the activity's log.
    public final Consumer<String> logger;
    // Set when the operator or the screen asks the running transmission to stop, while it is
    // still keyed; enabling TX clears it.
    public volatile boolean stopRequested;
    // Counts transmissions started, so a late post-TX step can tell whether it still belongs to
    // the current one.
    public long txGeneration;
    // The transmit leases granted for keying; the keying check asks it whether a lease is still held.
    public final LeaseRegistry leaseRegistry = new LeaseRegistry();
    // The radio this control is bound to; an unplugged radio is detached from it.
    public final RadioBinding binding = new RadioBinding();

    public TxController(TxCoordinator coordinator, RadioSession radio, Consumer<String> logger) {
        if (coordinator == null || radio == null || logger == null) {
            throw new IllegalArgumentException("TX control dependencies are required.");
        }
        this.coordinator = coordinator;
        this.safetyInhibit = coordinator.status;
        this.autoCq = coordinator.worker;
        // Keying moves the radio session's own state.
        this.keying = new RadioState(radio.core.cache.transportThread);
        this.rxArm = new WindowHolder();
        this.rxArm.reset();
        this.logger = logger;
    }

    /** Anything queued, reserved or claimed for transmit, as the coordinator sees it. */
    public boolean isBusy() {
        return this.coordinator.isBusy();
    }

    public boolean isTransmitting() {
        return this.keying.isKeyed() || this.coordinator.transmitting;
    }

    /**
     * Enabling is the operator's own act, so it clears the safety inhibit on the trusted path;
     * disabling raises the inhibit with the operator as its reason.
     */
    public void setTxEnabled(boolean enabled) {
        if (enabled) {
            this.stopRequested = false;
            this.coordinator.tryClear(true);
        } else {
            this.coordinator.markBusy("TX disabled by operator");
        }
    }

    /**
     * Drops what waits to transmit: the queued window, and a prepared transmission that has not
     * keyed yet. A keyed transmission (the radio's phase TX_ACTIVE, or RECOVERING while it is
     * unkeyed and read back) is left to stopRequested and stop.
     */
    public void cancelPending() {
        this.coordinator.clearQueue();
        final ConnectionState phase = this.keying.phase();
        if (phase != ConnectionState.TX_ACTIVE && phase != ConnectionState.RECOVERING) {
            final TransmitState state = this.coordinator.slot.getResult();
            if (state != null) {
                state.cancel("pending TX cancelled");
            }
        }
    }

    public void clearQueue() {
        this.coordinator.clearQueue();
    }

    /**
     * Stops the running transmission with the reason, as a failure when failed. With nothing
     * keyed the stop is carried out at once, so the TX is no longer busy with it.
     */
    public void stop(String reason, boolean failed) {
        this.stopRequested = true;
        this.coordinator.stopTransmit(reason, failed);
        this.stopRequested = this.keying.isKeyed();
    }

    public void stopTransmit() {
        stop("TX stopped", false);
    }

    /**
     * The exchange that held the transmitter is over: its claim leaves the slot, PTT is no
     * longer held for it and its draft is cleared.
     */
    public void release() {
        final TransmitState claim = this.coordinator.slot.getResult();
        if (claim != null) {
            this.coordinator.releaseIfMatches(claim);
        }
        this.coordinator.holdingForPtt = false;
        this.coordinator.clearOwner();
    }

    public void log(String message) {
        this.logger.accept(message);
    }
}
