package app.belleto.app;

/**
 * Pure timing plan for one transmit slot followed by the receive slot after it.
 *
 * <p>The transmit start is aligned to the requested even or odd slot boundary. CAT returns to
 * receive a short settle margin after the local waveform ends, and the remaining checks tell
 * whether the remote waveform and the decode decision fit before the next transmit slot.
 */
final class AudioWindowPlan {
    /** Margin after the local waveform ends before CAT is considered back in receive. */
    static final long CAT_RX_SETTLE_MILLIS = 50L;
    static final int SAMPLE_RATE = 48_000;

    final DigitalMode mode;
    final SlotParity transmitSlot;
    final long transmitStartMillis;
    final long receiveStartMillis;
    final long catRxReadyMillis;
    final long remoteWaveformStartMillis;
    final long remoteWaveformEndMillis;
    final long receiveDecodeDecisionMillis;
    final long nextTransmitStartMillis;

    /**
     * A null mode falls back to FT8 and a null parity to EVEN.
     */
    AudioWindowPlan(DigitalMode mode, SlotParity requestedTransmitSlot, long requestMillis) {
        this.mode = mode == null ? DigitalMode.FT8 : mode;
        this.transmitSlot = requestedTransmitSlot == null
                ? SlotParity.EVEN : requestedTransmitSlot;
        transmitStartMillis = ModeTiming.transmitSlotBoundary(this.mode, this.transmitSlot,
                requestMillis, 400L);
        // Receive is the slot right after transmit; the next transmit of the same parity comes two
        // slots after the transmit start.
        receiveStartMillis = transmitStartMillis + this.mode.slotMillis;
        // Uses the local waveform end, while the remote times below count from receiveStartMillis.
        catRxReadyMillis = transmitStartMillis + this.mode.txWaveformEndMillis()
                + CAT_RX_SETTLE_MILLIS;
        remoteWaveformStartMillis = receiveStartMillis + this.mode.txWaveformStartMillis();
        remoteWaveformEndMillis = receiveStartMillis + this.mode.txWaveformEndMillis();
        receiveDecodeDecisionMillis = receiveStartMillis + this.mode.decodeDecisionMillis;
        nextTransmitStartMillis = transmitStartMillis + (2L * this.mode.slotMillis);
    }

    int slotSampleCount() {
        // Multiplied in long before the cast; a 15 000 ms slot gives 720 000 samples at 48 kHz.
        return (int) (mode.slotMillis * SAMPLE_RATE / 1_000L);
    }

    int waveformStartSample() {
        return (int) (mode.txWaveformStartMillis() * SAMPLE_RATE / 1_000L);
    }

    int waveformEndSample() {
        return (int) (mode.txWaveformEndMillis() * SAMPLE_RATE / 1_000L);
    }

    int receiveDecisionSample() {
        return (int) (mode.decodeDecisionMillis * SAMPLE_RATE / 1_000L);
    }

    boolean receiveReadyBeforeRemoteWaveform() {
        // CAT must be back in receive strictly before the remote waveform begins.
        return catRxReadyMillis < remoteWaveformStartMillis;
    }

    boolean completeWaveformBeforeDecode() {
        // Requires 300 ms of margin between the end of the remote waveform and the decode decision.
        return receiveDecodeDecisionMillis >= remoteWaveformEndMillis + 300L;
    }

    boolean decodeBeforeNextTransmit() {
        return receiveDecodeDecisionMillis < nextTransmitStartMillis;
    }
}
