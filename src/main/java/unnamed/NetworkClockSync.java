/*
 * Holds one of several small state machines over six untyped fields, whose meaning is fixed by the
 * constructor used. In the clock role it samples Android's network time, then applies it between
 * slots; a correction of 500 ms or more cancels transmission and resyncs. In the sweep role it
 * keys the radio for one SWR sweep point through hub device commands and releases it on failure or
 * at point end. Journal roles cache an unsent/failed split or an award summary, rebuilt only when
 * the journal version changes, and another role builds an activation under the state store's
 * global lock.
 */
package unnamed;

import android.hardware.usb.UsbDevice;
import android.media.AudioDeviceInfo;
import android.os.Build;
import android.os.SystemClock;

import java.time.DateTimeException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;

public final class NetworkClockSync {
    /**
     * Store, hub, enum, task array or client, depending on the constructor; every method casts it
     * to the type its role expects.
     */
    public final Object owner;
    /**
     * Journal, device, clock reference or trimmed callsign, depending on the role.
     */
    public final Object context;
    /**
     * In the clock role, the supplier of "now" for rate limiting; in the journal partition role,
     * the sorted unsent list; in the sweep role, the radio session.
     */
    public Object source;
    /**
     * In the clock role, a network sample waiting to be applied, null when none; in the summary
     * role, the cached AwardLabels; in the sweep role, the ClockHost.
     */
    public Object pending;
    /**
     * Status text, the failed list, the sweep request or the callsign the cached summary was built
     * for, depending on the role.
     */
    public Object status;
    /**
     * Clock role: supplier time of the last sample, -1 before any. Journal roles: the journal
     * version the cache reflects. Sweep role: the deadline for keying.
     */
    public long lastSampleTime;

    /**
     * Null callsign, grid and digest become empty strings; callsign and grid are also trimmed.
     */
    public NetworkClockSync(DecoderOptions owner, String callsign, String grid,
                            Band activityId, String configDigest, long startedAtUtcMs) {
        this.owner = owner;
        this.context = callsign == null ? "" : callsign.trim();
        this.source = grid == null ? "" : grid.trim();
        this.status = activityId;
        this.pending = configDigest == null ? "" : configDigest;
        this.lastSampleTime = startedAtUtcMs;
    }

    /** The activation the state store last published. */
    public Activation getSnapshot() {
        // Only valid when owner is an ActivityStateStore; any other owner makes the cast throw.
        return ((ActivityStateStore) owner).getSnapshot().mode;
    }

    /**
     * Journal partition role. Long.MIN_VALUE means nothing built yet, so the first
     * partitionRecords rebuilds unless the journal version is also Long.MIN_VALUE.
     */
    public NetworkClockSync(ActivityStateStore owner,
                            ReceiveWindowHistory journal) {
        this.lastSampleTime = Long.MIN_VALUE;
        this.status = this.source = Collections.emptyList();
        this.pending = new LinkedHashMap<>();
        this.owner = owner;
        this.context = journal;
    }

    public NetworkClockSync(FtMode mode, AudioDeviceInfo device, Band band, long startedAt,
                            PortSettings depth, CaptureListener listener) {
        this.pending = listener;
        this.source = band;
        this.lastSampleTime = startedAt;
        this.owner = mode;
        this.context = device;
        // A null depth falls back to PortSettings.NORMAL.
        this.status = depth == null ? PortSettings.NORMAL : depth;
    }

    /**
     * Clock role; lastSampleTime -1 disables the one-minute rate limit until the first sample is
     * taken.
     */
    public NetworkClockSync(ClubLogClient owner, ClockOwnerRef context) {
        ClockSupplier clock = new ClockSupplier(5);
        this.lastSampleTime = -1L;
        this.status = "";
        this.owner = owner;
        this.context = context;
        this.source = clock;
    }

    /**
     * Award summary role; -1 marks no summary built yet, and status stays null until one is.
     */
    public NetworkClockSync(AwardService owner, ReceiveWindowHistory journal, TaskSupplier settingsSource) {
        this.lastSampleTime = -1L;
        this.owner = owner;
        this.context = journal;
        this.source = settingsSource;
    }

    /**
     * Sweep role. The task array is shared with the host so ClockHost.cancelPending can reach the
     * task started here.
     */
    public NetworkClockSync(ClockHost host, DeadlineTask[] tasks, UsbDevice device, RadioSession4 radio,
                            SweepRequest request, long deadline) {
        this.pending = host;
        this.owner = tasks;
        this.context = device;
        this.source = radio;
        this.status = request;
        this.lastSampleTime = deadline;
    }

