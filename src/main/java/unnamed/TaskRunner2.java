/*
 * Implements many callback interfaces in one class: each call picks its behaviour from the int
 * kind and casts the Object target to the type that branch expects. Many of the methods just
 * forward to the target. The larger ones load a map tile through the cache and the network,
 * snapshot recent QSO queue entries, confirm a Xiegu G90's receive state, and write a diagnostics
 * bundle. The tile loader and the diagnostics writer report their failures as a false or null
 * result rather than throwing. The class holds no state besides kind and target.
 */
package unnamed;

import android.graphics.Bitmap;
import android.net.Network;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.SyncFailedException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public final class TaskRunner2
implements ResultCallback,
TaskCallback,
ThrowingRunnable,
StatusCheck,
ThrowingFunction,
Filter,
ErrorLogger2,
StringMatcher,
StringCallback,
Awaitable,
BodyRunner,
Action,
ShortBufferConsumer {
    /**
     * Only the methods that switch on kind use it; the others always treat target as one fixed
     * type.
     */
    public final int kind;
    public final Object target;

    public TaskRunner2(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void log(String message, Throwable error) {
        // Kind 8 reports a callsign cache warm-up failure as a pipe-separated LOCAL_CACHE line
        // that carries only the exception's simple class name and drops message; every other kind
        // passes both to a FailureHandler.
        switch (this.kind) {
            case 8:
                ((CallsignCache) this.target).errorSink
                        .accept("LOCAL_CACHE|dataset=CALLSIGN|event=WARM_FAILED|error="
                        .concat(error.getClass().getSimpleName()));
                return;
            default:
                ((FailureHandler) this.target).onFailure(message, error);
                return;
        }
    }

    @Override
    public void accept2(String string) {
        ((DiagnosticLog) this.target).append2(string);
    }

    @Override
    public void onResult(Object object) {
        MainActivityCallback callback = (MainActivityCallback) this.target;
        Uri uri = (Uri) object;
        // Kind 23 and every other kind behave the same, passing the Uri to the callback.
        switch (this.kind) {
            case 23:
                callback.accept(uri);
                return;
            default:
                callback.accept(uri);
                return;
        }
    }

    @Override
    public boolean matches(String string) {
        // The argument is the text searched, and target is the entry looked for.
        return UsbCatPort.containsTqEntry(string, (String) this.target);
    }

    @Override
    public boolean matches(Object taskDispatcher2) {
        // Posts the UI update to the main activity's dispatcher under the tag qso-tx-trace-drain
        // and returns what post returns.
        return ((MainActivityBridge) ((CqTransmitBridge) this.target).host.bridge).activity.dispatcher.post((UiUpdate) taskDispatcher2, "qso-tx-trace-drain");
    }

    @Override
    public Object apply(RuntimeServiceHub hub) throws IOException {
        switch (this.kind) {
            case 6:
                // CAT RX after a CQ transmit: the radio goes back to receive ("CQ TX complete").
                return ((RadioOperatingController) ((OperatorPanel) this.target).controller).returnToRx(hub, "CQ TX");
            default:
                // Kind 27: restores the Tune session held in the one-element array.
                return ((RadioSession4[]) this.target)[0].restoreState();
        }
    }

    @Override
    public void write(short[] samples, int offset, int length) {
        ((RadioAudioDevice) this.target).writeAudio(samples, offset, length);
    }

    @Override
    public void onResult(MapCamera mapCamera) {
        ((ActivationLocationsTask) this.target).run();
    }

    @Override
    public boolean isActive() {
        return ((QsoLogStore) this.target).prepareWaveform();
    }

    @Override
    public void await() throws InterruptedException {
        ((SpotClient) this.target).pauseFor(250L);
    }

    public SpotSupport readReceiveState() throws IOException {
        switch (this.kind) {
            // Kind 12 sends the verified command {28, 0} labelled CAT receive to a Xiegu G90, then
            // reads its state back and uses the frequency for both values of the result.
            case 12: {
                XieguG90Radio2 xieguG90Radio2 = ((XieguG90Radio) this.target).radio;
                xieguG90Radio2.requireIdentity();
                xieguG90Radio2.sendVerifiedCommand(new int[]{28, 0}, false, "CAT receive", new SpotClient(28));
                RadioStatus2 radioStatus2 = xieguG90Radio2.readState(false);
                Long frequency = radioStatus2.frequency;
                SpotSupport result = null;
                // Boolean.FALSE.equals makes a null transmitting flag count as unverified, not as
                // receive.
                if (Boolean.FALSE.equals(radioStatus2.transmitting)) {
                    if (frequency != null && frequency > 0L) {
                        result = new SpotSupport(frequency.longValue(), frequency.longValue());
                    } else {
                        // Both failure paths go through SpotClient.raiseIo, and result stays null
                        // on them.
                        SpotClient.raiseIo("Xiegu G90 receive state was verified but frequency readback is unavailable.");
                    }
                } else {
                    SpotClient.raiseIo("Xiegu G90 receive state was not verified.");
                }
                return result;
            }
            default:
                // Any other kind reads the state straight from the radio port.
                return ((RadioPort) this.target).readFrequencyState();
        }
    }

    /**
     * Returns true only for a fresh cached tile or for a fetched tile stored with status 1; an
     * offline source, a fetch error or a fetch that is not stored all give false.
     */
    public boolean loadBitmap(IntTriple tile) {
        MapCacheManager manager = (MapCacheManager) this.target;
        if (!manager.isOnlineTileSource()) {
            return false;
        }
        boolean written = false;
        MapLayerInfo layer = manager.tileSource.tileSource;
        if (layer == null) {
            // When the tile source has no layer, one is built from the tile's own coordinates.
            layer = MapLayerInfo.of(tile.first, tile.second, tile.third);
        }
        String key = TileBitmapCache.tileKey(layer, tile.first, tile.second, tile.third);
        Bitmap cachedBitmap = null;
        Bitmap fetchedBitmap = null;
        try {
            // first is the zoom, and it is used with the key to find the cached entry or a
            // fallback.
            CachedValue cached = manager.registry.loadTileOrFallback(tile.first, key);
            if (cached != null) {
                try {
                    cachedBitmap = LocalCacheStore.composeTiles(cached);
                } catch (Exception | LinkageError e) {
                    // an unreadable cache entry is treated as missing (the Kotlin cache declares
                    // no IOException, so it is caught as Exception)
                    cached = null;
                }
            }
            // cached tiles younger than 30 days are used as they are
            if (cached != null && AlignmentWindow.isWithin(cached.timestamp, Clock.nowSupplier.getAsLong(), 2592000000L)) {
                return true;
            }
            // Stale or undecodable entries fall through to the backoff loader, which also receives
            // the old entry and its bitmap.
            TileResult fetched = manager.backoff.loadTile(layer, tile.first, tile.second, tile.third, cached, cachedBitmap);
            fetchedBitmap = fetched.bitmap;
            // The fetched tile is stored only while the manager is active and a primary network is
            // present, and that network is read under the connectivity state's lock.
            if (manager.active) {
                AppSupport connectivityState = manager.connectivityState;
                boolean online;
                synchronized (connectivityState) {
                    online = (Network) connectivityState.primary != null;
                }
                if (online) {
                    AppSupport sources = manager.registry;
                    int zoom = tile.first;
                    CachedValue fetchedValue = fetched.bundle;
                    long now = Clock.nowSupplier.getAsLong();
                    // The stored entry is stamped with the current time, so a tile fetched now
                    // counts as fresh for the next 30 days.
                    int status = sources.writeTileFile(key, zoom, new CachedValue(now, (List) fetchedValue.value));
                    if (status == 1) {
                        written = true;
                    }
                }
            }
            return written;
        } catch (Exception | LinkageError e) {
            // Errors are reported, not thrown, and the result stays false. The tile I/O raises
            // IOException undeclared, so it is caught as Exception.
            manager.reportError(e);
            return written;
        } finally {
            // Both bitmaps are recycled on every exit, including the early true return, so no
            // callee may keep them; the fetched one is skipped when it is the same object as the
            // cached one, so it is never recycled twice.
            if (fetchedBitmap != null && fetchedBitmap != cachedBitmap) {
                fetchedBitmap.recycle();
            }
            if (cachedBitmap != null) {
                cachedBitmap.recycle();
            }
        }
    }

    /**
     * Loads the index first and then calls isCurrent under its lock, discarding the boolean it
     * returns.
     */
    public void evictBefore(long time) {
        LocationIndex index = (LocationIndex) this.target;
        index.ensureLoaded();
        synchronized (index.lock) {
            index.isCurrent(time);
        }
    }

    /** The operating state to save at close: the queue's operating snapshot as of time. */
    public ActivityLog loadState(long time) {
        return snapshotEntries(time);
    }

    public ActivityLog snapshotEntries(long time) {
        QsoQueueManager manager = (QsoQueueManager) this.target;
        ActivityLog activityLog;
        // The prune and the copy happen under the same monitor on the manager, so other code that
        // locks the manager cannot change entries between them.
        synchronized (manager) {
            manager.pruneStale(time);
            // Only QSOs whose latest activity is after the cutoff are kept; a QSO whose latest
            // activity equals the cutoff is dropped.
            long cutoff = QsoQueueManager.twoHourCutoff(time);
            ArrayList entries = new ArrayList<>();
            ArrayList history = new ArrayList<>();
            for (RadioQso qso : (Collection<RadioQso>) manager.entriesByKey.values()) {
                long latest = StationUtils.latestActivityMillis(qso);
                if (latest <= cutoff) {
                    continue;
                }
                Band band = qso.band;
                String key = QsoQueueManager.buildKey(qso.ftMode, band, qso.callsign);
                // Each kept QSO gives one entry keyed by mode, band and callsign, carrying a
                // SpotSnapshot2 and its station state as JSON.
                entries.add(new ContactEventResult(key, qso.callsign, qso.ftMode, band, latest, new SpotSnapshot2(qso), StationUtils.stationStateToJson(qso)));
                ArrayList transmissions = qso.transmissions;
                int size = transmissions.size();
                int i = 0;
                while (i < size) {
                    Object item = transmissions.get(i);
                    i++;
                    QsoSession2 session = (QsoSession2) item;
                    // Sessions are filtered by the same cutoff on their latest RX time.
                    if (session.latestRxTime <= cutoff) {
                        continue;
                    }
                    // A session whose frequency label maps to no band takes the QSO's band
                    // instead.
                    Band sessionBand = Band.fromLabel(session.frequency);
                    if (sessionBand == null) {
                        sessionBand = band;
                    }
                    history.add(new CallHistoryEntry(session.id, qso.callsign, sessionBand, session));
                }
            }
            activityLog = new ActivityLog(time, entries, history);
        }
        return activityLog;
    }

    @Override
    public void run() {
        switch (this.kind) {
            // Kind 4 closes the coordinator's worker, kind 16 closes the database transfer, and
            // kind 21 only marks the permission sequence closed.
            case 4:
                ((TxCoordinator) this.target).worker.close();
                return;
            case 16:
                ((DatabaseTransfer) this.target).close();
                return;
            case 18: {
                OperatorPanel panel = (OperatorPanel) this.target;
                QsoSyncManager syncManager = (QsoSyncManager) panel.detail;
                // Kind 18's finally block runs even if the reset throws, so the flags, the
                // generation and the retry cancellation are always applied.
                try {
                    ((LotwBackupDialogController) panel.gpsState).reset();
                    ((AtomicLong) panel.statusText).incrementAndGet();
                    ((AtomicLong) panel.callback).incrementAndGet();
                } finally {
                    ((AtomicBoolean) syncManager.programStates).set(true);
                    ((AtomicBoolean) syncManager.importActive).set(false);
                    ((AtomicLong) syncManager.generation).incrementAndGet();
                    syncManager.cancelScheduledRetry();
                }
                return;
            }
            case 21:
                ((PermissionSequence) this.target).closed = true;
                return;
            default: {
                Geography geography = (Geography) this.target;
                RadioSession radioSession = (RadioSession) geography.radioOrPrefixes;
                // The default kind moves the radio session to RECOVERING, with the scan mode label
                // followed by " cleanup" as the reason.
                String reason = EnumCodes.scanModeLabel(geography.modeOrPrefixLength).concat(" cleanup");
                radioSession.changeMode(ConnectionState.RECOVERING, reason);
                return;
            }
        }
    }

    @Override
    public String runAndReport() throws FileNotFoundException, SyncFailedException {
        switch (this.kind) {
            case 0:
                // Kind 0 returns the string task's result unchanged.
                return ((StringTask) this.target).run();
            default: {
                FileOpener fileOpener = (FileOpener) this.target;
                DatabaseTransfer store = fileOpener.store;
                DiagnosticsSupplier firstSupplier = fileOpener.firstSupplier;
                DiagnosticsSupplier secondSupplier = fileOpener.secondSupplier;
                String name = fileOpener.name;
                String first;
                String second;
                // Both snapshots are taken before anything is written; a runtime failure in either
                // is logged with its message, DispatchRunnable4 kind 22 is posted to the UI
                // thread, and null is returned.
                try {
                    first = (String) firstSupplier.get();
                    second = (String) secondSupplier.get();
                } catch (RuntimeException | LinkageError e) {
                    ((DiagnosticLog) store.resource).append2("Diagnostics snapshot failed: " + e.getMessage());
                    store.activity.runOnUiThread(new DispatchRunnable4(22, store));
                    return null;
                }
                File bundle;
                try {
                    // The radio operating controller held as the store's dependencies writes the
                    // bundle from the name and both snapshots.
                    bundle = ((RadioOperatingController) store.dependencies).writeDiagnostics(name, first, second);
                } catch (IOException e) {
                    // A bundle that cannot be written is reported the same way as a failed snapshot.
                    ((DiagnosticLog) store.resource).append2("Diagnostics bundle failed: " + e.getMessage());
                    store.activity.runOnUiThread(new DispatchRunnable4(22, store));
                    return null;
                }
                // On success the message is the fixed prefix followed by the bundle file's
                // absolute path.
                return "Diagnostics saved locally: " + bundle.getAbsolutePath();
            }
        }
    }
}
