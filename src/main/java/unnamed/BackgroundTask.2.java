package unnamed;

import android.app.Activity;
import android.hardware.usb.UsbDevice;

import app.belleto.app.R;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

/**
 * One class backs several callbacks. Each interface method casts the four Object fields to its own
 * types, so a caller must pass the types that method expects. kind matters only in run().
 */
public final class BackgroundTask implements StatusTextSupplier, AudioFrameSink, TxKeyingCheck, MapItemClickListener,
        OverlaySaveListener, ResultTask, DeviceTask {
    public final Object context;
    public final Object device;
    public final Object callbacks;
    public final Object extra;
    public final int kind;

    public BackgroundTask(WeatherOverlayController context, String label, OverlaySource device,
            AtomicReference callbacks, AtomicReference extra) {
        // Fixed kind 4, so run() takes its default branch.
        this.kind = 4;
        this.context = context;
        this.device = device;
        this.callbacks = callbacks;
        this.extra = extra;
    }

    public BackgroundTask(Object context, Object device, Object callbacks, Object extra, int kind) {
        this.kind = kind;
        this.context = context;
        this.device = device;
        this.callbacks = callbacks;
        this.extra = extra;
    }

    @Override
    public String getStatusText() {
        CatSession session = (CatSession) context;
        UsbDevice usbDevice = (UsbDevice) device;
        CatRequest request = (CatRequest) callbacks;
        EventLog log = (EventLog) extra;
        try {
            // If the USB device is gone, PTT held for QSO TX is released before returning, so the
            // radio is not left keyed.
            if (!((UsbPortManager) ((ClockHost) session.radio.host).port).isAttached(usbDevice)) {
                log.record("cat-rx-skipped", "CAT RX skipped after QSO TX: USB device detached");
                session.pttController.release("QSO TX");
                return "CAT RX skipped: USB device detached";
            }
            AtomicReference result = new AtomicReference<>("");
            // Blocks until the receive task finishes. The result starts as "", so it stays empty
            // if the task stores nothing.
            session.catQueue.runSync(new CatReceiveTask(session, result, usbDevice, request, log));
            return (String) result.get();
        } catch (Exception e) {
            // Every exception becomes a status string; none propagates.
            return "CAT RX failed: " + e.getMessage();
        }
    }

    @Override
    public void onSave(boolean enabled, SaveCompletion completion) {
        WeatherOverlayController controller = (WeatherOverlayController) context;
        AtomicBoolean saving = (AtomicBoolean) device;
        boolean[] flags = (boolean[]) callbacks;
        OverlayState state = (OverlayState) extra;
        ServiceRefs services = controller.services;
        OverlaySaveCallback callback = new OverlaySaveCallback(controller, saving, flags, enabled, state, completion);
        ((TaskRunner) services.taskRunner).submit("weather-overlay-save",
                new OverlaySaveWork(services, false, enabled),
                new OverlaySaveCompletion(services, false, enabled, callback), null);
    }

    @Override
    public void checkBeforeKeying() {
        try {
            ServiceRefs services = (ServiceRefs) context;
            BooleanSupplier canceled = (BooleanSupplier) device;
            TxLease lease = (TxLease) callbacks;
            TxTimingPermit permit = (TxTimingPermit) extra;
            // Keying is allowed only by returning normally. Checks run in order: not cancelled,
            // lease active, lease matches the permit's session and expiry, clock inside the permit
            // window, lease still active under the registry lock.
            if (!canceled.getAsBoolean() && ((TxController) services.controller).leaseRegistry.isActive(lease)) {
                if (permit != null && lease != null && lease.sessionId == permit.sessionId
                        && lease.expiresAt == permit.expiresAt) {
                    long now = ((LongSupplier) services.clock).getAsLong();
                    // A time equal to keyDeadline still passes, but one equal to validUntil does
                    // not.
                    if (now <= permit.keyDeadline && now < permit.validUntil) {
                        LeaseRegistry registry = ((TxController) services.controller).leaseRegistry;
                        boolean stillActive;
                        // The active check is repeated under the registry's lock.
                        synchronized (registry) {
                            stillActive = registry.isActive(lease) && now < lease.expiresAt;
                        }
                        if (stillActive) {
                            return;
                        }
                    }
                    throw new TxTimingException("Radio TX blocked: PTT timing permit expired before keying.");
                }
                Failures.illegalState("Radio TX blocked: lease does not match its timing permit.");
                return;
            }
            Failures.cancelled("TX authorization canceled before keying");
        } catch (Throwable thrown) {
            // Passes checked throwables out unchanged instead of wrapping them.
            throw rethrow(thrown);
        }
    }

    @Override
    public void onItemSelected(String key) {
        LogbookMapView mapView = (LogbookMapView) context;
        MapLayer[] selectedLayer = (MapLayer[]) device;
        GridLookup grids = (GridLookup) callbacks;
        EnumMap layers = (EnumMap) extra;
        // Element 0 holds the current layer. Grid keys resolve through the grid lookup and other
        // layers through the per-layer index. A missing entry shows nothing.
        MapLayer layer = selectedLayer[0];
        if (layer == MapLayer.GRIDS) {
            GridSummary grid = (GridSummary) ((Map) grids.entries).get(key);
            if (grid != null) {
                String title = ((Activity) mapView.activity).getString(R.string.logbook_map_grid_title, grid.grid);
                mapView.showInfo(grid.qsoCount, grid.stats, title, grid.summary);
                return;
            }
        } else {
            LayerIndex index = (LayerIndex) layers.get(layer);
            if (index != null) {
                LayerSummary summary = (LayerSummary) index.summaries.get(key);
                LayerLabel label = (LayerLabel) index.labels.get(key);
                if (summary != null && label != null) {
                    mapView.showInfo(summary.qsoCount, summary.stats, label.title, summary.summary);
                }
            }
        }
    }

    @Override
    public void write(short[] samples, int offset, int length) {
        CatSession session = (CatSession) context;
        TxAudioState audioState = (TxAudioState) device;
        AtomicReference meterRef = (AtomicReference) callbacks;
        AudioWriteTracker tracker = (AudioWriteTracker) extra;
        boolean hasSignal = AudioLevels.hasSignal(samples, offset, length);
        if (hasSignal) {
            audioState.audioStarted.set(true);
        }
        TxMeterCheck meter = (TxMeterCheck) meterRef.get();
        // compareAndSet makes the start timestamp, phase change and log line happen once per
        // meter.
        if (meter != null && hasSignal && meter.waveformStarted.compareAndSet(false, true)) {
            meter.waveformStartedAt = TimeSource.now();
            meter.phase = 2;
            meter.log("TX meter validity: waveform audio started; waiting for RF\n");
        }
        // The loop retries only while the state is still NEW. Once any writer moves it off NEW,
        // this path stops, so it calls markWritten at most once. Zero-length writes skip the loop.
        if (length > 0) {
            AtomicReference state = (AtomicReference) tracker.state;
            WriteState fresh = WriteState.NEW;
            WriteState written = WriteState.WRITTEN;
            do {
                if (state.compareAndSet(fresh, written)) {
                    tracker.markWritten();
                    break;
                }
            } while (state.get() == fresh);
        }
        ((RuntimeServiceHub) ((UsbPortManager) ((ClockHost) session.radio.host).port).radio.services.audioHub)
                .writeSamples(samples, offset, length);
    }

    @Override
    public String runForResult() {
        LogbookService logbook = (LogbookService) context;
        QsoEntry qso = (QsoEntry) device;
        DeletionToken token = (DeletionToken) callbacks;
        DeletionListener listener = (DeletionListener) extra;
        try {
            // The backup is written before the QSO is marked deleted, so a backup failure throws
            // with the entry intact.
            long backupStart = TimeSource.now();
            BackupWriter backups = (BackupWriter) logbook.backups;
            AppHandle appHandle = (AppHandle) logbook.appHandle;
            long now = appHandle.app.now();
            BackupFile backup = backups.backupQso(qso,
                    ((BackupNaming) appHandle.app.components.storage.naming).backupNameFor(now));
            long backupMillis = logbook.elapsedSince(backupStart);
            String absolutePath = backup.file.getAbsolutePath();
            long deleteStart = TimeSource.now();
            ((QsoStore) logbook.store).markDeleted(qso, ((AppHandle) logbook.appHandle).app.now());
            PendingUploads pending = (PendingUploads) logbook.pending;
            synchronized (pending) {
                // Listeners are notified only when a matching pending item was actually removed.
                if (qso != null && ((ArrayList) pending.items).removeIf(new ItemMatcher(3, qso))) {
                    pending.notifyChanged();
                }
            }
            DraftState draft = (DraftState) logbook.draft;
            synchronized (draft) {
                draft.pendingText = "";
            }
            long deleteMillis = logbook.elapsedSince(deleteStart);
            // Clears the active deletion only while it still holds this token.
            AtomicReference active = (AtomicReference) logbook.activeDeletion;
            while (!active.compareAndSet(token, null) && active.get() == token) {}
            TimingReport report = new TimingReport(logbook, listener, backupMillis, deleteMillis, 2);
            try {
                ((AppHandle) logbook.appHandle).app.post(report);
            } catch (RuntimeException | LinkageError ignored) {}
            logbook.log("QSO deleted: " + qso.describe() + " activity=" + qso.activity.name() + " session="
                    + qso.sessionId + " backup=" + absolutePath);
            return "Deleted QSO with " + qso.callsign + ". Backup: " + absolutePath;
        } finally {
            AtomicReference active = (AtomicReference) logbook.activeDeletion;
            // Repeated here so the token is released even when the deletion throws.
            while (!active.compareAndSet(token, null) && active.get() == token) {}
        }
    }

    @Override
    public void run() {
        // Kind 3 stores the response in an AtomicReference. Every other kind writes into slot 0 of
        // a one-element array.
        switch (kind) {
            case 3:
                ((AtomicReference) device).set(
                        ((RuntimeServiceHub) context).request((UsbDevice) callbacks, (DeviceResponseHandler) extra));
                break;
            default:
                ((RadioStatusReport[]) device)[0] =
                        (RadioStatusReport) ((RuntimeServiceHub) ((ClockHost) context).hub)
                                .request((UsbDevice) callbacks, new DeviceCommand(
                                        (RadioSession4) extra,
                                        5));
                break;
        }
    }

    // Throws a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
