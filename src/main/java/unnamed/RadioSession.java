package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RadioSession {
    public long frequency;
    public ReceiveLoop ticker;
    public final SessionEntry store = new SessionEntry();
    public final RuntimeServiceHub lock = new RuntimeServiceHub(22);
    public final ArrayList schedule = new ArrayList<>();
    public volatile Runnable pendingTask = new NoOpRunnable();
    public final SessionState core;
    // Set while the activity reapplies its layout, so a nested configuration change does not
    // start a second reflow.
    public boolean reflowing;
    // The last USB and audio enumeration messages, so the inventory logs only changes.
    public final DeviceSessionState deviceState = new DeviceSessionState();
    // Set when the activity goes away for a configuration change: the runtime is then closed with
    // retain and handed over to the activity that replaces it.
    public boolean retained;

    public RadioSession(LogForwarder logger) {
        core = new SessionState(logger);
    }

    /**
     * Runs the pending task first, then nests the outer lock around the cache lock; ready is set
     * only after the profile is applied.
     */
    public final void applyOperatingState(RadioStatus2 status) {
        SessionState core = this.core;
        runPending();
        RuntimeServiceHub lock = this.lock;
        lock.markActive();
        try {
            core.cache.applyProfile(status);
            RadioSession3 cache = core.cache;
            boolean armed = status.hasNoError();
            cache.lock.markActive();
            try {
                cache.ready = armed;
            } finally {
                cache.lock.markIdle();
            }
        } finally {
            lock.markIdle();
        }
    }

    /**
     * Only a positive status frequency replaces the current one. Non-null bands replace the
     * schedule, dropping nulls and duplicates; null keeps it. The current frequency's band is
     * always added if missing.
     */
    public final synchronized void updateSchedule(RadioStatus2 status, List bands) {
        Long statusFrequency = status.frequency;
        if (statusFrequency != null && statusFrequency > 0L) {
            frequency = status.frequency;
        }
        if (bands != null) {
            schedule.clear();
            for (Band b : (List<Band>) bands) {
                if (b != null && !schedule.contains(b)) {
                    schedule.add(b);
                }
            }
        }
        Band b = Band.forFrequency(frequency);
        if (b != null && !schedule.contains(b)) {
            schedule.add(b);
        }
        rebuildSchedule();
    }

    /**
     * Queued on the transport thread at NORMAL priority.
     */
    public final Object submitNormal(CallableAction action) {
        return core.cache.transportThread.submit(SessionMode.NORMAL, action);
    }

    /**
     * A radio command runs like any other NORMAL work on the transport thread; the caller waits
     * for its result (callers cast it to what the command returns).
     */
    public final Object runCommand(CallableAction action) {
        return core.cache.transportThread.runAndWait(SessionMode.NORMAL, action);
    }

    /**
     * Without a controller the model is derived from the stored profile.
     */
    public final RigModel currentStatus() {
        RadioSession3 cache = core.cache;
        RadioControl2 controller = cache.transport;
        if (controller == null) {
            return cache.state;
        }
        return controller.getModel();
    }

    /** The radio's model, as the monitor and log lines name it ("model=..."). */
    public final RigModel getDescriptor() {
        return currentStatus();
    }

    /** The capability set of the session's radio: the open controller's, else its model's. */
    public final LikelihoodProfile getCapabilities() {
        RadioControl2 controller = core.cache.transport;
        return controller != null ? controller.getCapabilities() : LikelihoodProfile.forType(currentStatus());
    }

    public final boolean isEnabled() {
        return core.cache.ready;
    }

    public final boolean isActive() {
        RadioSession3 cache = core.cache;
        // Active requires both ready and receiving.
        return cache.ready && cache.sequence.isReceiving();
    }

    public final void releasePending(SpotSupport handle) {
        SessionState c = core;
        synchronized (c) {
            // Only the handle that is currently pending disarms; stale handles are ignored.
            if (handle == c.pending) {
                c.pending = null;
            }
        }
    }

    public final long getLastTime() {
        SequenceTracker sequence = core.cache.sequence;
        long committed;
        // committed is read under the sequence's monitor.
        synchronized (sequence) {
            committed = sequence.committed;
        }
        return committed;
    }

    public final long getPosition() {
        SessionState core = this.core;
        // The core is started before the next sequence is taken.
        runPending();
        RuntimeServiceHub lock = this.lock;
        lock.markActive();
        try {
            core.running = true;
            return core.cache.nextSequence();
        } finally {
            lock.markIdle();
        }
    }

    /**
     * Runs the task on the calling thread inside the session lock, after any pending task, as the
     * other session changes do. The task hands its own result back (RuntimeServiceHub
     * .runWithinLock reads it once this returns).
     */
    public final void runExclusive(Runnable task) {
        runPending();
        RuntimeServiceHub lock = this.lock;
        lock.markActive();
        try {
            task.run();
        } finally {
            lock.markIdle();
        }
    }

    public final boolean supports(long tag) {
        return core.cache.sequence.matchesCommitted(tag);
    }

    public final boolean isCurrent(SpotSupport token) {
        boolean r;
        SessionState c = core;
        synchronized (c) {
            // A null token is never current.
            r = token != null && (token == c.current || token == c.pending);
        }
        return r;
    }

    /**
     * Always clears ready; closeController also clears the profile before closing the controller.
     */
    public final void stop(boolean closeController) {
        SessionState c = core;
        runPending();
        RuntimeServiceHub lock = this.lock;
        lock.markActive();
        try {
            RadioSession3 cache = c.cache;
            cache.lock.markActive();
            try {
                cache.ready = false;
            } finally {
                cache.lock.markIdle();
            }
            if (closeController) {
                c.cache.applyProfile(null);
                c.cache.closeController();
            }
        } finally {
            lock.markIdle();
        }
    }

    /**
     * Closes the runtime for a departing activity. retain keeps the controller open for the
     * activity that replaces it after a configuration change; otherwise the controller is closed.
     * The controller may only be closed by the radio command queue's worker: the close runs there
     * (inline when already on it), and this waits for it.
     */
    public final void close(boolean retain) {
        core.cache.transportThread.runRecovery(() -> stop(!retain));
    }

    public final RadioStatus2 getState() {
        return core.cache.profile;
    }

    public final synchronized void setFrequency(long freq) {
        // Negative input is clamped to 0; the new band is added to the schedule, never removed
        // here.
        Band b = Band.forFrequency(frequency = Math.max(0L, freq));
        if (b != null && !schedule.contains(b)) {
            schedule.add(b);
        }
    }

    /**
     * Failures of the pending task are swallowed so the caller's own work still runs.
     */
    public final void runPending() {
        try {
            pendingTask.run();
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    /**
     * Each list is copied under the client's monitor separately, so the three copies are not taken
     * as one atomic step.
     */
    public final ListSnapshot snapshotLists() {
        BandLists lists = (BandLists) store.client;
        List settings;
        synchronized (lists) {
            ArrayList values = (ArrayList) lists.settings;
            settings = Collections.unmodifiableList(new ArrayList<>(values));
        }
        BandLists lists2 = (BandLists) store.client;
        List session;
        synchronized (lists2) {
            ArrayList values = (ArrayList) lists2.session;
            session = Collections.unmodifiableList(new ArrayList<>(values));
        }
        BandLists lists3 = (BandLists) store.client;
        List cache;
        synchronized (lists3) {
            ArrayList values = (ArrayList) lists3.cache;
            cache = Collections.unmodifiableList(new ArrayList<>(values));
        }
        return new ListSnapshot(settings, session, cache);
    }

    /**
     * Reads without locking; each group is bracketed by counter reads, and the result is marked
     * stable only if no counter moved, both queue snapshots are valid with the same version, and
     * core and flag times match.
     */
    public final CacheKey2 buildSnapshot() {
        CounterSnapshot outerStart = lock.snapshotCounters();
        SessionState c1 = core;
        CounterSnapshot coreStart = c1.lock.snapshotCounters();
        CounterSnapshot coreEnd = c1.lock.snapshotCounters();
        long coreTime = coreEnd.time;
        boolean coreStable = RuntimeServiceHub.isSameCounter(coreStart, coreEnd);
        RadioSession3 cache = this.core.cache;
        CounterSnapshot cacheStart = cache.lock.snapshotCounters();
        TimedValue2 queueStart = cache.transportThread.stateSnapshot();
        boolean ready = cache.ready;
        boolean receiving = cache.sequence.isReceiving();
        SequenceTracker sequence = cache.sequence;
        long committed;
        synchronized (sequence) {
            committed = sequence.committed;
        }
        RadioStatus2 status = cache.profile;
        RadioStatus2 profile = cache.profile;
        String lastTag = cache.lastTag;
        String activeTag = cache.activeTag;
        TimedValue2 queueEnd = cache.transportThread.stateSnapshot();
        CounterSnapshot cacheEnd = cache.lock.snapshotCounters();
        boolean cacheStable = RuntimeServiceHub.isSameCounter(cacheStart, cacheEnd)
                && queueStart.valid && queueEnd.valid
                && queueStart.version == queueEnd.version;
        ConnectionState state = queueEnd.state;
        boolean active = ready && receiving;
        long cacheTime = cacheEnd.time;
        long queueVersion = queueEnd.version;
        SearchCriteria radioState = new SearchCriteria(state, active, ready, receiving, committed,
                status, profile, lastTag, activeTag, cacheTime, queueVersion, cacheStable);
        SessionState c3 = this.core;
        CounterSnapshot flagStart = c3.lock.snapshotCounters();
        boolean dirty = c3.paused;
        CounterSnapshot flagEnd = c3.lock.snapshotCounters();
        long flagTime = flagEnd.time;
        boolean flagStable = RuntimeServiceHub.isSameCounter(flagStart, flagEnd);
        FlagTuple flags = new FlagTuple(dirty, flagTime, flagStable);
        CounterSnapshot outerEnd = lock.snapshotCounters();
        long outerTime = outerEnd.time;
        boolean stable = RuntimeServiceHub.isSameCounter(outerStart, outerEnd)
                && cacheStable
                && coreStable && flagStable
                && coreTime == flagTime;
        return new CacheKey2(radioState, flags, outerTime, stable);
    }

    public final void send(Action fn) {
        core.cache.transportThread.runRecovery(fn);
    }

    public final boolean isReceiving() {
        // Receiving also requires the transport to be in RX mode.
        return isActive() && getMode() == ConnectionState.RX;
    }

    /** The current band as the adapter's target, and a copy of the band schedule as its value. */
    public final synchronized SessionAdapter rebuildSchedule() {
        ConnectionState state = core.cache.transportThread.state;
        long freq = this.frequency;
        ArrayList bands = this.schedule;
        synchronized (core) {
        }
        SessionAdapter adapter = new SessionAdapter();
        adapter.target = Band.forFrequency(freq);
        adapter.value = Collections.unmodifiableList(new ArrayList<>(bands));
        return adapter;
    }

    public final ConnectionState getMode() {
        return core.cache.transportThread.state;
    }

    public final RadioStatus2 getAppliedStatus() {
        return core.cache.profile;
    }

    public final String describe() {
        RadioCommandQueue queue = this.core.cache.transportThread;
        return TextUtil.appendClosing(new StringBuilder().append(queue.state.name()).append(" ("), queue.stateReason, ")");
    }

    public final void changeMode(ConnectionState state, String reason) {
        core.cache.transportThread.requestState(state, reason);
    }

    /**
     * Reserves the radio for a transmission in slot. The check and the move run on the transport
     * thread, so no other command changes the state in between: a radio in verified RX
     * (isReceiving) moves to TX_RESERVED with the label and the window as its reason; in any other
     * state nothing changes and false is returned.
     */
    public final boolean reserve(String label, SlotWindow slot) {
        RadioCommandQueue queue = core.cache.transportThread;
        Object reserved = queue.runAndWait(SessionMode.NORMAL, () -> {
            if (!isReceiving()) {
                return Boolean.FALSE;
            }
            queue.setState(ConnectionState.TX_RESERVED, label + " window=" + slot.start + ".." + slot.end);
            return Boolean.TRUE;
        });
        return Boolean.TRUE.equals(reserved);
    }

    /**
     * The session's record of its device routes as the radio inventory reads it: the last USB
     * (CAT) and audio device session lines, empty while enumeration works.
     */
    public final DeviceSessionState audioRoutes() {
        return deviceState;
    }

    /** True while the radio's command queue is in any state but DISCONNECTED. */
    public final boolean isConnected() {
        return getMode() != ConnectionState.DISCONNECTED;
    }

    /** True once the connected radio has been identified as a known model. */
    public final boolean isIdentified() {
        return currentStatus() != RigModel.UNKNOWN;
    }

    public final boolean hasLock() {
        return core.cache.sequence.isReceiving();
    }

    public final String getLabel() {
        return core.cache.activeTag;
    }
}
