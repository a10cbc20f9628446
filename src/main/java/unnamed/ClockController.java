/*
 * Keeps the app's UTC clock for FT8 work: process-wide static state (a hub, a store of time
 * observations and a holder) is built once by initClock, and each activity gets a controller that
 * attaches its preferences, a GNSS tracker and an Android network-time sync, then registers itself
 * as the active owner in DecodeClockRegistry until close hands ownership back to the default.
 * Decode Alignment results arrive through onAlignmentResult, are filtered by a generation counter
 * and the radio receive path, staged, and written into the store by applyStagedConsensus only
 * while manual time is the authority, inside a safe slot window and within fixed acceptance
 * bounds. buildStatus reads the current fix, tracker flags, network-sync status and the stored
 * decode analysis to fill a ClockState2 for the clock panel. checkWallClockChange compares Android
 * wall time with elapsed realtime and asks for a network refresh when the gap between them shifts.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import app.belleto.app.Ft8SyncDecoder;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Static fields are shared by every controller in the process; instance fields belong to the one
 * activity that built this controller.
 */
public final class ClockController implements AutoCloseable, ClockService {
    /**
     * Used by initClock as the default owner object in DecodeClockRegistry, so close can tell the
     * default registration apart from a controller's.
     */
    public static final Object lock = new Object();
    /**
     * Set after the first persistence error is logged so later errors stay quiet; cleared again
     * whenever preferences attach successfully.
     */
    public static volatile boolean persistenceWarned;
    /**
     * Created once per process by initClock; the constructor refuses to proceed without it.
     */
    public static RuntimeServiceHub processClock;
    public static Holder processState;
    public static ClockState clockStore;
    public final Activity activity;
    /** The activity as the toast and dialog code reads it. */
    public final Context context;
    /**
     * Takes log lines and status text, and its hasRxPath decides whether alignment results are
     * still wanted.
     */
    public final SessionAdapter statusSink;
    public final RuntimeServiceHub clock;
    public final Ft8SyncDecoder eventLog;
    /**
     * Bumped on radio loss and on close; a result carrying any older value is dropped by
     * isStaleGeneration.
     */
    public final AtomicLong generation;
    public final SettingsStore clockPrefs;
    /**
     * Read from the platform at construction; -1 when the boot count cannot be read.
     */
    public final int bootCount;
    /**
     * True while an analysis is in progress; together with stagedConsensus it marks Decode Sync as
     * busy in buildStatus and onRadioLost.
     */
    public volatile boolean alignmentRunning;
    /**
     * Operator-facing text for the latest alignment outcome; an empty string means nothing to
     * report.
     */
    public volatile String alignmentStatus;
    /**
     * An accepted consensus waiting for a safe slot boundary; null when nothing is staged.
     */
    public LocalCacheStore stagedConsensus;
    /**
     * Holds the last wall-minus-elapsed offset seen by checkWallClockChange.
     */
    public final TimeoutState wallClockMonitor;
    public final OperatorPanel gnssTracker;
    public final NetworkClockSync androidTime;

    /**
     * Order matters: initClock must run before processClock and processState are read, and the
     * tracker and network sync are built only after those checks pass.
     */
    public ClockController(final Activity activity, final SharedPreferences preferences, final LocationManager locationManager, final Handler handler, final SessionAdapter statusSink) {
        // Wall-clock jumps smaller than one second are ignored.
        final TimeoutState monitor = new TimeoutState();
        monitor.threshold = Math.max(1L, 1000L);
        wallClockMonitor = monitor;
        eventLog = new Ft8SyncDecoder();
        generation = new AtomicLong();
        alignmentStatus = "";
        this.activity = activity;
        this.context = activity;
        clockPrefs = new SettingsStore(preferences, 1, false);
        this.statusSink = statusSink;
        // initClock points the shared store at the application's own preferences file; the block
        // below then replaces that with this activity's clockPrefs.
        initClock(activity);
        // initClock is static synchronized and so locks the same class object, which keeps this
        // swap from interleaving with a concurrent initClock.
        synchronized (ClockController.class) {
            final ClockState store = ClockController.clockStore;
            if (store != null) {
                try {
                    synchronized (store) {
                        store.settingsStore = clockPrefs;
                    }
                    ClockController.persistenceWarned = false;
                }
                catch (final RuntimeException | LinkageError error) {
                    // A failed attach is logged once and the store keeps its in-memory
                    // observations.
                    logPersistenceError("Clock persistence could not be attached; retaining safe memory state.", error);
                }
            }
        }
        bootCount = ClockController.readBootCount(activity);
        // Assigns the instance clock from the process hub while checking that both shared pieces
        // exist.
        if ((this.clock = ClockController.processClock) == null || ClockController.processState == null) {
            Log3.error("The process application clock is unavailable.");
            throw null;
        }
        // The tracker and the network sync each get a reference back to this controller.
        this.gnssTracker = new OperatorPanel(clockPrefs, locationManager, handler, new ClockOwnerRef(this));
        androidTime = new NetworkClockSync(new ClubLogClient(26), new ClockOwnerRef(this));
        // Marks this controller as the current one in the process holder; close clears it only if
        // it still points here.
        ClockController.processState.cache = this;
        // Registering replaces any previous owner unconditionally, so the most recently built
        // controller wins until closed.
        final OwnerClockSupplier supplier = new OwnerClockSupplier(2, this);
        synchronized (DecodeClockRegistry.class) {
            DecodeClockRegistry.activeOwner = this;
            DecodeClockRegistry.activeSupplier = supplier;
        }
    }

