/*
 * Holds several small behaviours that share three untyped slots: starting the application and
 * reporting to a RadioSession2, checking a legacy QRZ logbook binding, keeping a five-second
 * window of power and SWR samples, and chaining deferred frame tasks on a Handler. recordSample
 * and resetWindow reuse timer and context for the latest readings.
 */
package unnamed;

import android.os.Handler;

import app.belleto.app.MainActivity;

import java.util.ArrayDeque;

/**
 * The three Object fields hold different types per use. For example, state is a SettingsStore, a
 * RadioSession2, an ArrayDeque of SignalSample or an EventRecorder. Only call methods that match how
 * the instance was filled, or the casts fail.
 */
public final class RadioStartupHelper {
    public Object context;
    public Object state;
    public Object timer;
    // Why the next radio session stays blocked after a cleanup that could not be confirmed.
    public String statusMessage;
    /** As the WWFF catalog DAO: the catalog database and its two statement caches. */
    public Object database;
    public LruCache2 referenceCache;
    public LruCache2 stateCache;
    /** As the POTA auto-spotter's logger: the settings, the spot-state store and the activity. */
    public SettingsStore settings;
    public PotaSpotStateStore stateHost;
    public MainActivity activity;

    // The activity's log, through the runtime's log dispatcher (the shared binding).
    public final void logMessage(String message) {
        ((ActivityBinding) ((MainActivity) this.context).services.dispatcher).log(message);
    }

    /**
     * Clears the binding on the logbook holder, then records the failure flag with a synchronous
     * commit under the settings lock; a preference write that throws is ignored.
     */
    public final void markLegacyBindingFailure() {
        ((LocalBookHolder) this.timer).resetBinding();
        SettingsStore store = (SettingsStore) this.state;
        synchronized (store) {
            try {
                store.preferences.edit().putBoolean("qrz_logbook_legacy_binding_failure_v1", true).commit();
            } catch (RuntimeException | LinkageError e) {
                return;
            }
        }
    }

    public final void startApplication(StartupAttempt startup) {
        RadioSession2 radioSession2 = new RadioSession2(this);
        this.state = radioSession2;
        SyncSession manager = (SyncSession) startup.selection;
        manager.listener = radioSession2;
        AppSupport startupCoordinator = manager.owner;
        MainActivity activity = (MainActivity) startupCoordinator.primary;
        // A session that has already started is reported complete at once, and nothing is
        // initialised again.
        if (manager.started) {
            radioSession2.complete(true);
            return;
        }
        try {
            startupCoordinator.initializeApp();
            // connected is set only after initializeApp returns. A pending ready flag is consumed
            // once and triggers handleIntent, and a stopped flag brings onForeground.
            manager.connected = true;
            if (manager.ready) {
                manager.ready = false;
                startupCoordinator.handleIntent();
            }
            if (manager.stopped) {
                startupCoordinator.onForeground();
            }
        } catch (RuntimeException | LinkageError th) {
            manager.connected = false;
            manager.failed = true;
            manager.ready = false;
            try {
                radioSession2.complete(false);
            } catch (RuntimeException | LinkageError inner) {
                th.addSuppressed(inner);
            }
            try {
                ShutdownRegistry shutdownRegistry = activity.shutdownRegistry;
                if (shutdownRegistry != null) {
                    shutdownRegistry.close();
                }
            } catch (RuntimeException | LinkageError inner2) {
                th.addSuppressed(inner2);
            }
            try {
                String str = "Activity construction failed: " + th;
                activity.runtime.logMessage(str);
            } catch (RuntimeException | LinkageError ignored) {
            }
            try {
                String str2 = "Application startup failed. Radio access remains disabled.";
                String message = str2;
                startupCoordinator.showTextScreen(message);
            } catch (RuntimeException | LinkageError ignored) {
            }
        }
    }

    /**
     * Sets the latest power to 0.0 and ratio to 1.0, the lowest values recordSample accepts, then
     * drops samples older than five seconds before extractTime.
     */
    public final void resetWindow(long extractTime) {
        this.timer = Double.valueOf(0.0d);
        this.context = Double.valueOf(1.0d);
        pruneSamples(extractTime);
    }