    public void refreshNetworkTime(boolean forceSample) {
        try {
            // Does nothing while a sample is still pending; it waits for applyNetworkClock to
            // consume or discard it.
            if (pending == null) {
                // SystemClock.currentNetworkTimeClock exists only from API 33.
                if (Build.VERSION.SDK_INT < 33) {
                    status = "Android network time is unavailable before Android 13";
                    return;
                }
                RuntimeServiceHub coordinator = ((ClockOwnerRef) context).service.clock;
                TimeObservation networkLifetime = ((ClockState) coordinator.networkClock).getFallback();
                long networkAge = coordinator.ageMillis(networkLifetime,
                    SystemClock.elapsedRealtimeNanos());
                // A stored fallback younger than 6 h (21 600 000 ms) needs no refresh. A negative
                // age, meaning unknown, forces a sample; forceSample skips this limit and the
                // next.
                if (!forceSample && networkAge >= 0L && networkAge < 21_600_000L) {
                    return;
                }
                ClockSupplier nowSupplier = (ClockSupplier) source;
                long now = nowSupplier.getAsLong();
                // At most one sample per 60 s of supplier time: last 100 000 and now 150 000
                // returns, now 170 000 samples.
                if (!forceSample && lastSampleTime >= 0L && now - lastSampleTime < 60_000L) {
                    return;
                }
                // Recorded before the read, so a read that throws still counts toward the
                // one-minute limit.
                lastSampleTime = now;
                // Android's network clock carries its last network fix forward on the
                // elapsed-realtime clock; both are read together so the pair stays consistent.
                // It throws DateTimeException when no network fix is known.
                long sampleNanos = SystemClock.elapsedRealtimeNanos();
                long sampleMillis = SystemClock.currentNetworkTimeClock().millis();
                TimeObservation sample = new TimeObservation(sampleMillis, sampleNanos,
                    ((Holder) coordinator.systemClock).bootCount);
                // A non-positive wall or elapsed value cannot anchor the clock, so it is reported
                // through the outer catch like a missing fix.
                if (sample.epochMillis <= 0L || sample.elapsedNanos <= 0L) {
                    throw new DateTimeException("Android returned an invalid network clock sample");
                }
                status = "";
                // Published as pending first. If applyNetworkClock returns without consuming it
                // (outside an alignment window), it stays pending and the log is flushed below.
                pending = sample;
                try {
                    applyNetworkClock();
                } catch (RuntimeException | LinkageError exception) {
                    reportFailure("Android network time application failed", exception);
                }
                if (pending != null) {
                    flushLog();
                }
            }
        } catch (RuntimeException | LinkageError exception) {
            // Also catches the DateTimeException from the clock read, recording its message as
            // status.
            reportFailure("Android network time unavailable", exception);
        }
    }