    /**
     * The first call builds the store with all four observations invalid and wraps it in the hub;
     * later calls keep that state and only re-attach preferences and re-register the default
     * supplier.
     */
    public static synchronized void initClock(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Application context is required.");
        }
        if (ClockController.processClock == null) {
            final int boots = readBootCount(context);
            ClockController.processState = new Holder(boots);
            final ClockState store = new ClockState();
            final TimeObservation empty = ClockState.INVALID_TIME;
            store.latestTime = empty;
            store.primaryTime = empty;
            store.secondaryTime = empty;
            store.fallbackTime = empty;
            ClockController.clockStore = store;
            ClockController.processClock = new RuntimeServiceHub(28, store, ClockController.processState);
        }
        try {
            final Context applicationContext = context.getApplicationContext();
            // The application context is preferred so the preferences are not tied to one
            // activity; the given context is used when none is returned.
            final Context source = (applicationContext != null) ? applicationContext : context;
            final ClockState store = ClockController.clockStore;
            final SettingsStore preferences = new SettingsStore(source.getSharedPreferences("radio_io_harness", 0), 1, false);
            synchronized (store) {
                store.settingsStore = preferences;
            }
            ClockController.persistenceWarned = false;
        }
        catch (final RuntimeException | LinkageError error) {
            logPersistenceError("Process clock observations could not be initialized; retaining safe memory state.", error);
        }
        final Object prototype = ClockController.lock;
        final ClockSupplier supplier = new ClockSupplier(2);
        synchronized (DecodeClockRegistry.class) {
            final Object previousOwner = DecodeClockRegistry.defaultOwner;
            DecodeClockRegistry.defaultOwner = prototype;
            DecodeClockRegistry.defaultSupplier = supplier;
            final Object currentOwner = DecodeClockRegistry.activeOwner;
            // The default takes the active slot only when no owner is registered or the owner was
            // the previous default, so an open controller keeps its registration across repeated
            // calls.
            if (currentOwner == null || currentOwner == previousOwner) {
                DecodeClockRegistry.activeOwner = prototype;
                DecodeClockRegistry.activeSupplier = supplier;
            }
        }
    }

    /**
     * Every failure yields -1: null context, a missing setting and a permission denial silently,
     * any other runtime or linkage error after logging.
     */
    public static int readBootCount(final Context context) {
        if (context == null) {
            return -1;
        }
        try {
            return Settings.Global.getInt(context.getContentResolver(), "boot_count");
        }
        catch (final Settings.SettingNotFoundException ignored) {
            return -1;
        }
        catch (final SecurityException ignored2) {
            return -1;
        }
        catch (final RuntimeException | LinkageError error) {
            Log.e("BelleToClock", "Android boot-count observation is unavailable.", error);
            return -1;
        }
    }

    /**
     * Logs at most once until persistenceWarned is cleared; an exception thrown by the logger
     * itself is swallowed.
     */
    public static void logPersistenceError(final String message, final Throwable t) {
        if (ClockController.persistenceWarned) {
            return;
        }
        ClockController.persistenceWarned = true;
        try {
            Log.e("BelleToClock", message, t);
        }
        catch (final RuntimeException ignored) {}
    }

    /**
     * Falls back to System.nanoTime when the platform call throws; the two sources have different
     * origins, so readings from one cannot be compared with the other.
     */
    public static long monotonicNanos() {
        try {
            return SystemClock.elapsedRealtimeNanos();
        }
        catch (final RuntimeException runtimeException) {
            return System.nanoTime();
        }
    }

    /**
     * Does nothing while a receive path is still present.
     */
    public final void onRadioLost() {
        if (this.statusSink.hasRxPath()) {
            return;
        }
        final boolean hadLocalState = this.alignmentRunning || this.stagedConsensus != null;
        // The generation is bumped even when nothing was running, so any result still in flight is
        // dropped on arrival.
        this.generation.incrementAndGet();
        this.alignmentRunning = false;
        this.stagedConsensus = null;
        // Messages and a log reset happen only when an analysis or a staged consensus was actually
        // cancelled.
        if (hadLocalState) {
            this.alignmentStatus = "Cancelled because the radio receive path was lost";
            this.statusSink.logMessage("FT8 Decode Alignment cancelled: validated radio RX path lost");
            this.statusSink.resetLogState();
        }
    }

    @Override
    public final void close() {
        // Bumping the generation first makes any alignment callback that lands during or after
        // close stale.
        this.generation.incrementAndGet();
        this.alignmentRunning = false;
        this.stagedConsensus = null;
        final OperatorPanel tracker = this.gnssTracker;
        // GNSS shutdown: stop location updates, zero the pending request count under the state
        // lock, then remove the tracker's callback from its handler.
        tracker.stopGpsUpdates();
        final GnssState state = (GnssState) tracker.status;
        synchronized (state) {
            state.pendingRequests = 0;
        }
        ((Handler) tracker.metrics).removeCallbacks((Runnable) tracker.callback);
        // Drops any network sample still waiting to be applied.
        this.androidTime.pending = null;
        final Holder holder = ClockController.processState;
        if (holder.cache == this) {
            holder.cache = null;
        }
        synchronized (DecodeClockRegistry.class) {
            // Ownership returns to the default pair only if this controller still holds it; a
            // newer controller's registration is left alone.
            if (DecodeClockRegistry.activeOwner == this) {
                DecodeClockRegistry.activeOwner = DecodeClockRegistry.defaultOwner;
                DecodeClockRegistry.activeSupplier = DecodeClockRegistry.defaultSupplier;
            }
        }
    }

    /**
     * Called with the sequence the request was started with; stale sequences and results arriving
     * after the receive path is gone are ignored.
     */
    public final void onAlignmentResult(final long sequence, final ItemList result, final Throwable error) {
        if (this.isStaleGeneration(sequence)) {
            return;
        }
        this.alignmentRunning = false;
        if (error != null) {
            String reason = "FT8 Decode Alignment cancelled";
            // InterruptedException reads as a plain cancellation; other errors use the trimmed
            // message, or the class simple name when it is blank, e.g. an IllegalStateException
            // with no message gives "FT8 Decode Alignment failed: IllegalStateException".
            if (!(error instanceof InterruptedException)) {
                final String message = error.getMessage();
                reason = "FT8 Decode Alignment failed: " + ((message == null || message.trim().isEmpty()) ? error.getClass().getSimpleName() : message.trim());
            }
            this.alignmentStatus = reason;
            // The failure is recorded with no estimate and the reason text, so buildStatus can
            // show it later.
            this.clockPrefs.saveDecodeAnalysis(this.currentUtcMillis(), SystemClock.elapsedRealtimeNanos(), this.bootCount, null, this.alignmentStatus);
            this.statusSink.logMessage(this.alignmentStatus);
            this.statusSink.resetLogState();
            return;
        }
        // The decode is carried in result.items; a null result or null items counts as no
        // estimate.
        final AlignmentResult decode = (AlignmentResult) ((result == null) ? null : result.items);
        final DecodeEstimate estimate = decode == null ? null : decode.toEstimate();
        // The analysis is saved before the accept check, so rejected estimates are recorded as
        // well.
        this.clockPrefs.saveDecodeAnalysis(this.currentUtcMillis(), SystemClock.elapsedRealtimeNanos(), this.bootCount, estimate, "FT8 Decode Alignment produced no timing estimate");
        if (decode != null && decode.accepted) {
            this.stagedConsensus = new LocalCacheStore(5, decode);
            this.alignmentStatus = "Consensus " + ClockController.formatMillis(decode.correctionMillis) + " from " + decode.stationCount + " stations; applying at the next safe slot boundary";
            this.statusSink.logMessage("FT8 Decode Alignment consensus staged: correction=" + decode.correctionMillis + "ms stations=" + decode.stationCount + " windows=" + decode.windowCount + " dispersion=" + decode.dispersionMillis + "ms phaseHypothesis=" + result.delegate + "ms");
            this.statusSink.resetLogState();
            // Applying is tried at once; if the slot window is not open it stays staged for a
            // later call.
            this.applyStagedConsensus();
        }
        else {
            String reason2 = "FT8 Decode Alignment produced no timing estimate";
            if (decode != null) {
                // A rejected decode supplies its own reason in place of the generic text.
                reason2 = decode.rejectionReason;
            }
            this.alignmentStatus = reason2;
            this.statusSink.logStatus(reason2);
            this.statusSink.logMessage("FT8 Decode Alignment rejected: " + this.alignmentStatus);
            this.statusSink.resetLogState();
        }
    }

    /**
     * Steps: drop the consensus if a non-manual authority is active, wait (keeping it staged)
     * until the slot window allows, then take it, check bounds and write the anchor.
     */
    public final void applyStagedConsensus() {
        final LocalCacheStore staged = this.stagedConsensus;
        if (staged == null) {
            return;
        }
        final ClockSource source = (ClockSource) this.clock.currentFix().authority;
        // Only MANUAL and MANUAL_DECODE may be refined; any other authority discards the staged
        // value for good.
        if (source != ClockSource.MANUAL && source != ClockSource.MANUAL_DECODE) {
            this.stagedConsensus = null;
            this.alignmentStatus = "Discarded because a higher-priority time authority became active";
            this.statusSink.logMessage("FT8 Decode Alignment consensus discarded: authority=" + source);
            this.statusSink.resetLogState();
            return;
        }
        final FtMode app = ((SessionHost) this.statusSink.host).currentMode();
        final long currentUtcMillis = this.currentUtcMillis();
        // Returning here keeps stagedConsensus set, so a later call can try again.
        if (!AlignmentWindow.allows(currentUtcMillis, app.slotMs, ((ActivityBinding) this.statusSink.target).host.isIdle())) {
            return;
        }
        final AlignmentResult result = (AlignmentResult) staged.delegate;
        // Cleared before the bounds check, so a consensus that fails the bounds is discarded
        // rather than retried.
        this.stagedConsensus = null;
        final RuntimeServiceHub clock = this.clock;
        final int correction = result.correctionMillis;
        // The correction is added to current app time, e.g. now 1_000_000 ms with correction -320
        // gives an anchor of 999_680 ms.
        final long anchorUtcMillis = currentUtcMillis + correction;
        final int stations = result.stationCount;
        final int windows = result.windowCount;
        final int dispersion = result.dispersionMillis;
        final ClockState store = (ClockState) clock.target;
        final Holder holder = (Holder) clock.collaborator;
        final long elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos();
        final int boots = holder.bootCount;
        boolean applied = false;
        synchronized (store) {
            // Accepted only with a valid observation, at least 5 stations, at least 3 windows,
            // |correction| at most 6500 ms and dispersion 0 to 250 ms; e.g. -320 ms, 6 stations, 3
            // windows, 40 ms passes, while 4 stations fails.
            if (ClockState.isValid(boots, anchorUtcMillis, elapsedRealtimeNanos) && stations >= 5 && windows >= 3 && Math.abs((long) correction) <= 6500L && dispersion >= 0
                    && dispersion <= 250) {
                // The anchor pairs the corrected UTC with the elapsed-realtime reading and boot
                // count, so it can be extrapolated later on the monotonic clock.
                store.secondaryTime = new TimeObservation(anchorUtcMillis, elapsedRealtimeNanos, boots);
                applied = true;
                // Stays pending until the anchor has been written to persistent storage.
                store.setFlags(true, 3);
                final DecodeAnchorRecord record = new DecodeAnchorRecord(anchorUtcMillis, elapsedRealtimeNanos, boots, correction, stations, windows, dispersion);
                final SettingsStore persistence = store.settingsStore;
                boolean persisted = false;
                // With no persistence attached, or on a write failure, the anchor stays in memory
                // and the pending flag stays set.
                if (persistence != null) {
                    try {
                        record.persist(persistence);
                        persisted = true;
                    }
                    catch (final RuntimeException | LinkageError writeError) {
                        logPersistenceError("Clock persistence write failed; retaining memory state.", writeError);
                    }
                }
                if (persisted) {
                    store.setFlags(false, 3);
                }
            }
        }
        // An out-of-bounds consensus is reported with its figures and leaves the clock unchanged.
        if (!applied) {
            this.alignmentStatus = "FT8 Decode Alignment consensus was outside the acceptance bounds and was not applied";
            this.statusSink.logMessage("FT8 Decode Alignment consensus not applied: correction=" + correction + "ms stations=" + stations + " windows=" + windows + " dispersion=" + dispersion + "ms");
            this.statusSink.resetLogState();
            return;
        }
        this.statusSink.onClockAdjusted();
        // A shift of 500 ms or more drops the transmit coordinator's owner and clears its
        // schedule; smaller shifts leave both in place.
        if (Math.abs(result.correctionMillis) >= 500L) {
            ((SessionHost) this.statusSink.host).activity.txCoordinator.clearOwner();
            final TxCoordinator txCoordinator = ((SessionHost) this.statusSink.host).activity.txCoordinator;
            synchronized (txCoordinator) {
                txCoordinator.schedule.clear();
            }
        }
        // Success clears the operator status, then logs, redraws decodes and refreshes the clock
        // display.
        this.alignmentStatus = "";
        this.statusSink.logStatus("Manual UTC refined by FT8 Decode Alignment: " + ClockController.formatMillis(result.correctionMillis) + " from " + result.stationCount + " unique stations.");
        this.statusSink.logMessage("FT8 Decode Alignment applied between slots: correction=" + result.correctionMillis + "ms");
        ((SessionHost) this.statusSink.host).hub.showDecodes();
        this.statusSink.resetLogState();
        ((ActivityBinding) this.statusSink.target).host.refreshClock();
    }

    /**
     * Every app time read goes through the hub's current fix; utcMillis and currentTimeMillis
     * return the same value.
     */
    public final long currentUtcMillis() {
        return this.clock.currentFix().utcMillis;
    }

    public final long utcMillis() {
        return currentUtcMillis();
    }

    @Override
    public final long currentTimeMillis() {
        return currentUtcMillis();
    }

    /** Level 1 of buildStatus: GNSS or Android network time is the authority. */
    @Override
    public final boolean isVerified() {
        final Object authority = this.clock.currentFix().authority;
        return authority == ClockSource.GNSS || authority == ClockSource.NETWORK;
    }

    @Override
    public final boolean isWaitingForGnss() {
        // True while the tracker is searching and GNSS is not yet the authority.
        return this.isGnssAcquiring() && this.clock.currentFix().authority != ClockSource.GNSS;
    }

    @Override
    public final boolean hasNetworkTime() {
        // Freshness of the network and GNSS fixes is decided by the hub.
        return this.clock.hasFreshNetworkFix();
    }

    @Override
    public final boolean hasGnssTime() {
        return this.clock.hasFreshGpsFix();
    }

    @Override
    public final long offsetMs() {
        // Positive when app time is ahead of the Android wall clock, e.g. app 12:00:00.300 against
        // wall 12:00:00.000 gives +300.
        return currentUtcMillis() - System.currentTimeMillis();
    }

    @Override
    public final boolean isManual() {
        final Object authority = this.clock.currentFix().authority;
        return authority == ClockSource.MANUAL || authority == ClockSource.MANUAL_DECODE;
    }

    /** A GNSS or decode anchor is still usable, so the clock can hold over without a live source. */
    public final boolean isHoldoverAvailable() {
        return hasGnssOrDecodeAnchor();
    }

    /**
     * Builds a fresh ClockState2 on each call from the current fix, tracker flags, network-sync
     * state and stored decode-analysis preferences; it writes nothing back.
     */
    public final ClockState2 buildStatus() {
        // These locals hold fixed sources used in comparisons below: source is GNSS, authority is
        // GNSS_HOLDOVER, manualSource is MANUAL_DECODE.
        ClockSource source = ClockSource.GNSS;
        ClockSource authority = ClockSource.GNSS_HOLDOVER;
        ClockSource manualSource = ClockSource.MANUAL_DECODE;
        final TimeCandidate clock = this.clock.currentFix();
        // Levels are 1 for synchronized, 2 for usable and 3 for unverified, and are converted with
        // panelLevel before being stored.
        final int level;
        String authorityName;
        String authorityDetail;
        switch ((ClockSource) clock.authority) {
            case GNSS: {
                level = 1;
                authorityName = "GNSS";
                final boolean acquiring = this.isGnssAcquiring() || this.hasGnssFix();
                final boolean failed = this.isGnssRefreshFailed();
                authorityDetail = (acquiring ? "GNSS authority active; refresh is in progress" : (failed ? "GNSS authority active; latest refresh failed" : "GNSS synchronized authority"));
                break;
            }
            case GNSS_HOLDOVER: {
                level = 2;
                authorityName = "GNSS HOLDOVER";
                authorityDetail = "Same-boot extrapolation; GNSS refresh is pending";
                break;
            }
            case NETWORK: {
                level = 1;
                authorityName = "ANDROID TIME";
                authorityDetail = "Android platform network-time authority";
                break;
            }
            case MANUAL: {
                level = 2;
                authorityName = "MANUAL";
                authorityDetail = "Operator-established UTC; not independently verified";
                break;
            }
            case MANUAL_DECODE: {
                level = 2;
                authorityName = "MANUAL + FT8 ALIGNMENT";
                authorityDetail = "Operator-established UTC refined by received FT8 consensus";
                break;
            }
            default: {
                level = 3;
                authorityName = "UNVERIFIED SYSTEM";
                authorityDetail = "Android wall time has not been verified by BelleTo";
                break;
            }
        }
        // A negative age from the hub means there is no synchronized anchor.
        final String anchorAge = (clock.ageMillis < 0L) ? "No synchronized anchor" : ("Anchor age " + ClockController.formatDuration(clock.ageMillis));
        String sourceState;
        switch ((ClockSource) clock.authority) {
            case GNSS: {
                sourceState = "Highest-priority authority is active";
                break;
            }
            case GNSS_HOLDOVER: {
                sourceState = "Fresh GNSS and Android network time are unavailable";
                break;
            }
            case NETWORK: {
                sourceState = (this.isGnssAcquiring() ? "GNSS acquisition is in progress" : "GNSS is unavailable; Android Time is active");
                break;
            }
            case MANUAL_DECODE: {
                sourceState = "GNSS and Android network time are unavailable; manual UTC has received-station phase refinement";
                break;
            }
            case MANUAL: {
                sourceState = "GNSS and Android network time are unavailable";
                break;
            }
            default: {
                // When no authority applies, the network sync's failure text, if any, explains why
                // Android time is unavailable.
                sourceState = (String) this.androidTime.status;
                if (sourceState.isEmpty()) {
                    sourceState = "No GNSS, Android network, or manual authority is available";
                    break;
                }
                sourceState = "Android network time unavailable: " + sourceState;
                break;
            }
        }
        final boolean analysisReady = this.isAnalysisReady();
        final boolean hasRxPath = this.statusSink.hasRxPath();
        final boolean gnssActive = clock.authority == ClockSource.GNSS || clock.authority == ClockSource.GNSS_HOLDOVER;
        final boolean androidActive = clock.authority == ClockSource.NETWORK;
        final boolean manualActive = clock.authority == ClockSource.MANUAL || clock.authority == ClockSource.MANUAL_DECODE;
        // Busy when an analysis runs or a consensus is staged; a new run is offered only with
        // manual authority, a receive path and nothing busy.
        final int decodeSyncActive = (this.alignmentRunning || this.stagedConsensus != null) ? 1 : 0;
        final boolean manualEnabled = manualActive && hasRxPath && decodeSyncActive == 0;
        final SharedPreferences stored = this.clockPrefs.preferences;
        // Defaults of -1 (or false, 0 and empty) stand for an analysis that was never recorded.
        final long recordedUtcMillis = stored.getLong("decode_analysis_recorded_utc_millis", -1L);
        final long recordedElapsedNanos = stored.getLong("decode_analysis_recorded_elapsed_nanos", -1L);
        final int recordedBootCount = stored.getInt("decode_analysis_boot_count", -1);
        final boolean hasEstimate = stored.getBoolean("decode_analysis_has_estimate", false);
        final boolean accepted = stored.getBoolean("decode_analysis_accepted", false);
        final int correctionMillis = stored.getInt("decode_analysis_correction_millis", 0);
        final int medianOffsetMillis = stored.getInt("decode_analysis_median_offset_millis", 0);
        final int stations = stored.getInt("decode_analysis_stations", 0);
        final int windows = stored.getInt("decode_analysis_windows", 0);
        final int dispersionMillis = stored.getInt("decode_analysis_dispersion_millis", -1);
        final String reason = stored.getString("decode_analysis_reason", "");
        final DecodeAlignmentRecord decodeRecord = new DecodeAlignmentRecord(recordedUtcMillis, recordedElapsedNanos, recordedBootCount, hasEstimate, accepted, correctionMillis, medianOffsetMillis, stations, windows, dispersionMillis, reason);
        final long nowUtcMillis = clock.utcMillis;
        final long nowElapsedNanos = SystemClock.elapsedRealtimeNanos();
        final int currentBootCount = this.bootCount;
        final long resultAge;
        // A record counts as present only with a positive recorded UTC; otherwise the age is -1
        // and describeResult prints "age unavailable".
        if (recordedUtcMillis > 0L) {
            // Same boot: measure the age on the monotonic clock, otherwise fall back to UTC.
            if (recordedElapsedNanos > 0L && recordedBootCount >= 0 && recordedBootCount == currentBootCount && nowElapsedNanos >= recordedElapsedNanos) {
                // E.g. recorded at 10_000_000_000 ns and now 70_000_000_000 ns gives 60000 ms.
                resultAge = (nowElapsedNanos - recordedElapsedNanos) / 1000000L;
            }
            else {
                // Across boots the UTC difference is used, clamped at zero in case app time moved
                // backwards.
                resultAge = Math.max(0L, nowUtcMillis - recordedUtcMillis);
            }
        }
        else {
            resultAge = -1L;
        }
        final boolean analysisBusy = this.alignmentRunning || this.stagedConsensus != null;
        final String operatorStatus = this.alignmentStatus;
        final boolean hasDecodeResult = recordedUtcMillis > 0L;
        String decodeText;
        int decodeLevel;
        boolean decodeStored;
        // While busy the live status leads and any previous result is appended below it.
        if (analysisBusy) {
            final String activeText = (operatorStatus == null || operatorStatus.trim().isEmpty()) ? "Decode Sync analysis is in progress" : operatorStatus.trim();
            decodeText = (hasDecodeResult ? (activeText + "\nPrevious result: " + ClockController.describeResult(decodeRecord, resultAge)) : activeText);
            decodeLevel = 2;
            decodeStored = hasDecodeResult;
        }
        else if (!hasDecodeResult) {
            final String prerequisite = manualActive ? (hasRxPath ? "Ready to analyze three FT8 periods." : "Attach a radio with a validated receive-audio path to run analysis.") : "Manual Time must be the active source before analysis can run.";
            decodeText = "No Decode Sync analysis has been run.\n" + prerequisite;
            decodeLevel = 3;
            decodeStored = false;
        }
        else {
            // An estimate within ±7500 ms is level 1, one outside is level 3, and a record without
            // an estimate is level 2; this display bound is wider than the 6500 ms bound used when
            // applying.
            decodeLevel = (hasEstimate ? ((Math.abs((long) correctionMillis) <= 7500L) ? 1 : 3) : 2);
            decodeText = ClockController.describeResult(decodeRecord, resultAge);
            if (!manualActive) {
                decodeText += "\nStored result only; Manual Time is not the active source.";
            }
            else if (!hasRxPath) {
                decodeText += "\nA validated receive-audio path is required to run it again.";
            }
            decodeStored = true;
        }
        final String authorityBadge = (level == 1) ? "SYNCHRONIZED" : ((level == 2) ? "USABLE \u00b7 VERIFY WHEN POSSIBLE" : "UNVERIFIED");
        // GNSS as authority is level 1; holdover, a fresh or pending fix, or an active search is
        // level 2; anything else is level 3.
        final int gnssLevel = (clock.authority == source) ? 1 : ((gnssActive || this.clock.hasFreshGpsFix() || this.hasGnssFix() || this.isGnssAcquiring()) ? 2 : 3);
        String gnssStatus;
        if (clock.authority == source) {
            final boolean refreshing = this.isGnssAcquiring() || this.hasGnssFix();
            final boolean gnssRefreshFailed = this.isGnssRefreshFailed();
            gnssStatus = (refreshing ? "ACTIVE \u00b7 refreshing; current GNSS anchor remains usable" : (gnssRefreshFailed ? "ACTIVE \u00b7 latest refresh failed; current GNSS anchor remains usable" : "ACTIVE \u00b7 fresh GNSS fix"));
        }
        else if (clock.authority == authority) {
            gnssStatus = "ACTIVE \u00b7 holdover; a fresh GNSS fix is unavailable";
        }
        else if (this.hasGnssFix()) {
            gnssStatus = "PENDING \u00b7 fresh fix will apply at the next safe slot boundary";
        }
        else if (this.isGnssAcquiring()) {
            final String liveStatus = (String) this.gnssTracker.message;
            gnssStatus = (liveStatus.isEmpty() ? "ACQUIRING \u00b7 waiting for a GNSS fix" : ("ACQUIRING \u00b7 " + liveStatus));
        }
        else {
            final String unavailableStatus = (String) this.gnssTracker.message;
            gnssStatus = (unavailableStatus.isEmpty() ? (this.clock.hasFreshGpsFix() ? "AVAILABLE AS HOLDOVER \u00b7 a fresh fix has not been acquired" : "NOT ACQUIRED \u00b7 retry GNSS to establish a fix") : ("UNAVAILABLE \u00b7 " + unavailableStatus));
        }
        // A fresh network fix is level 1 unless a failure message is present; a pending sample is
        // level 2; otherwise level 3.
        final int androidLevel = this.clock.hasFreshNetworkFix() ? (((String) this.androidTime.status).isEmpty() ? 1 : 2) : ((this.androidTime.pending != null) ? 2 : 3);
        String androidStatus;
        if (clock.authority == ClockSource.NETWORK) {
            androidStatus = "ACTIVE \u00b7 Android network time";
        }
        else if (this.clock.hasFreshNetworkFix()) {
            final String failure = (String) this.androidTime.status;
            androidStatus = (failure.isEmpty() ? ((clock.authority == source) ? "STANDBY \u00b7 verified Android network-time fallback" : "AVAILABLE \u00b7 healthy; a higher-priority source is active") : ("STANDBY \u00b7 retained Android network-time fallback; refresh unavailable: " + failure));
        }
        else if (this.androidTime.pending != null) {
            androidStatus = "PENDING \u00b7 sample will apply at the next safe slot boundary";
        }
        else if (android.os.Build.VERSION.SDK_INT >= 33) {
            final String unavailable = ((String) this.androidTime.status).trim();
            androidStatus = (unavailable.isEmpty() ? "NOT ACQUIRED \u00b7 retry Android Time to request a sample" : ("UNAVAILABLE \u00b7 " + unavailable));
        }
        else {
            androidStatus = "UNAVAILABLE \u00b7 requires Android 13 or newer";
        }
        // Manual time counts as Decode Sync refined only when MANUAL_DECODE is the authority.
        final String manualStatus = manualActive ? ((clock.authority == manualSource) ? "ACTIVE \u00b7 Decode Sync refined" : "ACTIVE \u00b7 operator entered") : (analysisReady ? "AVAILABLE \u00b7 automatic sources unavailable" : "DISABLED \u00b7 GNSS or Android Time is still acquiring or available");
        final Locale locale = Locale.US;
        // New formatter instances on each call, with the time zone fixed to UTC so output does not
        // follow the device zone.
        final DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss'Z'", locale);
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        final String utcTime = timeFormat.format(new Date(clock.utcMillis));
        final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale);
        dateFormat.setLenient(false);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // This full date and time prefills the manual UTC input field.
        final String utcDate = dateFormat.format(new Date(clock.utcMillis));
        // GNSS retry is offered only when no search is running.
        final boolean gnssRetryEnabled = !this.isGnssAcquiring();
        final boolean androidTimeSupported = Build.VERSION.SDK_INT >= 33;
        if (!this.clock.hasFreshGpsFix()) {
            this.clock.hasFreshNetworkFix();
        }
        final boolean gnssAcquiring = this.isGnssAcquiring();
        this.isGnssAcquiring();
        final ClockState2 state = new ClockState2();
        state.authorityLevel = panelLevel(level);
        state.authorityStatus = authorityBadge;
        state.utcText = utcTime;
        state.sourceName = authorityName;
        state.freshness = anchorAge;
        state.confidence = authorityDetail;
        state.confidenceBasis = sourceState;
        state.waitingForGps = gnssAcquiring;
        state.gnssDetail = gnssStatus;
        state.gnssLevel = panelLevel(gnssLevel);
        state.gnssActive = gnssActive;
        state.gnssRetryEnabled = gnssRetryEnabled;
        state.androidTimeDetail = androidStatus;
        state.androidTimeLevel = panelLevel(androidLevel);
        state.androidTimeActive = androidActive;
        state.androidTimeRetryEnabled = androidTimeSupported;
        state.manualEditable = analysisReady;
        state.manualActive = manualActive;
        state.manualStatus = manualStatus;
        state.manualUtcInput = utcDate;
        // Decode Sync refines manual time only, so it is offered while manual time is in use.
        state.decodeSyncAvailable = manualActive;
        state.decodeSyncMeasured = decodeStored;
        state.decodeSyncRunnable = manualEnabled;
        state.decodeSyncLevel = panelLevel(decodeLevel);
        state.decodeSyncStatus = decodeText;
        return state;
    }

    /**
     * The levels here run 1 (good), 2 (usable), 3 (unverified); the panel colours 2 as success,
     * 1 as warning and anything else as danger.
     */
    private static int panelLevel(int level) {
        return level == 1 ? 2 : (level == 2 ? 1 : 0);
    }

    /**
     * E.g. correction -320, median DT 180, 6 stations, 3 periods, dispersion 40 and age 60000 give
     * "WITHIN ±7.5 s · app-time correction -320 ms · median decoded DT +180 ms · 6 stations / 3
     * periods · dispersion 40 ms · age 1 minutes."
     */
    public static String describeResult(final DecodeAlignmentRecord record, final long ageMillis) {
        final String age = (ageMillis < 0L) ? "age unavailable" : ("age " + ClockController.formatDuration(ageMillis));
        // A record without an estimate shows only its reason, or a default text when the reason is
        // empty.
        if (!record.present) {
            final String reason = record.reason.isEmpty() ? "No timing estimate was produced" : record.reason;
            return "Latest result \u00b7 " + reason + " \u00b7 " + age + '.';
        }
        final boolean within = Math.abs((long) record.correctionMillis) <= 7500L;
        final StringBuilder text = new StringBuilder(within ? "WITHIN \u00b17.5 s" : "OUTSIDE \u00b17.5 s");
        text.append(" \u00b7 app-time correction ").append(ClockController.formatMillis(record.correctionMillis));
        text.append(" \u00b7 median decoded DT ").append(ClockController.formatMillis(record.medianOffsetMillis));
        text.append(" \u00b7 ").append(record.stationCount).append(" stations / ").append(record.windowCount).append(" periods");
        text.append(" \u00b7 dispersion ").append(record.dispersionMillis).append(" ms");
        text.append(" \u00b7 ").append(age);
        // A rejected estimate is marked not applied and its reason is added when one is stored.
        if (!record.accepted) {
            text.append(" \u00b7 not applied");
            if (!record.reason.isEmpty()) {
                text.append(": ").append(record.reason);
            }
        }
        return text.append('.').toString();
    }

    /**
     * True only when the tracker's refreshing flag is set, no GPS lock is held, no fix is pending,
     * no fresh network fix exists and no network sample is pending.
     */
    public final boolean isAnalysisReady() {
        return this.isGnssRefreshing() && !this.isGnssEnabled() && !this.hasGnssFix() && !this.clock.hasFreshNetworkFix() && this.androidTime.pending == null;
    }

    /** A GPS lock gave the clock its time in this run (the tracker's locked). */
    public final boolean isGnssEnabled() {
        final GnssState state = (GnssState) this.gnssTracker.status;
        synchronized (state) {
            return state.locked;
        }
    }

    /**
     * Read under the tracker state's lock, like the other GNSS flags, so each read sees the
     * tracker's latest write.
     */
    public final boolean isGnssRefreshFailed() {
        final GnssState state = (GnssState) this.gnssTracker.status;
        synchronized (state) {
            return state.refreshFailed;
        }
    }

    /** A GPS search runs: the tracker's startTracking sets tracking, stopGpsUpdates clears it. */
    public final boolean isGnssAcquiring() {
        final GnssState state = (GnssState) this.gnssTracker.status;
        synchronized (state) {
            return state.tracking;
        }
    }

    /**
     * A non-null tracker detail is treated in buildStatus as a fresh fix awaiting the next safe
     * slot boundary.
     */
    public final boolean hasGnssFix() {
        return this.gnssTracker.detail != null;
    }

    public final boolean isGnssRefreshing() {
        final GnssState state = (GnssState) this.gnssTracker.status;
        synchronized (state) {
            return state.refreshing;
        }
    }

    /**
     * A non-negative elapsed time for the primary or latest observation counts as a usable anchor;
     * a negative result from the hub counts as none.
     */
    public final boolean hasGnssOrDecodeAnchor() {
        final RuntimeServiceHub clock = this.clock;
        final long elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos();
        final ClockState store = (ClockState) clock.target;
        return clock.elapsedMillisSince(store.getPrimary(), elapsedRealtimeNanos) >= 0L || clock.elapsedMillisSince(store.getLatest(), elapsedRealtimeNanos) >= 0L;
    }

    /**
     * Stale when the sequence no longer matches the generation or the receive path is gone.
     */
    public final boolean isStaleGeneration(final long requestGeneration) {
        return requestGeneration != this.generation.get() || !this.statusSink.hasRxPath();
    }

    /**
     * Wall time minus elapsed realtime stays constant while both clocks run, so a change in it
     * means the wall clock was set; e.g. last 1_000_000 and now 1_002_500 gives a 2500 ms jump
     * that is logged and triggers a network refresh.
     */
    public final void checkWallClockChange() {
        final long wallMinusElapsed = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        final TimeoutState monitor = this.wallClockMonitor;
        long jump;
        // The first call only records the offset and never reports a jump.
        if (!monitor.initialized) {
            monitor.initialized = true;
            monitor.lastOffset = wallMinusElapsed;
            jump = 0L;
        }
        else {
            jump = wallMinusElapsed - monitor.lastOffset;
            // The stored offset is updated even for an ignored sub-threshold change, so small
            // steps are never summed into a report.
            monitor.lastOffset = wallMinusElapsed;
            if (Math.abs(jump) < monitor.threshold) {
                jump = 0L;
            }
        }
        if (jump == 0L) {
            return;
        }
        final String warning = "Android wall clock changed relative to elapsed realtime: change=" + jump + "ms; activeAuthority=" + this.clock.currentFix().authority;
        this.statusSink.logMessage(warning);
        this.statusSink.resetLogState();
        // A detected jump forces a network time refresh.
        this.androidTime.refreshNetworkTime(true);
    }

    /**
     * Zero and positive values get an explicit plus sign; negatives already carry a minus, e.g. 0
     * gives "+0 ms" and -320 gives "-320 ms".
     */
    public static String formatMillis(final int millis) {
        final StringBuilder value = new StringBuilder();
        if (millis >= 0) {
            value.append('+');
        }
        value.append(millis).append(" ms");
        return value.toString();
    }

    /**
     * Truncates to whole units and never singularises, e.g. 60000 ms gives "1 minutes"; negative
     * input is clamped to zero seconds.
     */
    public static String formatDuration(final long millis) {
        final long seconds = Math.max(0L, millis / 1000L);
        if (seconds < 60L) {
            return seconds + " seconds";
        }
        final long minutes = seconds / 60L;
        if (minutes < 60L) {
            return minutes + " minutes";
        }
        final long hours = minutes / 60L;
        // E.g. 3_725_000 ms is 3725 s and 62 minutes, so 1 hour and the leftover 2 minutes are
        // passed on.
        return RadioUtil.appendLong(new StringBuilder().append(hours).append(" hours "), minutes % 60L, " minutes");
    }
}