    /**
     * Returns 1 when nothing needs checking (no callsign, a key already stored, or no hot active
     * logbook). Returns 2 when the QRZ book's owner and id match the active logbook and the
     * credentials are saved again. Returns 3 when the lookup failed with ImportException kind 1 or
     * any other exception. Returns 4 when the binding is marked failed.
     */
    public final int validateLogbookBinding() {
        SettingsStore store = (SettingsStore) this.state;
        QrzCredentials credentials = store.loadQrzLogbookKey();
        String callsign = credentials.callsign;
        if (!callsign.isEmpty() && credentials.apiKey.isEmpty()) {
            LocalBook logbook = ((LocalBookHolder) this.timer).getActiveLogbook();
            if (logbook != null && logbook.isHot) {
                DecoderCore status;
                try {
                    status = ((RuntimeServiceHub) this.context).fetchBookStatus(callsign);
                } catch (ImportException e) {
                    if (e.kind != 1) {
                        markLegacyBindingFailure();
                        return 4;
                    }
                    return 3;
                } catch (Exception e) {
                    return 3;
                }
                String owner = (String) status.owner;
                // Both the owner and the book id must match; the right owner with a different id
                // still marks the binding failed and returns 4.
                if (logbook.callsign.equals(owner) && logbook.id.equals((String) status.bookId)) {
                    synchronized (store) {
                        store.saveQrzLogbookCredentials(callsign, owner, null, false, false, 0L);
                    }
                    return 2;
                }
                markLegacyBindingFailure();
                return 4;
            }
        }
        return 1;
    }

    public final void recordSample(long sampleTime, MeterReadings readings) {
        Double strength;
        Double ratio = null;
        if (readings == null) {
            return;
        }
        // Power is kept only if it is finite and at least 0, and SWR only if it is finite and at
        // least 1. Power NaN with SWR 0.9 stores null in both slots and queues nothing.
        Double rawStrength = readings.power;
        if (rawStrength == null || !Double.isFinite(rawStrength.doubleValue()) || !(rawStrength.doubleValue() >= 0.0d)) {
            strength = null;
        } else {
            strength = rawStrength;
        }
        Double rawRatio = readings.swr;
        if (rawRatio != null && Double.isFinite(rawRatio.doubleValue()) && rawRatio.doubleValue() >= 1.0d) {
            ratio = rawRatio;
        }
        // The latest readings are overwritten even when both are rejected, while a sample is
        // queued only if at least one survives.
        this.timer = strength;
        this.context = ratio;
        if (!(strength == null && ratio == null)) {
            ((ArrayDeque) this.state).addLast(new SignalSample(sampleTime, strength, ratio));
        }
        pruneSamples(sampleTime);
    }

    /**
     * Runs the task stored by the previous call directly, then stores a new one and posts it at
     * the front of the Handler queue, so context holds only the newest task.
     */
    public final void postFrameCallback(LifecycleEvent frameTimeNanos) {
        DeferredTask2 deferredTask2 = (DeferredTask2) this.context;
        if (deferredTask2 != null) {
            deferredTask2.run();
        }
        DeferredTask2 deferredTask22 = new DeferredTask2((EventRecorder) this.state, frameTimeNanos);
        this.context = deferredTask22;
        ((Handler) this.timer).postAtFrontOfQueue(deferredTask22);
    }

    public final void pruneSamples(long sampleTime) {
        ArrayDeque samples = (ArrayDeque) this.state;
        // Drops samples older than 5000 ms before sampleTime: with sampleTime 12000, a sample at
        // 6999 goes and one at 7000 stays. The loop stops at the first sample inside the window,
        // so it relies on samples being appended in time order.
        long earliest = sampleTime - 5000;
        while (!samples.isEmpty()) {
            SignalSample sample = (SignalSample) samples.peekFirst();
            if (sample.timeMillis < earliest) {
                samples.removeFirst();
            } else {
                return;
            }
        }
    }

    public RadioStartupHelper() {
    }

    /** The POTA auto-spotter's logger (PotaAutoSpotter.persistState reads these three). */
    public RadioStartupHelper(SettingsStore settings, PotaSpotStateStore stateHost, MainActivity activity) {
        this.settings = settings;
        this.stateHost = stateHost;
        this.activity = activity;
        this.state = settings;
        this.timer = stateHost;
        this.context = activity;
    }

    public RadioStartupHelper(Object state, Object timer, Object context) {
        this.state = state;
        this.timer = timer;
        this.context = context;
    }
}