    /**
     * Applies the pending network sample to the service clock, but only inside an alignment window
     * between slots. A GNSS source keeps authority and the sample only refreshes the fallback;
     * otherwise a correction of 500 ms or more also cancels transmission and resyncs the host.
     */
    public void applyNetworkClock() {
        TimeObservation sample = (TimeObservation) pending;
        if (sample == null) {
            return;
        }
        // Sample age in ms, clamped at 0: a sample anchored 2 500 000 000 ns ago gives 2500 ms.
        long latency = Math.max(0L, (ClockController.monotonicNanos()
            - sample.elapsedNanos) / 1_000_000L);
        // Over 30 s old, the correction is discarded rather than applied late.
        if (latency > 30_000L) {
            pending = null;
            logMessage("Android network clock correction discarded because it became stale: age="
                + latency + "ms");
            return;
        }
        FtMode mode = ((ActivityBinding) ((ClockOwnerRef) context).service.statusSink.target).mode();
        if (!AlignmentWindow.allows(((ClockOwnerRef) context).service.utcMillis(), mode.slotMillis,
            ((ActivityBinding) ((ClockOwnerRef) context).service.statusSink.target)
                .host.isIdle())) {
            // The sample stays pending, so a later call can apply it once the window allows.
            return;
        }
        // Projects the sampled wall time forward by its age. Example: epoch 1 000 000, latency
        // 200, service UTC 1 000 150 gives correction +50 ms.
        long sampledAt = sample.epochMillis + latency;
        long correction = sampledAt - ((ClockOwnerRef) context).service.utcMillis();
        // Read before the fallback update, so the decision reflects the source in force when the
        // sample arrived.
        boolean gnssAuthoritative = ((ClockSource) ((ClockOwnerRef) context).service.clock
            .reading().source) == ClockSource.GNSS;
        boolean largeCorrection = Math.abs(correction) >= 500L;
        // Cleared before the clock is touched, so a throw below cannot make the same sample apply
        // twice.
        pending = null;
        ClockOwnerRef ref = (ClockOwnerRef) context;
        long wallMillis = sample.epochMillis;
        long elapsedNanos = sample.elapsedNanos;
        RuntimeServiceHub clock = ref.service.clock;
        boolean changed;
        // Readings before and after the update use one fixed instant, so a difference in source or
        // offset comes only from the update itself.
        synchronized (clock) {
            long nowNanos = SystemClock.elapsedRealtimeNanos();
            long nowMillis = System.currentTimeMillis();
            ClockReading before = clock.readingAt(nowNanos, nowMillis);
            ((ClockState) clock.networkClock).update(((Holder) clock.systemClock).bootCount,
                wallMillis, elapsedNanos);
            ClockReading after = clock.readingAt(nowNanos, nowMillis);
            changed = !((ClockSource) before.source == (ClockSource) after.source
                && before.offset == after.offset);
        }
        // Listeners are notified only when the effective reading actually moved.
        if (changed) {
            ref.service.statusSink.onClockChanged();
        }
        // With GNSS authoritative, only logging happens: no transmit cancel, clock refresh or
        // resync.
        if (gnssAuthoritative) {
            ((ClockOwnerRef) context).service.statusSink.logStatus("Android network time verified as a GNSS fallback.");
            logMessage("Android network clock fallback refreshed while GNSS remained authoritative: difference="
                + correction + "ms sourceAge=" + latency + "ms");
            flushLog();
            return;
        }
        // A jump of half a second or more would misplace the current transmission in its slot, so
        // it is cancelled.
        if (largeCorrection) {
            ((ActivityBinding) ((ClockOwnerRef) context).service.statusSink.target)
                .host.txState.cancel("UTC corrected by " + correction + " ms from Android network time");
            TransmitState txState = ((ActivityBinding) ((ClockOwnerRef) context).service.statusSink.target)
                .host.txState;
            // cancel already dropped the current and pending pairs; the queued one goes too.
            synchronized (txState) {
                txState.queued = null;
            }
        }
        ((ClockOwnerRef) context).service.statusSink.logStatus("UTC synchronized from Android network time.");
        logMessage("Android network clock correction applied between slots: correction="
            + correction + "ms sourceAge=" + latency + "ms");
        ((ActivityBinding) ((ClockOwnerRef) context).service.statusSink.target)
            .host.refreshClock();
        flushLog();
        // The resync follows the clock refresh and log flush, so it runs against the corrected
        // clock.
        if (largeCorrection) {
            ((ActivityBinding) ((ClockOwnerRef) context).service.statusSink.target)
                .host.resync();
        }
    }

