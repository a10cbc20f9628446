/*
 * Drives one QSO exchange at a time for the auto-sequencer by wrapping the exchange state machine,
 * qsoState, with session flags and counters. Most state changes pass through tick. Calls that
 * start, resume or reset an exchange increment sequence; callers keep the value they saw and later
 * compare it with isSequence to drop stale work. Nearly all methods synchronize on the session.
 * The host controller, the queue manager, the ack state and the completion latch are locked inside
 * that, so the lock order is always session first. The services adapter carries out suspend,
 * resume, start and record work on the state object.
 */
package unnamed;

import java.util.regex.Matcher;

public final class QsoSession implements SequenceState {
    public final RadioOperatingController hostContext;
    public final QsoSession3 qsoState;
    public final AckState textState;
    public final SessionAdapter services;
    /**
     * Set only by restartWith and cleared by resetSession; beginCloseout refuses to start unless
     * it is true.
     */
    public boolean allowed;
    /**
     * Bumped by setMode when the listen band changes. Snapshots pair it with sequence, so
     * matchesSnapshot fails after a band change even within one exchange.
     */
    public long generation;
    /**
     * Exchange counter that is only ever incremented, by the calls that start or resume an
     * exchange and by reset.
     */
    public long sequence;
    /**
     * While true, the compose, queue and persist paths do nothing, describe reports a queued 73,
     * and clearIfStopped may reset the session.
     */
    public boolean stopped;
    public String courtesyText;
    /**
     * Set by beginCloseout; cleared by finishCloseout, restartWith and resetSession. While it is
     * set, composeNext retries with ACTIVE_CLOSEOUT_RETRY and isBusy is true.
     */
    public boolean closeout;
    public SessionEntry lastMessage;
    /**
     * Cleared whenever an exchange starts. Together with the host flag, it switches
     * matchesTheirCall to Rr73Message.isSameCall.
     */
    public boolean suppressed;
    public ReceiveWindowHistory pendingNote;
    /**
     * -1 while unset; acceptReply fills it from the first accepted frame when it is not positive.
     */
    public long startTime;
    /**
     * armed, pendingMessage and armedAt together describe one tapped reply, and clearTimer and
     * clearPending disarm all three.
     */
    public boolean armed;
    public CqMessage pendingMessage;
    public long armedAt;
    public long pendingTime;
    public int resetCount;
    /**
     * Volatile, so a listener installed from another thread is seen by tick, which runs it on
     * every call; it starts as a no-op.
     */
    public volatile Runnable tickListener;
    /**
     * Counts tick calls and is reported in QsoStatus.
     */
    public long tickCount;
    public String draft;
    public String altText;
    public ContactRecord2 history;
    // A locked session claims no completion, so nothing new is logged while it holds.
    public boolean locked;
    // One completion per target call and exchange; armed again whenever an exchange starts.
    public final CompletionLatch completionLatch = new CompletionLatch();
    // The calls of QSOs suspended with their state kept; resuming one releases it.
    public final QsoHoldQueue holdQueue = new QsoHoldQueue();
    // Dedupe keys of the closeout messages queued for the current exchange.
    public final java.util.HashSet<String> queuedMessages = new java.util.HashSet<>();

    public QsoSession(QsoSession3 state, SessionAdapter services, RadioOperatingController host) {
        AckState ack = new AckState();
        // An empty target matches no text, because isAcknowledged and isPendingAck both reject
        // empty normalized text.
        ack.target = "";
        this.textState = ack;
        this.tickListener = new NoOpRunnable();
        this.draft = "";
        // -1 marks an unset start time, which acceptReply and slot rely on.
        this.startTime = -1L;
        this.altText = "";
        this.armedAt = -1L;
        this.courtesyText = "";
        this.history = new ContactRecord2();
        this.hostContext = host;
        this.qsoState = state;
        this.services = services;
    }

    public final synchronized String getCourtesyText() {
        return this.courtesyText;
    }

    public final synchronized boolean isStopped() {
        return this.stopped;
    }

    public final synchronized boolean isReadyToSendFinal() {
        QsoState state = this.qsoState.state;
        return state == QsoState.READY_TO_SEND_RR73 || state == QsoState.READY_TO_SEND_73;
    }

