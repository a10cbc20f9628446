package unnamed;

/**
 * Which station the operator has selected for a QSO, since when, how far the exchange has got,
 * and the start that waits for the transmitter. Guarded by its own monitor.
 */
public class QsoRecorder {
    public long selectionId = -1L;
    public String callsign = "";
    public long selectedAt = -1L;
    public int step;
    public boolean active;
    public boolean transmitting;
    public boolean finished;
    public ChannelInfo channel;
    public PendingStart pendingStart;
    public QsoSelection pendingSelection;
    public String lastAbortReason = "";

    public synchronized void select(long selectionId, String callsign, long now) {
        this.selectionId = selectionId;
        this.callsign = callsign == null ? "" : callsign.trim();
        this.selectedAt = now;
        this.step = 0;
        this.active = !this.callsign.isEmpty();
        this.transmitting = false;
        this.finished = false;
    }

    public synchronized void advance(int step) {
        if (active && step > this.step) {
            this.step = step;
        }
    }

    public synchronized void setTransmitting(boolean transmitting) {
        this.transmitting = transmitting;
    }

    public synchronized void setChannel(ChannelInfo channel) {
        this.channel = channel;
    }

    public synchronized void finish() {
        this.finished = true;
        this.transmitting = false;
    }

    public synchronized void abort(long now, String reason) {
        this.lastAbortReason = reason == null ? "" : reason;
        this.active = false;
        this.transmitting = false;
        this.finished = true;
        this.selectedAt = now;
    }

    public synchronized String activeCall() {
        return active ? callsign : "";
    }

    public synchronized boolean hasActiveQso() {
        return active && !callsign.isEmpty();
    }

    public synchronized int currentStep() {
        return step;
    }

    public synchronized String getCallsign() {
        return callsign;
    }

    public synchronized boolean isActive() {
        return active;
    }

    public synchronized boolean isFinished() {
        return finished;
    }

    public synchronized boolean isTransmitting() {
        return transmitting;
    }

    public synchronized boolean isSelected(long selectionId) {
        return active && this.selectionId == selectionId;
    }

    /** When the current selection was made; -1 when nothing is selected. */
    public synchronized long selectedSince() {
        return active ? selectedAt : -1L;
    }

    public synchronized PendingStart getPendingStart() {
        return pendingStart;
    }

    public synchronized void setPendingStart(PendingStart pendingStart) {
        this.pendingStart = pendingStart;
    }

    /** The channel of the current QSO, when it runs in the given mode. */
    public synchronized ChannelInfo captureChannel(long now, FtMode mode) {
        if (!active || channel == null || channel.mode != mode) {
            return null;
        }
        return channel;
    }

    /** Drops the queued start and the selection waiting for it. */
    public synchronized void clearSelection() {
        pendingSelection = null;
        pendingStart = null;
    }

    /**
     * The transmit slot at now for the current QSO: its index and bounds in the channel's mode,
     * and the parity the channel transmits on. Without a channel the slot is inactive.
     */
    public synchronized TimeSlot slotAt(long now) {
        ChannelInfo current = this.channel;
        if (current == null || current.mode == null) {
            return new TimeSlot(false, -1, null, -1L, -1L, null);
        }
        long period = current.mode.periodMs;
        long slotIndex = Math.floorDiv(now, period);
        long start = slotIndex * period;
        OperatorId parity = BelletoUtils.parityOf(Math.floorDiv(current.startedAt, period));
        return new TimeSlot(active && !finished, (int) slotIndex, parity, start, start + period, current);
    }

    /** One line for the diagnostics report: the selection, its step and the transmit state. */
    public synchronized String summary() {
        StringBuilder out = new StringBuilder("qso=");
        out.append(active ? callsign : "none")
                .append(" selection=").append(selectionId)
                .append(" since=").append(selectedAt)
                .append(" step=").append(step)
                .append(" transmitting=").append(transmitting)
                .append(" finished=").append(finished);
        if (channel != null) {
            out.append(" channel=").append(channel.mode).append('/').append(channel.call)
                    .append('@').append(channel.startedAt);
        }
        if (pendingStart != null) {
            out.append(" pendingStart=yes");
        }
        if (!lastAbortReason.isEmpty()) {
            out.append(" lastAbort=").append(lastAbortReason);
        }
        return out.toString();
    }

    public synchronized void reset() {
        selectionId = -1L;
        callsign = "";
        selectedAt = -1L;
        step = 0;
        active = false;
        transmitting = false;
        finished = false;
        channel = null;
        pendingStart = null;
        pendingSelection = null;
    }
}