    /**
     * Keys the radio for one SWR sweep point, then reports TX_ACTIVE and marks transmit active.
     * Region 2 runs the keying through a deadline task in the shared array; other regions call the
     * hub directly. Any failure releases the radio and is rethrown, with cleanup failures attached
     * as suppressed.
     */
    public void startSweepPoint() throws Exception {
        String detail;
        if (((SweepRequest) status).settings.region == 2) {
            long deadline = lastSampleTime;
            Object lock = ((ClockHost) pending).lock;
            long now = Clocks.elapsedMillis();
            // Allow the keying call at most 3 s, guarding against overflow near Long.MAX_VALUE.
            long limit = Math.min(deadline, now > 9223372036854772807L ? Long.MAX_VALUE : now + 3000L);
            SweepAbort abort = new SweepAbort(this);
            UsbDevice device = (UsbDevice) context;
            RadioSession4 radio = (RadioSession4) source;
            UsbCall call = new UsbCall(this, device, radio, 8);
            DeadlineTask task = new DeadlineTask(abort, limit, call);
            ((DeadlineTask[]) owner)[0] = task;
            try {
                detail = task.await();
            } catch (Exception failure) {
                DeadlineTask[] tasks = (DeadlineTask[]) owner;
                Exception cancelFailure = ClockHost.cancelPending(tasks);
                try {
                    RuntimeServiceHub hub = (RuntimeServiceHub) ((ClockHost) pending).hub;
                    UsbDevice releaseDevice = (UsbDevice) context;
                    RadioSession4 releaseRadio = (RadioSession4) source;
                    hub.requestDevice(releaseDevice, new DeviceCommand(releaseRadio, 9));
                } catch (Exception releaseFailure) {
                    failure.addSuppressed(releaseFailure);
                }
                if (cancelFailure != null) {
                    failure.addSuppressed(cancelFailure);
                }
                throw failure;
            }
        } else {
            RuntimeServiceHub hub = (RuntimeServiceHub) ((ClockHost) pending).hub;
            UsbDevice device = (UsbDevice) context;
            RadioSession4 radio = (RadioSession4) source;
            detail = (String) hub.requestDevice(device, new DeviceCommand(radio, 10));
        }
        // The radio is already keyed here; if reporting fails, close (opcode 11) releases it
        // before the failure is rethrown.
        try {
            ((TxStatusSink) ((ClockHost) pending).txListener).report(TxPhase.TX_ACTIVE, "SWR sweep point active");
            ((TransmitState) ((ClockHost) pending).txState).active = true;
            ((ClockHost) pending).log("SWR_SWEEP|event=POINT_TX|detail=" + detail);
        } catch (Exception failure) {
            try {
                RuntimeServiceHub hub = (RuntimeServiceHub) ((ClockHost) pending).hub;
                UsbDevice device = (UsbDevice) context;
                RadioSession4 radio = (RadioSession4) source;
                hub.requestDevice(device, new DeviceCommand(radio, 11));
            } catch (Exception releaseFailure) {
                failure.addSuppressed(releaseFailure);
            }
            throw failure;
        }
    }