    /**
     * Starts a closeout with the trimmed, non-empty text, only for an allowed exchange in which
     * they called us. The exchange must end up ready to send RR73 or 73. On success the draft is
     * stored and the acknowledgement state is cleared.
     */
    public final synchronized boolean beginCloseout(String text) {
        this.tick();
        String trimmed = text.trim();
        if (this.allowed && this.qsoState.callDirection.isTheyCalledUs() && !trimmed.isEmpty()) {
            QsoSession3 state = this.qsoState;
            QsoState current = state.state;
            QsoState sendFinal = QsoState.READY_TO_SEND_73;
            if (current != sendFinal) {
                // Outside READY_TO_SEND_73 the state object gets a chance to move on; whether the
                // closeout may start is decided from the state re-read just below.
                state.markGridAcknowledged();
            }

            current = this.qsoState.state;
            if (current != QsoState.READY_TO_SEND_RR73 && current != sendFinal) {
                return false;
            }

            this.closeout = true;
            this.draft = trimmed;
            AckState ack = this.textState;
            // AckState has its own lock because isAcknowledged and isPendingAck read it without
            // the session lock.
            synchronized (ack) {
                ack.target = "";
                ack.acknowledged = false;
            }

            return true;
        }

        return false;
    }

    public final synchronized boolean matchesTheirCall(String call) {
        boolean suppressedNow = this.isSuppressed();
        String theirCall = this.qsoState.theirCall;
        // Uses Rr73Message.isSameCall while suppressed and BelletoUtils.callsignsMatch otherwise.
        return suppressedNow ? Rr73Message.isSameCall(theirCall, call) : BelletoUtils.callsignsMatch(theirCall, call);
    }

    /**
     * Returns the state machine's next message unchanged unless the session is running and ready
     * to send RR73. In that case the host composes the transmission, with this session as callback
     * and the current sequence attached.
     */
    public final synchronized String composeNext(int offset) {
        String message = this.qsoState.nextMessage(offset);
        if (!this.stopped && this.qsoState.state == QsoState.READY_TO_SEND_RR73) {
            RetryReason reason;
            // Retry reasons in priority order are an active closeout, then pending courtesy text,
            // then an operator-selected message. With none of them, the host plans the frame
            // itself.
            if (this.closeout) {
                reason = RetryReason.ACTIVE_CLOSEOUT_RETRY;
            } else if (!this.courtesyText.isEmpty()) {
                reason = RetryReason.PENDING_COURTESY;
            } else if (!this.qsoState.selectedMessage.isEmpty()) {
                reason = RetryReason.OPERATOR_MESSAGE;
            } else {
                reason = null;
            }

            RadioOperatingController host = this.hostContext;
            QsoSession3 state = this.qsoState;
            String composed;
            if (reason == null) {
                String theirCall = state.theirCall;
                OperatorId band = state.listenBand;
                long seq = this.sequence;
                ActionConsumer3 callback = new ActionConsumer3(17, this);
                // The host is locked while the session is held; resolveIdentity takes the two
                // locks in the same order.
                synchronized (host) {
                    composed = host.composeTransmission(host.planFor(message, theirCall, band), message, theirCall, band, seq, callback);
                }
            } else {
                String theirCall = state.theirCall;
                OperatorId band = state.listenBand;
                long seq = this.sequence;
                ActionConsumer3 callback = new ActionConsumer3(17, this);
                synchronized (host) {
                    composed = host.composeTransmission(new TxPlan(message, reason, null), message, theirCall, band, seq, callback);
                }
            }

            return composed;
        }

        return message;
    }

    /**
     * True when this session's own flag is set or the FeatureFlag in the host's first slot reports
     * true.
     */
    public final boolean isSuppressed() {
        return this.suppressed || ((FeatureFlag) this.hostContext.first).getAsBoolean();
    }

