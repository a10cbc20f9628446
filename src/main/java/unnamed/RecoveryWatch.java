package unnamed;

/**
 * Follows one transmission back to usable receive audio: TX start, the radio's confirmed return to
 * RX, the restart of USB capture and the moment the audio has settled. Times are -1 until known.
 * The owners change the fields while holding this object's monitor.
 */
public final class RecoveryWatch {
    /** Post-TX recovery confirmed: the receive window may be trusted again. */
    public static final int RECOVERED = 1;
    public static final int TX_STARTED = 2;
    public static final int WAITING_FOR_RADIO_RX = 3;
    public static final int RADIO_RX_CONFIRMED = 4;
    /** The radio is back in RX but the window began before the audio was clean. */
    public static final int WAITING_FOR_CLEAN_AUDIO = 5;
    public static final int DEGRADED = 6;

    /** Time the audio needs to settle after both TX end and RX confirmation. */
    public final long settleMillis;
    /** 0 until the first transmission, then one of the constants above. */
    public int phase;
    public long txCount;
    public long txStartedAt = -1L;
    public long txEndedAt = -1L;
    public long confirmedAt = -1L;
    public long captureRestartedAt = -1L;
    /** Earliest time a receive window counts as clean post-TX audio. */
    public long resumeAt = -1L;
    /** Why recovery degraded, or "" while it has not. */
    public String note = "";

    public RecoveryWatch(long settleMillis) {
        this.settleMillis = settleMillis;
    }

    /** True from TX start until recovery is confirmed or has degraded. */
    public synchronized boolean isActive() {
        return phase >= TX_STARTED && phase <= WAITING_FOR_CLEAN_AUDIO;
    }

    public synchronized void degrade(String reason) {
        phase = DEGRADED;
        note = reason == null ? "" : reason;
    }
}
