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
    /** The messages taken in the current exchange, read by the decoder as its decision context. */
    public final Exchange exchange = new Exchange();
    /** The current QSO was finished (logged) or abandoned; both are cleared by a new selection. */
    public boolean logged;
    public boolean aborted;
    /** A report for the current exchange was received, and when (-1 before one). */
    public boolean reportReceived;
    public long reportTime = -1L;
    /** Told of received reports and of a cleared QSO state; null until the views attach one. */
    public QsoListener listener;
    /** Pending starts dropped when the operation was cleared: "time|call|reason", newest last. */
    public final java.util.ArrayList<String> archived = new java.util.ArrayList<>();

    public synchronized void select(long selectionId, String callsign, long now) {
        this.selectionId = selectionId;
        this.callsign = callsign == null ? "" : callsign.trim();
        this.selectedAt = now;
        this.step = 0;
        this.active = !this.callsign.isEmpty();
        this.transmitting = false;
        this.finished = false;
        this.logged = false;
        this.aborted = false;
        syncState();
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
        this.logged = true;
    }

    public synchronized void abort(long now, String reason) {
        this.lastAbortReason = reason == null ? "" : reason;
        this.active = false;
        this.transmitting = false;
        this.finished = true;
        this.aborted = true;
        this.selectedAt = now;
    }

    /** The call of the running QSO; "" when none is selected. */
    public synchronized String currentCall() {
        return activeCall();
    }

    /** The call of the start still waiting for the transmitter; "" when none waits. */
    public synchronized String pendingCall() {
        PendingStart waiting = getPendingStart();
        return waiting == null ? "" : waiting.call;
    }

    /**
     * Keeps the exchange on the current selection: a different call starts a fresh exchange for
     * it, and the parity is the one the current channel transmits on.
     */
    public synchronized void syncState() {
        synchronized (exchange) {
            if (!exchange.call.equalsIgnoreCase(callsign)) {
                exchange.call = callsign;
                exchange.messages.clear();
                exchange.lastMessageAt = Long.MIN_VALUE;
                exchange.decisionText = "";
                reportReceived = false;
                reportTime = -1L;
            }
            ChannelInfo current = this.channel;
            if (current != null && current.mode != null) {
                exchange.parity = BelletoUtils.parityOf(Math.floorDiv(current.startedAt, current.mode.periodMs));
            }
        }
    }

    /** Drops the current call; a start still waiting is kept (see pendingCall and archive). */
    public synchronized void clearCall() {
        selectionId = -1L;
        callsign = "";
        step = 0;
        active = false;
        transmitting = false;
        channel = null;
        synchronized (exchange) {
            exchange.call = "";
            exchange.parity = null;
        }
    }

    /** Forgets the reports of the exchange, so the next one is taken as new. */
    public synchronized void clearReports() {
        reportReceived = false;
        reportTime = -1L;
        synchronized (exchange) {
            exchange.messages.clear();
            exchange.lastMessageAt = Long.MIN_VALUE;
            exchange.decisionText = "";
        }
    }

    /** Keeps the waiting start's call with the reason it was dropped, then drops it. */
    public synchronized void archive(long now, String reason) {
        String call = pendingCall();
        archived.add(now + "|" + call + "|" + (reason == null ? "" : reason));
        lastAbortReason = reason == null ? "" : reason;
        pendingStart = null;
        pendingSelection = null;
    }

    /** Tells the listener that the QSO state was cleared. */
    public void notifyCleared() {
        QsoListener current;
        synchronized (this) {
            current = listener;
        }
        if (current != null) {
            current.onCleared();
        }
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
        // A selection deferred while Auto CQ holds TX (ReceiveHostAdapter.selectQso) is the start
        // that waits for it.
        if (pendingStart == null && pendingSelection != null) {
            return new PendingStart(pendingSelection.call, pendingSelection.since, pendingSelection.direction,
                    pendingSelection.resumed, pendingSelection.timeSlotMode == TimeSlotMode.OPERATOR_SELECTION
                            ? SelectionSource.OPERATOR_SELECTION : SelectionSource.AUTOMATIC);
        }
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
        if (getPendingStart() != null) {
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
        logged = false;
        aborted = false;
        reportReceived = false;
        reportTime = -1L;
        synchronized (exchange) {
            exchange.call = "";
            exchange.parity = null;
            exchange.messages.clear();
            exchange.lastMessageAt = Long.MIN_VALUE;
            exchange.decisionText = "";
        }
    }
}