    /**
     * Ends a sweep point: cancels the pending task, closes the radio session (opcode 7), and
     * always clears the active flag. Cancel and release failures are merged and rethrown
     * unchecked. TX_RESERVED is reported only when both succeeded.
     */
    public void endSweepPoint() {
        try {
            DeadlineTask[] tasks = (DeadlineTask[]) owner;
            Exception failure = ClockHost.cancelPending(tasks);
            try {
                RuntimeServiceHub hub = (RuntimeServiceHub) ((ClockHost) pending).hub;
                UsbDevice device = (UsbDevice) context;
                RadioSession4 radio = (RadioSession4) source;
                hub.requestDevice(device, new DeviceCommand(radio, 7));
            } catch (Exception releaseFailure) {
                failure = ClockHost.merge(failure, releaseFailure);
            } finally {
                ((TransmitState) ((ClockHost) pending).txState).active = false;
            }
            if (failure != null) {
                throw failure;
            }
            ((TxStatusSink) ((ClockHost) pending).txListener).report(TxPhase.TX_RESERVED, "SWR sweep between points");
        } catch (Throwable thrown) {
            // Lets a checked failure escape a method that declares none.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Status takes the failure message, or the simple class name when it is null or blank, so a
     * bare NullPointerException yields "NullPointerException".
     */
    public void reportFailure(String context, Throwable failure) {
        String detail = failure.getMessage();
        status = detail == null || detail.trim().isEmpty() ? failure.getClass().getSimpleName() : detail;
        logMessage(context + ": " + status);
        flushLog();
    }

    /**
     * Rebuilds the sorted unsent and failed lists only when the journal version differs from the
     * one last built from.
     */
    public void partitionRecords() {
        ReceiveWindowHistory journal = (ReceiveWindowHistory) context;
        long journalVersion;
        synchronized (journal) {
            journalVersion = journal.version;
        }
        if (journalVersion == lastSampleTime) return;
        List<QsoRecord2> unsent = new ArrayList<>();
        List<QsoRecord2> failed = new ArrayList<>();
        for (QsoRecord2 e : ((ReceiveWindowHistory) context).snapshotEntries()) {
            if (e.isFailed()) {
                failed.add(e);
            } else {
                unsent.add(e);
            }
        }
        // Both lists use the same ordering, and both are exposed unmodifiable.
        unsent.sort(new EntryComparator(2));
        source = Collections.unmodifiableList(unsent);
        failed.sort(new EntryComparator(2));
        status = Collections.unmodifiableList(failed);
        ((LinkedHashMap<?, ?>) pending).clear();
        lastSampleTime = journalVersion;
    }

    /**
     * Returns the award summary for the current station callsign, reusing the cached one while
     * both the callsign and the journal version are unchanged. A changed callsign uses version -1,
     * which forces a rebuild.
     */
    public AwardLabels buildSummary() {
        String callPrefix = ((SettingsStore) ((TaskSupplier) source).payload).stationCallsign();
        boolean sameCall = Objects.equals(callPrefix, (String) status);
        ReceiveWindowHistory journal = (ReceiveWindowHistory) context;
        long version = !sameCall ? -1L : lastSampleTime;
        TimestampedList snapshot;
        // Version check and snapshot share one journal lock, so the entries match the version
        // stored later.
        synchronized (journal) {
            long current = journal.version;
            if (current == version) {
                snapshot = null;
            } else {
                snapshot = new TimestampedList(current, journal.snapshotEntries());
            }
        }
        if (snapshot != null) {
            List<QsoRecord2> snapshotEntries = snapshot.entries;
            HashMap<String, SessionState2> analysis = new HashMap<>();
            HashSet<String> completeReferences = new HashSet<>();
            HashSet<String> unparsedZones = new HashSet<>();
            String currentZone = AwardLabels.normalizeCall(callPrefix);
            List<QsoRecord2> entryList = snapshotEntries == null
                    ? Collections.emptyList()
                    : snapshotEntries;
            for (QsoRecord2 record : entryList) {
                // Null records and blank calls are skipped. Records with no station call go to
                // unparsedZones, and records logged under another station call are ignored.
                if (record == null) continue;
                String call = AwardLabels.normalizeCall(record.call);
                if (call.isEmpty()) continue;
                String prefix = AwardLabels.normalizeCall(record.stationCall);
                if (prefix.isEmpty()) {
                    unparsedZones.add(call);
                    continue;
                }
                if (!prefix.equals(currentZone)) continue;
                SessionState2 summary = analysis.computeIfAbsent(call,
                        ignored -> new SessionState2());
                // Latest activity takes the later of end and start, so a record with only a start
                // time still counts.
                summary.latest = Math.max(summary.latest, Math.max(record.endTime, record.startTime));
                String reference = AwardLabels.normalizeReference(record.reference);
                if (reference.isEmpty()) {
                    summary.missingReference = true;
                } else {
                    summary.references.add(reference);
                    completeReferences.add(reference);
                }
                summary.extras.addAll(OperatorUtils.splitList(record.extras));
                String dxcc = AwardLabels.normalizeCall(record.dxcc);
                if (!dxcc.isEmpty()) summary.dxccs.add(dxcc);
            }
            // The last flag is true when the own callsign normalizes to empty.
            pending = new AwardLabels(analysis, completeReferences, unparsedZones, currentZone.isEmpty());
            lastSampleTime = snapshot.version;
            status = callPrefix;
        }
        return (AwardLabels) pending;
    }

    /**
     * Errors from the status sink are swallowed so logging never breaks the clock path.
     */
    public void flushLog() {
        try {
            ((ClockOwnerRef) context).service.statusSink.flush();
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    public void logMessage(String message) {
        try {
            ((ClockOwnerRef) context).service.statusSink.log(message);
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    /**
     * Runs under the global ActivityStateStore.LOCK. Returns the newly built activation if it was
     * saved, otherwise the activation that was current before. The published snapshot is
     * refreshed in finally, even when building throws.
     */
    public Activation resolveLocked(ProgramId slotKind, List profile,
                                        long deviceSeedMs, boolean mobileRun, StatusFlags message) {
        ActivityStateStore store = (ActivityStateStore) this.owner;
        ReentrantLock lock = ActivityStateStore.LOCK;
        lock.lock();
        Activation staleGeneration;
        try {
            // Reloaded under the lock, so the previous activation and revision read next are
            // current.
            store.reloadRevision();
            staleGeneration = (Activation) store.stateHolder.delegate;
            long stateGeneration = store.revision;
            Activation created = Activation.fromProgram(slotKind, profile, deviceSeedMs, "", mobileRun, message,
                message != null);
            store.stateHolder.restoreActivation(created);
            long committedGeneration = store.revision;
            // Revision advances by one, wrapping from Long.MAX_VALUE to 1 instead of going
            // negative.
            store.revision = committedGeneration != Long.MAX_VALUE ? 1L + committedGeneration
                : 1L;
            if (store.saveState(created)) {
                staleGeneration = created;
            } else {
                // Puts back both the previous activation and the revision read before building.
                store.restore(staleGeneration, stateGeneration);
            }
        } finally {
            store.snapshot = new TimedKey2((Activation) store.stateHolder.delegate, store.revision);
            lock.unlock();
        }
        return staleGeneration;
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
