/*
 * Automates working through stations: selectCandidates sorts the host's current records into four
 * queues (replies, callers, resumes, closeouts) capped together at 128 entries, and tryStartNext
 * drains them in that order until one start succeeds. Each selection or resume first checks that
 * the hunter is running and that the operating context still matches its snapshot. When the
 * station being worked turns out to be logged, it is deferred, its transmit is cancelled, and
 * resumeIfReady reselects once the transmit coordinator and spot session are idle. Any failure or
 * limit ends the session through stopWithReason, which empties the queues and deferrals but keeps
 * attemptedCalls and closeoutSent.
 */
package unnamed;

import app.belleto.app.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public final class Hunter {
    // Built as HunterStartTask reads it: the bridge in useCardCorners, the ClockHost in
    // audioManager and the QSO host (selector in second, session in third) in controller.
    public final RadioDeviceController host;
    public final DispatchTask2 scheduler = new DispatchTask2(this, 0);
    /**
     * Cleared by both stop paths; selection, resuming and starting all return early while it is
     * false.
     */
    public boolean running;
    /**
     * Set when a call is deferred; tryStartNext starts nothing until resumeIfReady clears it and
     * runs a new selection.
     */
    public boolean pendingResume;
    /**
     * Replaced with a fresh value from the shared counter on every stop, so a value read earlier
     * no longer matches afterwards.
     */
    public long sessionSerial;
    /**
     * Caps attemptedCalls, deferredCalls and the number of calls in closeoutSent; reaching it
     * stops the hunter with reason 8.
     */
    private static final int MAX_SESSION_TARGETS = 1024;
    /**
     * Caps the combined length of the four queues built by one selection.
     */
    private static final int MAX_PROMPTED_STATIONS = 128;
    /**
     * Calls whose start failed or that had no call target; every queue and selection skips them,
     * and no stop clears them.
     */
    public final HashSet attemptedCalls = new HashSet();
    /**
     * Calls parked mid-QSO; they go to the resume queue, or stay eligible as callers even after
     * they called us. Cleared on every stop.
     */
    public final HashSet deferredCalls = new HashSet();
    /**
     * Maps a call to the timestamp of the kind 2 record a closeout was last started for; only a
     * newer record for that call qualifies again.
     */
    public final HashMap closeoutSent = new HashMap();
    /**
     * Each queue is replaced whole by selectCandidates, drained from the front by tryStartNext,
     * and replaced by an empty list on stop.
     */
    public ArrayList<DataRecord> replyQueue = new ArrayList();
    public ArrayList<String> callerQueue = new ArrayList();
    public ArrayList<DataRecord> resumeQueue = new ArrayList();
    public ArrayList<DataRecord> closeoutQueue = new ArrayList();
    /**
     * Empty means no station in progress; set before each start attempt and reset to empty when
     * the start fails.
     */
    public String currentCall = "";
    /**
     * Set after any successful start; from then on tryStartNext continues only under FULL
     * automation.
     */
    public boolean actionPending;
    /**
     * Compared with host.snapshotState() by isContextCurrent; set to null on stop.
     */
    public OperatingContext operatingContext;
    /**
     * Codes used here: 1 operator took over, 2 plain stop, 4 context changed, 5 context
     * unreadable, 6 selection failed, 7 cancel not confirmed, 8 attempt limit, 9 single-station
     * mode finished.
     */
    public int stopReason = 1;
    /**
     * Passed unchanged to every collectQsoRecords call.
     */
    public long candidateFilter;
    // Outcome of the last start request (HunterStartTask): 1 started, 3 refused because the
    // station was busy or its state could not be read.
    public int state;
    /** The last status line the hunter reported, and the clock time it was reported at. */
    public volatile String status = "";
    public volatile long sinceMs;

    public Hunter(RadioDeviceController host) {
        this.host = host;
    }

    /**
     * Returns true when the transmit control call returns normally; isHang chooses the cancel that
     * also passes stopSweep, otherwise all flags are false. Callers treat false as an unconfirmed
     * cancel.
     */
    public final boolean requestCancel(boolean isHang, boolean stopSweep) {
        try {
            if (isHang) {
                ((MainActivityBridge) this.host.useCardCorners).activity.transmitControl.cancelTransmit(false, true, stopSweep);
                return true;
            } else {
                ((MainActivityBridge) this.host.useCardCorners).activity.transmitControl.cancelTransmit(false, false, false);
                return true;
            }
        } catch (RuntimeException | LinkageError ignored) {
            MainActivity activity = ((MainActivityBridge) this.host.useCardCorners).activity;
            TxController controller = activity.txController;
            controller.log("Hunter cancellation failed");
            controller.stopTransmit();
            controller.clearQueue();
            return false;
        }
    }

    /**
     * Returns false while stopped; otherwise stops the session with reason 5 when the snapshot
     * cannot be read and reason 4 when it differs from the stored context.
     */
    public final boolean isContextCurrent() {
        if (!running) {
            return false;
        }
        boolean unchanged;
        try {
            unchanged = operatingContext.equals(host.snapshotState());
        } catch (RuntimeException | LinkageError ignored) {
            stopWithReason(5, "Hunter stopped: operating context unavailable.");
            return false;
        }
        if (!unchanged) {
            stopWithReason(4, "Hunter stopped because the operating context changed.");
            return false;
        }
        return true;
    }

    /**
     * Does nothing while a call is in progress, a resume is pending, or the spot session, transmit
     * coordinator, QSO session or worker is busy.
     */
    public final void tryStartNext() {
        if (!running || !currentCall.isEmpty() || pendingResume || ((MainActivityBridge) host.useCardCorners).getSpotSession().isActive() || ((MainActivityBridge) host.useCardCorners).activity.txCoordinator.pending || ((MainActivityBridge) host.useCardCorners).activity.qsoSession.isActive() || ((MainActivityBridge) host.useCardCorners).activity.txCoordinator.worker.hasWork()) {
            return;
        }
        // After one successful start, another is allowed only in FULL mode; otherwise the session
        // ends after that station with reason 9.
        if (actionPending) {
            if (((MainActivityBridge) host.useCardCorners).activity.settings.loadAutomationLevel()
                    != OperatingMode.FULL) {
                stopWithReason(9, "Hunter stopped after this station. Select Continuous to work through the station list.");
                return;
            }
        }
        // Checked up front as well as after each new failed attempt, so a session already at the
        // limit stops without draining.
        if (attemptedCalls.size() >= MAX_SESSION_TARGETS) {
            stopWithReason(8, "Hunter stopped after reaching the session attempt limit.");
            return;
        }
        // Each queued reply is looked up again by call in a fresh record list; a call no longer
        // present is dropped without being marked attempted.
        while (!replyQueue.isEmpty()) {
            String call = ((DataRecord) replyQueue.remove(0)).source.call;
            if (attemptedCalls.contains(call) || deferredCalls.contains(call)) {
                continue;
            }
            DataRecord found = null;
            for (DataRecord candidate : (List<DataRecord>) host.collectQsoRecords(((MainActivityBridge) host.useCardCorners).getClockMillis(), candidateFilter)) {
                if (candidate.source.call.equals(call)) {
                    found = candidate;
                    break;
                }
            }
            if (found == null) {
                continue;
            }
            currentCall = call;
            // The false flag marks a fresh reply; the resume queue passes true.
            boolean started = host.acceptCall(found, false);
            if (started) {
                actionPending = true;
                announce("Hunter answering " + call + ".");
                ((ClockHost) host.audioManager).requestUpdate();
                return;
            }
            currentCall = "";
            attemptedCalls.add(call);
            if (attemptedCalls.size() >= MAX_SESSION_TARGETS) {
                stopWithReason(8, "Hunter stopped after reaching the session attempt limit.");
                return;
            }
        }
        while (!callerQueue.isEmpty()) {
            String call = (String) callerQueue.remove(0);
            long queueNow = ((MainActivityBridge) host.useCardCorners).getClockMillis();
            // The caller is classified again at queueNow: the device controller's pending list is
            // classified against the stored history, as when the caller was selected.
            CandidateRecord classifiedEntry = null;
            for (CandidateRecord candidate : host.listQsos(queueNow)) {
                if (candidate.entry.call.equals(call)) {
                    classifiedEntry = candidate;
                    break;
                }
            }
            SpotRecord8 qso = null;
            if (classifiedEntry != null) {
                SpotRecord8 s = classifiedEntry.entry;
                // Same eligibility test as in selectCandidates: classified eligible, and either
                // the station has not called us or it is deferred.
                if (classifiedEntry.eligible && (s.theyCalledAt == 0 || deferredCalls.contains(call))) {
                    qso = s;
                }
            }
            if (qso == null) {
                continue;
            }
            CqMessage message = ((MainActivityBridge) host.useCardCorners).activity.queue.getCallTarget(call);
            // A caller with no call target is marked attempted and never retried this session.
            if (message == null) {
                attemptedCalls.add(call);
                if (attemptedCalls.size() >= MAX_SESSION_TARGETS) {
                    stopWithReason(8, "Hunter stopped after reaching the session attempt limit.");
                    return;
                }
                continue;
            }
            currentCall = call;
            boolean started;
            // A deferred call skips releaseForReview; otherwise, when releaseForReview returns
            // true, the hunter does not select the station and the call is marked attempted below.
            if (deferredCalls.contains(call) || !((RadioOperatingController) host.controller).releaseForReview(new StationEntry(call, message.mode, null, message.frequency, (int) Math.round(message.snr), message.timestamp))) {
                // A nonzero theyCalledAt means the station called us, so a deferred call with
                // theyCalledAt set resumes as THEY_CALLED_US.
                CallDirection direction = qso.theyCalledAt > 0 ? CallDirection.THEY_CALLED_US : CallDirection.WE_CALLED_THEM;
                started = ((QsoSelector) ((RadioOperatingController) host.controller).second).selectAutomatically(message, direction, false);
                if (started) {
                    ((QsoSession) ((RadioOperatingController) host.controller).third).setNote(qso.note, qso.noteDetail);
                }
            } else {
                started = false;
            }
            if (started) {
                actionPending = true;
                deferredCalls.remove(call);
                announce("Hunter working " + call + ".");
                ((ClockHost) host.audioManager).requestUpdate();
                return;
            }
            currentCall = "";
            attemptedCalls.add(call);
            if (attemptedCalls.size() >= MAX_SESSION_TARGETS) {
                stopWithReason(8, "Hunter stopped after reaching the session attempt limit.");
                return;
            }
        }
        while (!resumeQueue.isEmpty()) {
            String call = ((DataRecord) resumeQueue.remove(0)).source.call;
            // Only deferred calls that have not failed are resumed.
            if (attemptedCalls.contains(call) || !deferredCalls.contains(call)) {
                continue;
            }
            DataRecord found = null;
            for (DataRecord candidate : (List<DataRecord>) host.collectQsoRecords(((MainActivityBridge) host.useCardCorners).getClockMillis(), candidateFilter)) {
                if (candidate.source.call.equals(call)) {
                    found = candidate;
                    break;
                }
            }
            if (found == null) {
                continue;
            }
            currentCall = call;
            // The true flag asks acceptCall to resume rather than answer fresh.
            boolean started = host.acceptCall(found, true);
            if (started) {
                actionPending = true;
                // Leaving deferredCalls lets the call be treated as an ordinary reply in later
                // selections.
                deferredCalls.remove(call);
                announce("Hunter resuming " + call + ".");
                ((ClockHost) host.audioManager).requestUpdate();
                return;
            }
            currentCall = "";
            attemptedCalls.add(call);
            if (attemptedCalls.size() >= MAX_SESSION_TARGETS) {
                stopWithReason(8, "Hunter stopped after reaching the session attempt limit.");
                return;
            }
        }
        while (!closeoutQueue.isEmpty()) {
            String call = ((DataRecord) closeoutQueue.remove(0)).source.call;
            if (attemptedCalls.contains(call)) {
                continue;
            }
            DataRecord found = null;
            for (DataRecord candidate : (List<DataRecord>) host.collectQsoRecords(((MainActivityBridge) host.useCardCorners).getClockMillis(), candidateFilter)) {
                // A missing entry counts as 0; for example with 1000 stored, a record at 1000 is
                // skipped and one at 1005 is taken.
                if (candidate.source.call.equals(call) && candidate.kind == 2
                        && candidate.timestamp > (Long) closeoutSent.getOrDefault(call, 0L)) {
                    found = candidate;
                    break;
                }
            }
            if (found == null) {
                continue;
            }
            // Only a call new to closeoutSent counts against the limit; a known call may get
            // another closeout.
            if (!closeoutSent.containsKey(call) && closeoutSent.size() >= MAX_SESSION_TARGETS) {
                stopWithReason(8, "Hunter stopped after reaching the session attempt limit.");
                return;
            }
            currentCall = call;
            boolean started = host.acceptCall(found, false);
            if (started) {
                actionPending = true;
                // Storing the record's timestamp keeps the same closeout record from being
                // answered twice.
                closeoutSent.put(call, found.timestamp);
                announce("Hunter sending a closeout reply to " + call + ".");
                ((ClockHost) host.audioManager).requestUpdate();
                return;
            }
            currentCall = "";
            attemptedCalls.add(call);
            if (attemptedCalls.size() >= MAX_SESSION_TARGETS) {
                stopWithReason(8, "Hunter stopped after reaching the session attempt limit.");
                return;
            }
        }
    }

    /**
     * Reselects only once a deferral is pending and neither the transmit coordinator nor the spot
     * session is busy.
     */
    public final void resumeIfReady() {
        if (!isContextCurrent()) {
            return;
        }
        if (pendingResume && !((MainActivityBridge) host.useCardCorners).activity.txCoordinator.pending && !((MainActivityBridge) host.useCardCorners).getSpotSession().isActive()) {
            pendingResume = false;
            selectCandidates();
        }
    }

    /**
     * Lists queued calls in drain order (replies, callers, resumes, closeouts) as a read-only
     * list.
     */
    public final List getQueuedCalls() {
        ArrayList result = new ArrayList();
        for (DataRecord record : replyQueue) {
            result.add(record.source.call);
        }
        result.addAll(callerQueue);
        for (DataRecord record : resumeQueue) {
            result.add(record.source.call);
        }
        for (DataRecord record : closeoutQueue) {
            result.add(record.source.call);
        }
        return Collections.unmodifiableList(result);
    }

    public final void selectCandidates() {
        if (!isContextCurrent()) {
            return;
        }
        boolean noCurrentCall;
        try {
            noCurrentCall = currentCall.isEmpty();
        } catch (RuntimeException | LinkageError ignored) {
            stopWithReason(6, "Hunter stopped: candidate selection unavailable.");
            return;
        }
        if (!noCurrentCall) {
            try {
                // The station being worked is parked so it can be resumed after the other QSO.
                if (host.isQsoLogged(currentCall)) {
                    String activeCall = currentCall;
                    // Checked before adding, so deferredCalls never grows past the limit.
                    if (deferredCalls.size() >= MAX_SESSION_TARGETS) {
                        stopWithReason(8, "Hunter stopped after reaching the session attempt limit.");
                        return;
                    }
                    deferredCalls.add(activeCall);
                    pendingResume = true;
                    currentCall = "";
                    // The deferral is recorded first; if the cancel fails, the stop clears it
                    // again.
                    if (!requestCancel(true, false)) {
                        stopWithReason(7, "Hunter stopped because cancellation could not be confirmed.");
                        return;
                    }
                    announce("Hunter deferred " + activeCall + " while it works another station.");
                    // Starts the new selection at once when everything is idle; otherwise
                    // pendingResume waits for a later call.
                    resumeIfReady();
                    return;
                }
            } catch (RuntimeException | LinkageError ignored) {
                stopWithReason(6, "Hunter stopped: candidate selection unavailable.");
                return;
            }
        }

        ArrayList<DataRecord> replies = new ArrayList();
        ArrayList<DataRecord> resumes = new ArrayList();
        ArrayList<DataRecord> closeouts = new ArrayList();
        try {
            // Attempted calls and the current call are skipped; kind 2 records newer than the last
            // closeout become closeouts, deferred calls become resumes, the rest become replies.
            for (DataRecord candidate : (List<DataRecord>) host.collectQsoRecords(((MainActivityBridge) host.useCardCorners).getClockMillis(), candidateFilter)) {
                String call = candidate.source.call;
                if (attemptedCalls.contains(call) || call.equals(currentCall)) {
                    continue;
                }
                if (candidate.kind == 2) {
                    if (candidate.timestamp > (Long) closeoutSent.getOrDefault(call, 0L)) {
                        closeouts.add(candidate);
                    }
                } else if (deferredCalls.contains(call)) {
                    resumes.add(candidate);
                } else {
                    replies.add(candidate);
                }
            }

            // Replies keep the host's order and take up to the whole prompt limit.
            replyQueue = new ArrayList(replies.subList(0, Math.min(MAX_PROMPTED_STATIONS, replies.size())));
            ArrayList callers = new ArrayList();
            List<CandidateRecord> activeEntries = (List<CandidateRecord>) host.listQsos(((MainActivityBridge) host.useCardCorners).getClockMillis());
            scan:
            for (CandidateRecord classified : activeEntries) {
                // Callers only fill what replies leave, e.g. 120 replies leave room for 8 callers.
                if (callers.size() + replyQueue.size() >= MAX_PROMPTED_STATIONS) {
                    break;
                }
                SpotRecord8 source = classified.entry;
                String call = source.call;
                boolean callerCandidate = classified.eligible && !attemptedCalls.contains(call)
                        && (source.theyCalledAt == 0 || deferredCalls.contains(call));
                // A call already queued as a reply is not queued again as a caller.
                if (!callerCandidate || call.equals(currentCall) || callers.contains(call)) {
                    continue;
                }
                for (DataRecord reply : replyQueue) {
                    if (reply.source.call.equals(call)) {
                        continue scan;
                    }
                }
                callers.add(call);
            }
            callerQueue = callers;
            // A deferred call queued as a caller is not also queued as a resume.
            resumes.removeIf(resume -> callerQueue.contains(resume.source.call));

            // The remaining room up to the prompt limit goes to resumes first, then closeouts.
            int plannedReplies = MAX_PROMPTED_STATIONS - replyQueue.size() - callerQueue.size();
            // For example 100 replies and 20 callers leave 8; with 5 resumes, closeouts get the
            // last 3. The callers loop keeps this count from going negative.
            resumeQueue = new ArrayList(resumes.subList(0, Math.min(plannedReplies, resumes.size())));
            int plannedResumes = plannedReplies - resumeQueue.size();
            closeoutQueue = new ArrayList(closeouts.subList(0, Math.min(plannedResumes, closeouts.size())));
            // Starts from the new queues at once.
            tryStartNext();
        } catch (RuntimeException | LinkageError ignored) {
            stopWithReason(6, "Hunter stopped: candidate selection unavailable.");
        }
    }

    /**
     * Stops with reason 1 and clears state like stopWithReason but requests no cancel, leaving the
     * current QSO to the operator.
     */
    public final void stopForOperator() {
        if (!running) {
            return;
        }
        running = false;
        sessionSerial = IdGenerator.counter.incrementAndGet();
        stopReason = 1;
        deferredCalls.clear();
        pendingResume = false;
        callerQueue = new ArrayList();
        replyQueue = new ArrayList();
        resumeQueue = new ArrayList();
        closeoutQueue = new ArrayList();
        currentCall = "";
        operatingContext = null;
        announce("Hunter stopped; operator controls the QSO.");
    }

    public final void stopHunting() {
        stopWithReason(2, "Hunter stopped.");
    }

    /**
     * Ignored once stopped, so the first stop's reason and status stand.
     */
    public final void stopWithReason(int reason, String status) {
        if (!running) {
            return;
        }
        running = false;
        sessionSerial = IdGenerator.counter.incrementAndGet();
        stopReason = reason;
        deferredCalls.clear();
        pendingResume = false;
        callerQueue = new ArrayList();
        replyQueue = new ArrayList();
        resumeQueue = new ArrayList();
        closeoutQueue = new ArrayList();
        // Read before clearing, so a cancel is requested only when a call was in progress.
        boolean hadCurrentCall = !currentCall.isEmpty();
        currentCall = "";
        operatingContext = null;
        // The operator's plain stop (Stop hunting) stops a keyed call too; the hunter's own stops
        // drop only what waits to transmit.
        if (hadCurrentCall && !requestCancel(reason == 2, false)) {
            // The status text stays the one given, but the recorded reason becomes 7.
            stopReason = 7;
        }
        announce(status);
    }

    /** Reports a status line to the host and keeps it, with its time, for the setup panel. */
    private void announce(String text) {
        // Both fields are volatile, so other threads read the latest line and its time.
        status = text;
        sinceMs = ((MainActivityBridge) host.useCardCorners).getClockMillis();
        host.notifyStatus(text);
    }
}