    /**
     * Called at the start of most state changes. A RuntimeException or LinkageError from the
     * listener is swallowed so it cannot abort the caller, while other errors still propagate.
     */
    public final void tick() {
        ++this.tickCount;

        try {
            this.tickListener.run();
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    public final boolean applyReceived(SpotWindow window, CqMessage message) {
        boolean applied;
        synchronized (this) {
            // Ignored when stopped, when either argument is null, when the message's mode differs
            // from the window's, or when the sender is not this exchange's station.
            if (this.stopped || message == null || window == null || message.mode != window.mode || !this.matchesTheirCall(message.callsign)) {
                return false;
            }

            this.tick();
            applied = this.qsoState.processDecodes(window, this.isSuppressed());
            // Reception figures are updated even when processDecodes returns false.
            this.qsoState.updateReception(message.snr, message.offsetHz);
        }

        return applied;
    }

    public final synchronized QsoStatus buildStatus(long now) {
        boolean active = this.qsoState.isActive();
        QsoSession3 state = this.qsoState;
        // The next message is built only for an active exchange; otherwise the status carries
        // null.
        return new QsoStatus(active, state.state, state.listenBand, this.sequence, active ? this.nextMessage(now) : null, this.tickCount);
    }

    public final synchronized boolean isSequence(long seq) {
        return this.sequence == seq;
    }

    public final synchronized boolean matchesSnapshot(QsoContact contact) {
        return contact.equals(this.snapshotPosition());
    }

    public final synchronized CachedValue getResponseIfArmed() {
        return this.armed ? new CachedValue(this.pendingMessage, this.armedAt) : null;
    }

    public final synchronized QsoState getState() {
        return this.qsoState.state;
    }

    /** The auto-sequencer's current step is the exchange state. */
    @Override
    public final QsoState currentStep() {
        return getState();
    }

    /** getState under the name the panels read it by. */
    public final synchronized QsoState state() {
        return this.qsoState.state;
    }

    /** A QSO is under way: the exchange has left IDLE and is neither complete nor suspended. */
    public final synchronized boolean isInProgress() {
        QsoState state = this.qsoState.state;
        // A null state counts as not in progress.
        return state != null && state != QsoState.IDLE && state != QsoState.COMPLETE && state != QsoState.SUSPENDED;
    }

    /** The station of the current exchange, "" when there is none. */
    public final synchronized String targetCall() {
        String call = this.qsoState.theirCall;
        return call == null ? "" : call;
    }

    /** targetCall under the name the hunter panel reads it by. */
    public final synchronized String callsign() {
        return targetCall();
    }

    /** targetCall under the name the logging buttons read it by. */
    public final synchronized String selectedCall() {
        return targetCall();
    }

    /** The exchange the selection belongs to: the current sequence. */
    public final synchronized long selectionId() {
        return this.sequence;
    }

    /** The selection taken as selectionId() still names the current exchange. */
    public final synchronized boolean isCurrent(long selectionId) {
        return this.sequence == selectionId;
    }

    /** Drops the station of the current exchange, so the hunter has nobody to call. */
    public final synchronized void clearCallsign() {
        this.qsoState.theirCall = "";
    }

    /** Whether a tapped reply is armed and waiting to be sent. */
    public final synchronized boolean hasPending() {
        return this.armed && this.pendingMessage != null;
    }

    /** The armed reply with the time it was armed, or null. */
    public final synchronized CachedValue pendingTap() {
        return getResponseIfArmed();
    }

    /** Disarms the tapped reply, whether or not it was sent. */
    public final synchronized void clearPending() {
        this.armed = false;
        this.pendingMessage = null;
        this.armedAt = 0L;
    }

    /**
     * Builds a frame from the queue manager's text for the current station in the given mode and
     * returns it only when the entry reports itself complete. A null mode, a stopped session or an
     * inactive exchange gives null.
     */
    public final synchronized LogEntry2 prepareFrame(FtMode mode) {
        if (mode != null && !this.stopped && this.qsoState.isActive()) {
            String theirCall = this.qsoState.theirCall;
            String text = ((QsoQueueManager) this.services.target).getTransmissionText(theirCall, mode);
            long seq = this.sequence;
            LogEntry2 entry = new LogEntry2(seq, mode, theirCall, text);
            return entry.isComplete() ? entry : null;
        }

        return null;
    }

    public final synchronized boolean isFlagged() {
        return this.qsoState.finalSent;
    }

    public final synchronized void resetPendingCount() {
        this.tick();
        QsoSession3 state = this.qsoState;
        StatusRecord2 pending = state.pending;
        // Rebuilds the pending record while keeping its message and state; with no pending record
        // nothing changes.
        if (pending != null) {
            state.pending = new StatusRecord2(pending.message, pending.state, 0, 1);
        }
    }

    public final synchronized CallDirection nextTransmission(long time, FtMode mode, String text) {
        this.tick();
        // The sequence advances only when the services resume an exchange and return its
        // direction; null leaves the session as it was apart from the tick.
        CallDirection direction = this.services.resumeExchange(text, mode, this.qsoState, time);
        if (direction != null) {
            ++this.sequence;
            this.suppressed = false;
        }

        return direction;
    }

    public final synchronized CallDirection resumeFromDecode(CqMessage message, FtMode mode, long time, Activation record) {
        this.tick();
        CallDirection direction = this.services.resumeExchangeFromDecode(message, mode, this.qsoState, time, record);
        if (direction != null) {
            ++this.sequence;
            this.suppressed = false;
        }

        return direction;
    }

    public final synchronized boolean hasEnough(int required) {
        StatusRecord2 pending = this.qsoState.pending;
        // Values below 1 are raised to 1, so hasEnough(0) still needs a count of at least 1.
        return pending != null && pending.count >= Math.max(1, required);
    }

    public final synchronized int getCount() {
        StatusRecord2 pending = this.qsoState.pending;
        return pending == null ? 0 : pending.count;
    }

    public final synchronized long getSequence() {
        return this.sequence;
    }

    public final synchronized void sendRequest(CqMessage message) {
        this.tick();
        ++this.sequence;
        this.suppressed = false;
        // Starts an exchange we opened. sendReport below differs only in passing true; both
        // advance the sequence and clear suppression first.
        this.qsoState.startQso(message == null ? null : message.toRadioQso(), false, CallDirection.WE_CALLED_THEM, false);
    }

    public final synchronized void sendReport(CqMessage message) {
        this.tick();
        ++this.sequence;
        this.suppressed = false;
        this.qsoState.startQso(message == null ? null : message.toRadioQso(), true, CallDirection.WE_CALLED_THEM, false);
    }

    public final synchronized String describe(int offset) {
        return this.stopped ? "73 to " + this.qsoState.theirCall + " queued; Stop QSO to cancel." : this.qsoState.summarize(offset);
    }

    public final synchronized void saveState(long time, String text) {
        if (!this.stopped && !this.qsoState.theirCall.isEmpty()) {
            QsoSession3 state = this.qsoState;
            // Suspends the exchange through the services and records the call in holdQueue. A
            // stopped session or an empty target call saves nothing.
            this.services.suspendExchange(time, state, state.theirCall, text);
            this.holdQueue.hold(state.theirCall);
        }
    }

    /**
     * Queues a closeout message for the current exchange under its dedupe key. A stopped session,
     * a blank key, or a key already queued in this exchange is rejected with false.
     */
    public final synchronized boolean tryQueueMessage(String dedupeKey) {
        if (this.stopped || dedupeKey == null || dedupeKey.trim().isEmpty()) {
            return false;
        }
        // Keys are trimmed before storing, so "K" and " K " count as one; reset clears the set for
        // the next exchange.
        return this.queuedMessages.add(dedupeKey.trim());
    }

    public final synchronized boolean isCloseout() {
        return this.closeout;
    }

    public final synchronized int getAttempts() {
        return this.qsoState.offsetHz;
    }

    public final synchronized String formatFor(String call, FtMode mode) {
        return ((QsoQueueManager) this.services.target).getTransmissionText(call, mode);
    }

    public final synchronized String getCallSign() {
        return this.qsoState.theirCall;
    }

    public final synchronized void restartWith(CallDirection direction, long start, boolean allow) {
        this.tick();
        // The bump makes work stamped with the previous exchange stale, and the flags below return
        // to a running, unsuppressed state.
        ++this.sequence;
        this.stopped = false;
        this.suppressed = false;
        this.qsoState.callDirection = direction;
        this.startTime = start;
        this.allowed = allow;
        this.closeout = false;
        // A selection restarts the exchange before it sets the new station, so the latch expects
        // whichever station this exchange completes with.
        CompletionLatch latch = this.completionLatch;
        synchronized (latch) {
            latch.expectedCall = "";
            latch.claimed = false;
        }
    }

    /**
     * The completion of the current exchange has been claimed, so its log entry is being (or has
     * been) written; a second log for it would be a duplicate. Lock order: session, then latch.
     */
    public final synchronized boolean isLogging() {
        CompletionLatch latch = this.completionLatch;
        synchronized (latch) {
            return latch.claimed;
        }
    }

    /** Another operation holds the session: it is locked, or a closeout is running. */
    public final synchronized boolean isBusy() {
        return this.locked || this.closeout;
    }

    /** The slot the current exchange started in (its start time); -1 when unset. */
    public final synchronized long slot() {
        return this.startTime;
    }

    public final synchronized boolean isLocked() {
        return this.locked;
    }

    /** Keeps the station that called us and completed, as the session's history contact. */
    public final synchronized void rememberCaller(String call) {
        this.history = new ContactRecord2(call, CallDirection.THEY_CALLED_US, true, TimeSlotMode.ROUTINE, this.startTime);
    }

    /**
     * Ends the closeout begun on the given exchange. A closeout from an older sequence, or one
     * already over, is left alone and gives false.
     */
    public final synchronized boolean finishCloseout(long seq) {
        // Example: while sequence is 7, finishCloseout(6) returns false and leaves the closeout
        // running.
        if (!this.closeout || this.sequence != seq) {
            return false;
        }
        this.closeout = false;
        this.draft = "";
        return true;
    }

    public final synchronized OperatorId getMode() {
        return this.qsoState.listenBand;
    }

    public final synchronized void forwardEvent(String text, CallDirection direction, FtMode mode, long time, Activation record, long at, Candidate candidate, SelectionDescriber describer) {
        this.tick();
        this.services.startExchange(text, direction, mode, time, record, at, this.qsoState, candidate, describer);
    }

    public final synchronized QsoContact snapshotPosition() {
        return new QsoContact(this.sequence, this.generation);
    }

    /**
     * Attaches the host's current identity to the copied frame when its first call and message
     * equal the frame's target call and text; otherwise the copy carries null.
     */
    public final synchronized PreparedQso resolveIdentity(PreparedQso prepared) {
        RadioOperatingController host = this.hostContext;
        String text = prepared.message;
        String call = prepared.target.callsign;
        PreparedQso result;
        Rr73Message identity;
        synchronized (host) {
            Rr73Message current = (Rr73Message) host.listener;
            result = null;
            // Both reads of host.listener happen under the host lock.
            if (current != null && current.firstCall.equals(call) && ((Rr73Message) host.listener).toMessage().equals(text)) {
                identity = (Rr73Message) host.listener;
            } else {
                identity = null;
            }
        }

        // Checked again after the lock is released; on mismatch the error helper is called and
        // result stays null.
        if (identity != null && !identity.toMessage().equals(prepared.message)) {
            RemoteDataLoader.throwIllegalMessage("Fox identity must describe the prepared frame.");
        } else {
            result = new PreparedQso(prepared.target, prepared.message, prepared.startTime, prepared.slot, prepared.waveform, prepared.startPolicy, identity);
        }

        return result;
    }

    /**
     * Only answers when the decoded message converts, its frame mode equals mode, and it is an
     * opening message. The sequence advances only on acceptance.
     */
    public final synchronized boolean acceptIncoming(CqMessage message, FtMode mode, boolean automatic) {
        this.tick();
        QsoSession3 state = this.qsoState;
        RadioQso qso;
        if (message == null) {
            qso = null;
        } else {
            qso = message.toRadioQso();
        }

        boolean accepted = true;
        // A null message, a null mode, a mode mismatch or a non-opening message is rejected
        // without touching the state.
        if (!(mode != null && qso != null && qso.ftMode == mode && QsoSession3.isOpeningMessage(qso))) {
            accepted = false;
        } else {
            state.startQso(qso, true, CallDirection.THEY_CALLED_US, automatic);
        }

        if (accepted) {
            ++this.sequence;
            this.suppressed = false;
        }

        return accepted;
    }

    public final synchronized void setNote(String first, String second) {
        // Stamped with the current sequence so it belongs to this exchange; reset drops it.
        this.pendingNote = new ReceiveWindowHistory(this.sequence, first, second);
    }

    public final synchronized void setMode(OperatorId band, long time) {
        // Only a real band change during an exchange with a target call counts: it bumps
        // generation and writes progress through persistFrame.
        if (band != null && band != this.qsoState.listenBand) {
            this.tick();
            QsoSession3 state = this.qsoState;
            if (!state.theirCall.isEmpty() && state.listenBand != band) {
                state.listenBand = band;
                ++this.generation;
                this.persistFrame(time);
            }
        }
    }

    public final synchronized void persistFrame(long time) {
        // Progress is written only for a running session with a target call, and the queue is
        // locked after the session.
        if (!this.stopped && !this.qsoState.theirCall.isEmpty()) {
            QsoSession3 state = this.qsoState;
            String theirCall = state.theirCall;
            QsoQueueManager queue = (QsoQueueManager) this.services.target;
            synchronized (queue) {
                RadioQso qso = queue.findEntryByCall(theirCall);
                QsoSession2 progress;
                if (qso == null) {
                    progress = null;
                } else {
                    progress = qso.activeTransmission();
                }

                // Only an entry with an active transmission receives the snapshot, and only then
                // is the remote side synced.
                if (progress != null) {
                    progress.updateProgress(state.snapshot(), time);
                    queue.syncRemote(time);
                }
            }
        }
    }

    /**
     * Takes the session lock in a block, so reset can call it while already holding that reentrant
     * lock. The direction returns to WE_CALLED_THEM.
     */
    public final void resetSession() {
        CallDirection direction = CallDirection.WE_CALLED_THEM;
        synchronized (this) {
            this.tick();
            this.stopped = false;
            this.startTime = -1L;
            this.allowed = false;
            this.closeout = false;
            this.draft = "";
            this.qsoState.callDirection = direction;
        }
    }

    public final synchronized void clearTimer() {
        this.armed = false;
        this.armedAt = -1L;
        this.pendingMessage = null;
    }

    public final synchronized void resetHistory() {
        this.history = new ContactRecord2();
    }

    public final synchronized void clearCourtesy() {
        this.courtesyText = "";
    }

    /**
     * Ends the exchange entirely. The sequence bump makes stamped work stale, queued closeout keys
     * and the note are dropped, the session flags and the state machine are reset, and the
     * acknowledgement target is cleared.
     */
    public final synchronized void reset() {
        this.tick();
        this.lastMessage = null;
        this.suppressed = false;
        ++this.sequence;
        this.queuedMessages.clear();
        this.pendingNote = null;
        this.resetSession();
        this.qsoState.reset();
        AckState ack = this.textState;
        synchronized (ack) {
            ack.target = "";
            ack.acknowledged = false;
        }

        ++this.resetCount;
    }

    public final synchronized void sendStatus(String call) {
        this.tick();
        ((QsoQueueManager) this.services.target).markCompleted(call);
    }

    public final synchronized boolean acceptReply(PreparedQso prepared, int offset, long seq) {
        // A stopped session still accepts a reply for the sequence it was stopped at; any other
        // call made while stopped is refused.
        if (prepared != null && (!this.stopped || this.isSequence(seq))) {
            String call = prepared.target.callsign;
            boolean matches;
            synchronized (this) {
                matches = BelletoUtils.callsignsMatch(this.qsoState.theirCall, call);
            }

            if (matches) {
                Rr73Message identity = prepared.listener;
                if (identity == null) {
                    String text = prepared.message;
                    // Without an attached identity, one is parsed from the text. Group 4 is read
                    // as a report and kept only if it is even and within -30..32: -12 passes,
                    // while -13 and 34 do not.
                    Matcher matcher = Rr73Message.RR73_MESSAGE_PATTERN.matcher(text == null ? "" : text);
                    if (matcher.matches()) {
                        int report = Integer.parseInt(matcher.group(4));
                        if (report >= -30 && report <= 32 && report % 2 == 0) {
                            identity = new Rr73Message(matcher.group(1), matcher.group(2), matcher.group(3), matcher.group(4));
                        } else {
                            identity = null;
                        }
                    } else {
                        identity = null;
                    }
                }

                // A frame with an identity is accepted only while running, not closing out, still
                // in the caller's sequence, and ready to send RR73.
                if (identity != null && (this.stopped || this.closeout || !this.isSequence(seq) || this.qsoState.state != QsoState.READY_TO_SEND_RR73)) {
                    return false;
                }

                String reply;
                if (identity == null) {
                    reply = prepared.message;
                } else {
                    // The bracketed field carries the sending station's call.
                    reply = identity.firstCall + " " + identity.grid + " RR73";
                }

                this.tick();
                QsoSession3 state = this.qsoState;
                // The reply must be the message the state machine would send next, and it must
                // equal the operator's selected message when one is set.
                if (QsoSession3.sameMessage(reply, state.nextMessage(offset)) && (state.selectedMessage.isEmpty() || QsoSession3.sameMessage(reply, state.selectedMessage))) {
                    state.onTransmitted(reply);
                    this.lastMessage = identity != null ? new SessionEntry(identity, prepared) : null;
                    long timestamp = prepared.startTime;
                    synchronized (this) {
                        // Only the first accepted frame sets the start time.
                        if (this.startTime <= 0L) {
                            this.startTime = timestamp;
                        }
                    }

                    // A stopped session updates its own state but does not record the reply.
                    if (!this.stopped) {
                        this.services.recordReply(prepared.startTime, this.qsoState, prepared.target.callsign, prepared.message);
                    }

                    return true;
                }

                return false;
            }
        }

        return false;
    }

    /**
     * Locks only the ack state. True when the normalized text is the current target and has been
     * acknowledged; isPendingAck below is the same test for the unacknowledged case.
     */
    public final boolean isAcknowledged(String text) {
        AckState ack = this.textState;
        synchronized (ack) {
            String normalized = AckState.normalize(text);
            return !normalized.isEmpty() && normalized.equals(ack.target) && ack.acknowledged;
        }
    }

    public final boolean isPendingAck(String text) {
        AckState ack = this.textState;
        synchronized (ack) {
            String normalized = AckState.normalize(text);
            return !normalized.isEmpty() && normalized.equals(ack.target) && !ack.acknowledged;
        }
    }

    public final synchronized void setCalls(String myCall, String myGrid) {
        this.tick();
        QsoSession3 state = this.qsoState;
        state.myCall = QsoSession3.normalize(myCall);
        state.myGrid = QsoSession3.normalize(myGrid);
    }

    public final synchronized String getReport() {
        return this.qsoState.contestId;
    }

    public final synchronized DecisionWindow newSnapshotFor(FtMode mode) {
        // A null mode gives null; otherwise the window is stamped with sequence and generation for
        // later staleness checks.
        return mode == null ? null : new DecisionWindow(mode, this.qsoState.theirCall, this.sequence, this.generation);
    }

    public final synchronized ContactRecord2 getHistory() {
        return this.history;
    }

    public final synchronized boolean canTransmit() {
        // Allowed while running when the exchange is finished, or when a closeout runs on an
        // exchange already COMPLETE.
        return !this.stopped && (this.qsoState.isFinished() || this.closeout && this.qsoState.state == QsoState.COMPLETE);
    }

    public final synchronized SpotRecord buildMessage(long time, FtMode mode) {
        if (!this.stopped && !this.qsoState.theirCall.isEmpty() && mode != null) {
            String theirCall = this.qsoState.theirCall;
            String text = ((QsoQueueManager) this.services.target).getTransmissionText(theirCall, mode);
            SpotRecord record = new SpotRecord(theirCall, mode, text, this.sequence, time);
            // Null unless the record reports itself usable.
            return record.isUsable() ? record : null;
        }

        return null;
    }

    public final synchronized SpotRecord nextMessage(long time) {
        // Needs an active, running exchange with a target call; the texts for both modes are
        // fetched so that one mode can be chosen.
        if (this.isActive() && !this.stopped && !this.qsoState.theirCall.isEmpty()) {
            String theirCall = this.qsoState.theirCall;
            FtMode ft8 = FtMode.FT8;
            String ft8Text = ((QsoQueueManager) this.services.target).getTransmissionText(theirCall, ft8);
            FtMode ft4 = FtMode.FT4;
            String ft4Text = ((QsoQueueManager) this.services.target).getTransmissionText(theirCall, ft4);
            // only build a message when exactly one mode has text
            if (ft8Text.isEmpty() == ft4Text.isEmpty()) {
                return null;
            }

            // Example: with empty FT8 text and non-empty FT4 text, an FT4 message is built.
            return this.buildMessage(time, ft8Text.isEmpty() ? ft4 : ft8);
        }

        return null;
    }

    public final boolean clearIfStopped(long seq) {
        synchronized (this) {
            // Resets only when stopped and still at seq. Because reset bumps the sequence, a
            // second call with the same seq returns false.
            if (!this.stopped || !this.isSequence(seq)) {
                return false;
            }

            this.reset();
        }

        return true;
    }

    public final synchronized boolean isActive() {
        return this.qsoState.isActive();
    }

    public final synchronized boolean isArmed() {
        return this.armed;
    }
}
