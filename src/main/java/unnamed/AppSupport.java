package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.SQLException;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Network;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.belleto.app.AppModule;
import app.belleto.app.BelletoApplication;
import app.belleto.app.HistoryResetter;
import app.belleto.app.MainActivity;
import app.belleto.app.MainPanelController;
import app.belleto.app.data.OperatorProfileStore;
import app.belleto.app.ModeDefaults;
import app.belleto.app.OperatorDataDatabase;
import app.belleto.app.R;
import app.belleto.app.SettingsApplier;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Each instance keeps two untyped slots, primary and secondary, filled by a constructor or by
 * direct assignment. Every method casts them to the types it expects, so a method only works on an
 * instance built for that use; on any other instance it fails with a ClassCastException.
 */
public final class AppSupport implements DatabaseDriver, ConnectionFactory, ActivityCallbacks, Session {
    public Object primary;
    public Object secondary;
    /** The shutdown's UI dispatcher: the activity whose main handler takes the UI steps. */
    public Object activity;
    /** The shutdown's UI dispatcher: the task runner that takes the background steps. */
    public Object runner;

    private static final int MAX_CACHE_ENTRIES = 3000;

    /**
     * Kind 18 holds the two LoTW timeout tasks: primary is kind 0 and secondary is kind 1. Kind 25
     * leaves both slots null. Any other kind creates the two spot caches used by updateQsoRecords
     * and updateQsoForms.
     */
    public AppSupport(int kind) {
        switch (kind) {
            case 18: {
                KindedTask quickQuery = new KindedTask(0);
                KindedTask fullQuery = new KindedTask(1);
                this.primary = quickQuery;
                this.secondary = fullQuery;
                return;
            }
            case 25:
                return;
            default:
                this.primary = new HashMap<>();
                this.secondary = new HashMap<>();
                return;
        }
    }

    public AppSupport(Object scheduler, Object loadTile, boolean ignored) {
        this.secondary = scheduler;
        this.primary = loadTile;
    }

    public AppSupport(Object device, Object busy) {
        this.primary = device;
        this.secondary = busy;
    }

    /**
     * The shutdown's UI dispatcher: background steps run on executor through a task runner that
     * reports its failures to the log, UI steps go to the activity's main handler.
     */
    public AppSupport(MainActivity activity, java.util.concurrent.Executor executor) {
        this.primary = activity;
        this.secondary = executor;
        this.activity = activity;
        this.runner = new TaskRunner(executor, task -> activity.mainHandler.post(task), Log3::warn);
    }

    /**
     * The checkbox goes in primary and saveAccess in secondary. saveFinal73 reads
     * saveAccess.primary as a MainActivityBridge.
     */
    public AppSupport(Context context, ThemeColors palette, AppSupport settingsAccess, AppSupport saveAccess) {
        this.secondary = saveAccess;
        CheckBox view = new CheckBox(context);
        this.primary = view;
        view.setTag("activation-final-73");
        view.setText(R.string.activation_final_73);
        view.setTextColor(palette.textColor);
        // The initial state is read from "activation_final_73", defaulting to false.
        view.setChecked(((SharedPreferences) ((MainActivityBridge) settingsAccess.primary).activity.settings.preferences)
                .getBoolean("activation_final_73", false));
    }

    public AppSupport(Activity activity, ThemeColors palette) {
        this.primary = activity;
        this.secondary = new Theme(activity, palette);
    }

    /** A job's gateway: the network probe, and the sink its messages and diagnostic lines go to. */
    public AppSupport(Context context, MessageListener diagnostics) {
        NetworkProbe probe = new NetworkProbe(context, 0);
        this.primary = probe;
        this.secondary = diagnostics;
    }

    public AppSupport(DatabaseConfig configuration, DatabaseDriver openHelper) {
        this.secondary = configuration;
        this.primary = openHelper;
    }

    public AppSupport() {
    }

    /**
     * With no values given, the event text is "".
     */
    public static ProjectionEvent createEvent(ProjectionSource source, int field, String... values) {
        return new ProjectionEvent(3, source, field, values.length == 0 ? "" : values[0], null);
    }

    /**
     * Null rows are skipped, and track must not be null. Names keep list order, and no match gives
     * "".
     */
    /**
     * A manual-QSO form check that failed: serial 2 marks a field error, code says which check
     * failed and field which input is marked.
     */
    public static ExchangeSpec createRequest(QsoField field, int code) {
        return new ExchangeSpec(2, field, code, "", null);
    }

    /** The same, with the text the message names (such as the mode). */
    public static ExchangeSpec createRequest(QsoField field, int code, String label) {
        return new ExchangeSpec(2, field, code, label, null);
    }

    /**
     * A form-wide outcome: serial 1 with the record ready to save, or a refusal (serial 5) or a
     * failed commit (serial 6) with its code and no record.
     */
    public static ExchangeSpec newFormRequest(int serial, int code, QsoRecord2 record) {
        return new ExchangeSpec(serial, QsoField.FORM, code, "", record);
    }

    public static String joinMatching(ProgramId track, List<ActivityReference> rows) {
        ArrayList<String> regions = new ArrayList<>();
        for (ActivityReference row : rows) {
            if (row != null && track.equals(row.program)) {
                regions.add(row.name);
            }
        }
        return String.join(", ", regions);
    }

    /**
     * Both sides keep only their digits, and null becomes "". For example, "14.074 MHz" becomes
     * "14074".
     */
    public static long compareDigits(String left, String right) {
        return DateText.parseNumber(
                -1L,
                "",
                left == null ? "" : left.replaceAll("[^0-9]", ""),
                right == null ? "" : right.replaceAll("[^0-9]", ""));
    }

    /**
     * A non-null track wins over type, and a null type means NORMAL. Lowercasing with Locale.US
     * keeps keys the same in every locale.
     */
    public static String activityCqKey(ProgramId track, MessageMode type) {
        if (track != null) {
            return "activity_cq_" + track.id.toLowerCase(Locale.US);
        }
        return "activity_cq_" + (type == null ? MessageMode.NORMAL : type).name().toLowerCase(Locale.US);
    }

    /**
     * Entries the stale filter accepts are dropped first. If more than 3000 remain, the ones that
     * sort first under EntryOrder are removed. For example, 3005 entries lose the first 5.
     */
    public static void pruneEntries(HashMap entries, long nowMillis) {
        entries.values().removeIf(new StaleEntryFilter(0, nowMillis));
        if (entries.size() > MAX_CACHE_ENTRIES) {
            // Keys are removed through a sorted copy, so the map is not changed while its own
            // entry set is iterated.
            ArrayList ordered = new ArrayList<>(entries.entrySet());
            ordered.sort(new EntryOrder(3));
            int toRemove = entries.size() - MAX_CACHE_ENTRIES;
            for (int i = 0; i < toRemove; i++) {
                entries.remove(((Map.Entry) ordered.get(i)).getKey());
            }
        }
    }

    /**
     * Non-positive values skip the band lookup. The text shows the value divided by 1E06 with six
     * decimals; for example, 14074000 becomes "14.074000".
     */
    public static AppSupport fromTimestamp(long millis) {
        Band band = millis > 0L ? Band.forFrequency(millis) : null;
        if (band == null) {
            return null;
        }
        return new AppSupport(
                band,
                String.format(Locale.US, "%.6f", millis / 1E06));
    }

    /**
     * The record is capped at 2179104 bytes. The check runs before each write, so an oversized
     * file fails without buffering more than the cap.
     */
    public static byte[] readTile(Path path) throws IOException {
        try (InputStream input = Files.newInputStream(path)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                if (output.size() + read > 2179104) {
                    throw new IOException("Map tile record exceeds size limit");
                }
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    public static CachedValue loadTile(File file, String tileKey) throws IOException {
        // A missing file or one that is not a regular file gives null, not an exception.
        if (file != null && file.isFile()) {
            return RecordCodec.decodeTile(tileKey, readTile(file.toPath()), file.lastModified());
        }
        return null;
    }

    public static ProjectionEvent formEvent(int kind, int field, QsoRecord record) {
        return new ProjectionEvent(kind, ProjectionSource.FORM, field, "", record);
    }

    /**
     * The key is activator and reference joined by "|". A null spot gives an empty key.
     */
    public static String qsoKey(SpotRecord2 qso) {
        return qso == null
                ? ""
                : qso.call + "|" + qso.fullGrid();
    }

    /**
     * Cached keys missing from this batch become Stale at receivedAtMillis. Entries that are
     * already stale keep their earlier changedAt.
     */
    public static void markStale(
            HashMap<String, StatusRecord> cache,
            HashSet<String> visible,
            long receivedAtMillis) {
        for (Map.Entry<String, StatusRecord> cached : cache.entrySet()) {
            StatusRecord record = cached.getValue();
            if (!visible.contains(cached.getKey()) && !record.isStale()) {
                record.status = "Stale";
                record.timestamp = receivedAtMillis;
            }
        }
    }

    /** Rethrows the exception unless it reports a unique constraint violation. */
    public static void ignoreUniqueViolation(SQLException error) {
        // A null message cannot be checked for the constraint text, so the error is rethrown.
        String message = error.getMessage();
        if (message == null) {
            throw error;
        }
        // The method returns normally only when the message names a unique constraint or contains
        // one of the two codes. The caller then updates the row instead.
        if (!TextUtilsKt.contains(message, "unique", true)
                && !TextUtilsKt.contains(message, "2067", false)
                && !TextUtilsKt.contains(message, "1555", false)) {
            throw error;
        }
    }

    /**
     * Applies one observation to the cache. changedAt moves only when the visible status actually
     * changes. semantic and call are dereferenced when an entry already exists, so neither may be
     * null then.
     */
    public static void upsertRecord(
            HashMap<String, StatusRecord> cache,
            String key,
            Object currentRecord,
            String semantic,
            String call,
            boolean removed,
            long receivedAtMillis) {
        StatusRecord cached = cache.get(key);
        // A first sighting starts as New, or as QRT when it is already marked removed.
        // previousCallsign starts empty.
        if (cached == null) {
            cached = new StatusRecord();
            cached.detail = "";
            cached.status = "New";
            cached.payload = currentRecord;
            cached.source = semantic;
            cached.name = call;
            cached.timestamp = receivedAtMillis;
            if (removed) {
                cached.status = "QRT";
            }
            cache.put(key, cached);
            return;
        }

        // The record reference is always replaced, even when the status stays the same.
        cached.payload = currentRecord;
        if (removed) {
            // Repeated QRT observations keep the time of the first one.
            if (!"QRT".equals(cached.status)) {
                cached.timestamp = receivedAtMillis;
            }
            cached.status = "QRT";
        } else if (!semantic.equals(cached.source)) {
            // previousCallsign changes only when the callsign itself differs. A signature change
            // with the same call keeps the older previous callsign.
            if (!call.equals(cached.name)) {
                cached.detail = cached.name;
            }
            cached.status = "Updated";
            cached.timestamp = receivedAtMillis;
        } else if (cached.isStale() || "New".equals(cached.status)) {
            cached.status = "Live";
            cached.timestamp = receivedAtMillis;
        }
        // These are written last so the next call compares against this observation.
        cached.source = semantic;
        cached.name = call;
    }

    public static String urlEncode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, StandardCharsets.UTF_8.name());
    }

    public static String tileFileName(String tileKey) {
        // The key must be a lowercase name followed by three numeric segments. Dots and extra
        // slashes are rejected, so the file name cannot leave the tile directory. For example,
        // "base/12/2048/1361" becomes "base_12_2048_1361.tile".
        if (tileKey.matches("[a-z0-9-]+/[0-9]+/[0-9]+/[0-9]+")) {
            return tileKey.replace('/', '_') + ".tile";
        }
        // An invalid key goes to Checks.fail, and null is returned if that call returns.
        Checks.fail("Invalid map tile key");
        return null;
    }

    /**
     * Redirects are not followed, so a 3xx comes back as its status. Connect timeout is fixed at 5
     * s, and the read timeout comes from the caller. The body is capped at 262144 bytes (256 KiB),
     * and larger bodies throw LotwReportException(8).
     */
    public static HttpReply httpGet(int readTimeoutMillis, String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(ServerRedirect.url(url)).openConnection();
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(readTimeoutMillis);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("User-Agent", "BelleTo/0.4.198");
            connection.setRequestProperty("Cache-Control", "no-store");
            int status = connection.getResponseCode();
            InputStream body;
            // Statuses of 400 and above are read from the error stream so their bodies stay
            // available. That stream can be null, which gives an empty body.
            if (status >= 400) {
                body = connection.getErrorStream();
            } else {
                body = connection.getInputStream();
            }
            // Retry-After is read for every status. Only the 503 rate-limit path uses it.
            String retryAfter = connection.getHeaderField("Retry-After");
            if (body == null) {
                return new HttpReply(status, retryAfter, new byte[0]);
            }
            try (InputStream input = body) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[512];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // The size is checked before writing, so at most the cap is buffered.
                    if (output.size() + read > 262144) {
                        throw new LotwReportException(8);
                    }
                    output.write(buffer, 0, read);
                }
                return new HttpReply(status, retryAfter, output.toByteArray());
            }
        } finally {
            // The connection is always disconnected, including after a body-size failure.
            connection.disconnect();
        }
    }

    /**
     * The v1 layout is flat, with no zoom subdirectory. A null root from the supplier means there
     * is no legacy location.
     */
    public File legacyTileFile(String tileKey) {
        File root = (File) ((Supplier) primary).get();
        if (root == null) {
            return null;
        }
        return new File(new File(root, "map-tiles-v1"), tileFileName(tileKey));
    }

    /**
     * primary holds the lock file path and secondary the open channel. A non-null channel means
     * the lock is already held, so the call does nothing.
     */
    public void lockFile() throws IOException {
        String path = (String) this.primary;
        if ((FileChannel) this.secondary == null) {
            try {
                File file = new File(path);
                File parentFile = file.getParentFile();
                if (parentFile != null) {
                    parentFile.mkdirs();
                }
                // FileOutputStream truncates the lock file. Only its lock matters, not its
                // content.
                FileChannel channel = new FileOutputStream(file).getChannel();
                this.secondary = channel;
                if (channel != null) {
                    // FileChannel.lock blocks until this process holds an exclusive lock on the
                    // file.
                    channel.lock();
                }
            } catch (Throwable e) {
                FileChannel channel = (FileChannel) this.secondary;
                if (channel != null) {
                    channel.close();
                }
                this.secondary = null;
                throw new IllegalStateException("Unable to lock file: '" + path + "'.", e);
            }
        }
    }

    public void postFlag(boolean enabled) {
        ((MainActivityBridge) ((UiBinding) secondary).host).post(new FlagTask(this, enabled, 2));
    }

    public LinearLayout buildLayout() {
        Activity b = (Activity) primary;
        LinearLayout layout = new LinearLayout(b);
        layout.setOrientation(LinearLayout.VERTICAL);
        Theme c = (Theme) secondary;
        layout.setPadding(c.dp(20), c.dp(8), c.dp(20), c.dp(12));
        layout.setBackgroundColor(c.background);
        return layout;
    }

    /**
     * A fix whose coordinates fail isValid is treated as no position.
     */
    public Coordinates currentPosition() {
        LatLon fix = ((MainActivityBridge) primary).activity.locationServices.engine.fixes.latest();
        if (fix != null) {
            Coordinates position = new Coordinates(fix.latitude, fix.longitude);
            if (position.isValid()) {
                return position;
            }
        }
        return null;
    }

    /**
     * An inactive activation fails with an empty message. A QSO in progress or pending blocks
     * ending it; otherwise the result carries the activation.
     */
    public LookupResult checkEndActivation(boolean qsoInProgress, boolean qsoPending) {
        Activation activation = ((ActivationStore) primary).current();
        if (!activation.isActive()) {
            return LookupResult.failure("");
        }
        if (!qsoInProgress && !qsoPending) {
            return new LookupResult(activation, "");
        }
        return LookupResult.failure("Finish or end the current QSO before ending the activation.");
    }

    /** Deletes the oldest tiles until the cache directory is back under 512 MiB. */
    public void pruneTileCache(File directory, File keep) throws IOException {
        // Order first by the long key, then by the name key. The deletion sequence depends on
        // both.
        Comparator order = Comparator.comparingLong(new LongKeyFunction(4)).thenComparing(new KeySelector(9));
        while (true) {
            // The queue is reversed so its head is the candidate that sorts last. Dropping the
            // head whenever there are more than 64 keeps only the 64 candidates that sort first,
            // without holding every file.
            PriorityQueue candidates = new PriorityQueue<>(order.reversed());
            long totalBytes = 0L;
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory.toPath(), "*.tile")) {
                for (Path path : stream) {
                    File tile = path.toFile();
                    // The total includes keep and every *.tile file. Temporary .tmp files from
                    // writeTile are not counted.
                    totalBytes += Math.max(0L, tile.length());
                    // keep is never a candidate, so the tile just written survives pruning.
                    if (!tile.equals(keep)) {
                        candidates.add(tile);
                        if (candidates.size() > 64) {
                            candidates.remove();
                        }
                    }
                }
            }
            // Stops under 512 MiB, or when nothing but keep is left to delete.
            if (totalBytes <= 536870912L || candidates.isEmpty()) {
                return;
            }
            // The queue copy is unordered, so it is sorted again and deleted from the front.
            ArrayList oldest = new ArrayList<>(candidates);
            oldest.sort(order);
            boolean deleted = false;
            for (int i = 0; i < oldest.size(); i++) {
                File tile = (File) oldest.get(i);
                long size = Math.max(0L, tile.length());
                // A size is subtracted only when the delete succeeds. If all 64 deletes succeed
                // and the total is still too high, the outer loop rescans.
                if (tile.delete()) {
                    totalBytes -= size;
                    deleted = true;
                }
                if (totalBytes <= 536870912L) {
                    return;
                }
            }
            // If not one delete in a pass succeeded, another pass would find the same files. The
            // warning ends the loop instead.
            if (!deleted) {
                Diagnostics.warn("Map tile cache pruning unavailable");
                return;
            }
        }
    }

    /**
     * The report window is one day: start and end are both the date of longInRequest.
     * stationCallsign is the own call, and callsign goes to the since slot as the worked-callsign
     * filter.
     */
    public List fetchSignedReport(
            String username,
            String password,
            QsoRecord2 account,
            long longInRequest) {
        // A non-positive time means no saved signing time. The method warns and returns null
        // instead of querying.
        if (longInRequest > 0L) {
            String longInRequestStr = DateText.format(DateText.DATE, longInRequest);
            return fetchLotwReport(
                    username,
                    password,
                    account.stationCallsign,
                    account.callsign,
                    longInRequestStr,
                    longInRequestStr,
                    "",
                    false);
        }
        Diagnostics.warn("Saved LoTW signing time is unavailable.");
        return null;
    }

    /**
     * Same one-day window built from serial. on is the own call, and no worked-callsign filter is
     * sent.
     */
    public List fetchReportSince(
            long serial,
            String username,
            String password,
            String on) {
        if (serial > 0L) {
            String startDate = DateText.format(DateText.DATE, serial);
            return fetchLotwReport(
                    username,
                    password,
                    on,
                    "",
                    startDate,
                    startDate,
                    "",
                    false);
        }
        Diagnostics.warn("Saved LoTW signing time is unavailable.");
        return null;
    }

    /**
     * The v2 path is tried first, then the v1 path. It falls back both when v2 has no file and
     * when reading it fails, and returns null only when both give nothing.
     */
    public CachedValue loadTileOrFallback(int zoom, String tileKey) {
        try {
            CachedValue record = loadTile(tileFileForZoom(zoom, tileKey), tileKey);
            if (record == null) {
                return loadTile(legacyTileFile(tileKey), tileKey);
            }
            return record;
        } catch (IOException | RuntimeException | LinkageError e) {
            try {
                return loadTile(legacyTileFile(tileKey), tileKey);
            } catch (IOException | RuntimeException | LinkageError e2) {
                return null;
            }
        }
    }

    public void reportFailure(FailureKind kind, String message) {
        ((UiBinding) secondary).reportFailure(kind, message);
    }

    /**
     * The startup coordinator's failure (primary is the activity): recorded in the startup log and
     * shown where the operating screen would appear, as onCreate does with a failure it sees.
     */
    public void reportFailure(String message) {
        MainActivity activity = (MainActivity) primary;
        ((DiagnosticsReport) activity.services.statusLog).report(message);
        SyncSession session = activity.syncSession;
        if (session != null && session.ui != null) {
            session.ui.showStartupMessage(message);
        }
    }

    /**
     * Uses the primary map. A null list counts as an empty batch, so every cached entry becomes
     * stale.
     */
    public void updateQsoRecords(
            long receivedAtMillis,
            List<SpotInfo2> records) {
        HashMap<String, StatusRecord> target = (HashMap<String, StatusRecord>) primary;
        HashSet<String> visible = new HashSet<>();
        if (records != null) {
            for (SpotInfo2 record : records) {
                if (record == null) {
                    continue;
                }
                String key = record.getKey();
                visible.add(key);
                upsertRecord(
                        target,
                        key,
                        record,
                        record.frequencyRaw
                                + "|" + record.mode
                                + "|" + record.spotter
                                + "|" + record.comments,
                        record.getCallsign(),
                        record.isQrtAnnounced(),
                        receivedAtMillis);
            }
        }
        // Stale marking runs after all upserts, so keys seen in this batch are never marked.
        // Pruning runs last, so stale entries are counted before the cap applies.
        markStale(target, visible, receivedAtMillis);
        pruneEntries(target, receivedAtMillis);
    }

    /**
     * Uses the secondary map, keyed by activator and reference.
     */
    public void updateQsoForms(
            long receivedAtMillis,
            List<SpotRecord2> forms) {
        HashMap<String, StatusRecord> target = (HashMap<String, StatusRecord>) secondary;
        HashSet<String> visible = new HashSet<>();
        if (forms != null) {
            for (SpotRecord2 form : forms) {
                if (form == null) {
                    continue;
                }
                // The comments text goes into the signature and drives QRT detection. A comment
                // edit alone makes the entry Updated. SpotRecord2 holds the comments in mode, the
                // mode in band and the frequency text in comment.
                String call = form.mode;
                String key = qsoKey(form);
                visible.add(key);
                upsertRecord(
                        target,
                        key,
                        form,
                        form.comment
                                + "|" + form.band
                                + "|" + call
                                + "|" + form.fullGrid(),
                        form.primaryCall(),
                        call.toUpperCase(Locale.US).contains("QRT"),
                        receivedAtMillis);
            }
        }
        markStale(target, visible, receivedAtMillis);
        pruneEntries(target, receivedAtMillis);
    }

    public void postMessage(String message) {
        ((MainActivityBridge) ((UiBinding) secondary).host).post(new PairTask(20, this, message));
    }

    /**
     * Returns the parsed report or throws LotwReportException. Checked exceptions also leave undeclared
     * through sneakyThrow. The since argument is sent as the qso_callsign filter, and qualifier is
     * appended to the query raw.
     */
    public List fetchLotwReport(
            String username,
            String password,
            String callsign,
            String since,
            String startDate,
            String endDate,
            String qualifier,
            boolean me) {
        try {
            if (username == null) {
                throw new LotwReportException(1);
            }

            boolean usernameBlank = true;
            int length = username.length();
            // The loop steps by code point so that a surrogate pair is tested as one character.
            for (int i = 0; i < length; i += Character.charCount(username.codePointAt(i))) {
                if (!Character.isWhitespace(username.codePointAt(i))) {
                    usernameBlank = false;
                    break;
                }
            }
            // Blank means every code point is whitespace. An empty username counts as blank too,
            // because the loop body never runs.
            if (usernameBlank
                    || password == null
                    || password.isEmpty()
                    || !Callsigns.isValidCallsign(Callsigns.normalizeCallsign(callsign))) {
                throw new LotwReportException(1);
            }

            // Credentials go in the query string, so each value is URL-encoded. since must not be
            // null, because isEmpty is called on it. qualifier must already be encoded and start
            // with "&"; checkLotwAccount passes colons as %3A.
            String url = "https://lotw.arrl.org/lotwuser/lotwreport.adi?login=" + urlEncode(username)
                    + "&password=" + urlEncode(password)
                    + "&qso_query=1&qso_qsl="
                    + "no&qso_qsorxsince=" + urlEncode("1900-01-01")
                    + (me ? "" : "&qso_owncall=" + urlEncode(Callsigns.normalizeCallsign(callsign)))
                    + (!since.isEmpty() ? "&qso_callsign=" + urlEncode(since) : "")
                    + "&qso_startdate=" + urlEncode(startDate)
                    + "&qso_enddate=" + urlEncode(endDate)
                    + "&qso_withown=yes"
                    + qualifier;

            HttpReply reply;
            try {
                // The me flag picks which KindedTask sets the read timeout: secondary for account
                // reports, primary otherwise. With the kind-18 constructor, primary is kind 0 and
                // secondary is kind 1.
                switch (((KindedTask) (me ? this.secondary : this.primary)).kind) {
                    // Kind 0 gives an 8 s read timeout; any other kind waits up to 120 s.
                    case 0:
                        reply = httpGet(8000, url);
                        break;
                    default:
                        reply = httpGet(120000, url);
                        break;
                }
            } catch (LotwReportException e) {
                throw e;
            } catch (IOException e) {
                throw new LotwReportException(2);
            }

            int status = reply.status;
            byte[] body = (byte[]) reply.body;
            if (status != 200) {
                // Only a 503 whose body mentions the page request limit counts as a rate limit.
                // Any other 503 falls through to code 3.
                if (status == 503 &&
                        new String(body, StandardCharsets.UTF_8)
                                .toLowerCase(Locale.US).contains("page request limit")) {
                    String retryAfter = (String) reply.retryAfter;
                    long retryAfterMillis = 60000L;
                    try {
                        // Retry-After is read as whole seconds, clamped to 1..300 and turned into
                        // milliseconds. For example, "600" gives 300000, "0" gives 1000 and "45"
                        // gives 45000. A missing or non-numeric value, such as an HTTP-date, keeps
                        // the 60000 default.
                        retryAfterMillis = Math.max(1L, Math.min(Long.parseLong(retryAfter.trim()), 300L)) * 1000L;
                    } catch (NumberFormatException | NullPointerException ignored) {
                    }
                    throw new LotwReportException(retryAfterMillis);
                }

                // 401 and 403 map to code 5, and every other non-200 status maps to code 3. The
                // status is passed along in both cases.
                throw new LotwReportException(status != 401 && status != 403 ? 3 : 5, status);
            }

            // A 200 reply can still be an HTML page instead of ADIF. Only the first 512 bytes are
            // examined, decoded as ASCII, trimmed and lowercased, so leading whitespace or capital
            // letters in the doctype still match.
            String prefix = new String(
                    body,
                    0,
                    Math.min(512, body.length),
                    StandardCharsets.US_ASCII)
                    .trim()
                    .toLowerCase(Locale.US);
            if (prefix.startsWith("<!doctype html") || prefix.startsWith("<html")) {
                String html = new String(body, StandardCharsets.UTF_8).toLowerCase(Locale.US);
                // The whole body is searched only after HTML has been detected. Code 6 marks a
                // rejected login, and code 7 marks any other HTML page.
                throw new LotwReportException(html.contains("username/password incorrect") ? 6 : 7);
            }

            try {
                if (me) {
                    return Parsing.parseAccountReport(body);
                }
                return Parsing.parseReport(body);
            } catch (IOException validation) {
                String metadata = validation.getMessage() == null
                        ? "report validation failed"
                        : validation.getMessage();
                // Parser validation failures become a LotwReportException that carries the parser's
                // message, or a fixed text when the message is null.
                throw new LotwReportException(metadata);
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * The content width is the window width minus the margin, clamped between the minimum and
     * maximum. The result is then capped to the window and kept at least 1. For example, with
     * margin 96, minimum 840, maximum 1680 and a 1080-wide window, the width is 984; a 720-wide
     * window gives 720.
     */
    public void resizeDialog(AlertDialog dialog, int maxWidthDp) {
        int screenWidth = SchedulerSupport.visibleWindowBounds((Activity) primary).width();
        Theme c = (Theme) secondary;
        int margin = c.dp(32);
        int minWidth = c.dp(280);
        int maxWidth = c.dp(maxWidthDp);
        int contentWidth = Math.min(Math.max(minWidth, screenWidth - margin), maxWidth);
        int desiredWidth = Math.min(Math.max(1, screenWidth), Math.max(1, contentWidth));
        // The window layout is set only when the width differs, so repeated calls do not reapply
        // the same attributes.
        if (dialog.getWindow().getAttributes().width != desiredWidth) {
            dialog.getWindow().setLayout(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Runs when the app comes to the foreground. Nothing is done once the lifecycle is stopped.
     */
    public void onForeground() {
        MainActivity foregroundActivity = (MainActivity) this.primary;
        LifecycleRunner lifecycle = foregroundActivity.lifecycleRunner;
        // An activity that is being destroyed is not brought to the foreground again.
        if (foregroundActivity.shuttingDown) {
            return;
        }
        lifecycle.running = true;
        lifecycle.host.setForeground(true);
        ForegroundTracker tracker = lifecycle.host.activity.foregroundTracker;
        // The tracker's enabled state is read from settings only on its first start. Later
        // foreground calls skip this step.
        if (tracker != null && !tracker.started) {
            tracker.started = true;
            tracker.enabled = tracker.owner.settings.isEnabled();
            if (tracker.enabled) {
                tracker.resume("application foreground");
            } else {
                tracker.pause("application foreground");
            }
        }
        lifecycle.host.setVisible(true);
        ((MainActivityBridge) ((RuntimeServiceHub) lifecycle.host.activity.services.runtime).target)
                .activity.cqScheduler.refresh();
        MainActivityBridge bridge = lifecycle.host;
        lifecycle.runSafely(new BridgeTask(bridge, 19), "storage readiness refresh");
        MainActivity activity = lifecycle.host.activity;
        // Radio and location refresh wait until the startup gate is no longer pending. The
        // LifecycleTask at the end is scheduled either way.
        if (!activity.startupGate.pending) {
            ((ActivityBinding) activity.services.dispatcher).refreshRadioState();
            LocationEngine engine = ((ActivityBinding) lifecycle.host.activity.services.dispatcher)
                    .bridge.activity.locationServices.engine;
            engine.refresh();
            GnssMonitor gnss = engine.gnss;
            gnss.start();
            boolean fixChecked = false;
            // A fix request is considered only when there is a preference store, GNSS is not
            // active, no fix is held yet and a request is allowed.
            if ((SettingsStore) gnss.store != null) {
                GnssState state = (GnssState) gnss.state;
                boolean active;
                synchronized (state) {
                    active = state.active;
                }
                if (!active && (Location) gnss.lastFix == null && gnss.canRequest()) {
                    GnssState pauseState = (GnssState) gnss.state;
                    long now;
                    // If elapsedRealtime throws, nanoTime converted to milliseconds is used
                    // instead. Both are monotonic, so now - pausedAt stays meaningful.
                    try {
                        now = SystemClock.elapsedRealtime();
                    } catch (RuntimeException e) {
                        now = System.nanoTime() / 1000000L;
                    }
                    long pausedFor;
                    synchronized (pauseState) {
                        long pausedAt = pauseState.pausedAt;
                        pausedFor = 0L;
                        // pausedAt of -1 means not paused. The pause time is read once and reset,
                        // so the same pause is never counted twice. For example, pausedAt 10000
                        // and now 25000 give 15000.
                        if (pausedAt >= 0L) {
                            pausedFor = Math.max(0L, now - pausedAt);
                            pauseState.pausedAt = -1L;
                        }
                    }
                    long interval = ((SettingsStore) gnss.store).settings().interval;
                    long maxAge = LocationEngine.maxFixAge();
                    GnssState fixState = (GnssState) gnss.state;
                    long lastFixAt;
                    synchronized (fixState) {
                        lastFixAt = fixState.lastFixAt;
                    }
                    boolean fromGnss = (FixSource) ((LocationSource) gnss.source).owner.tracking.settings().source
                            == FixSource.GNSS;
                    // isFixStale weighs the interval, maximum fix age, last fix time, whether the
                    // source is GNSS and the pause length. Only a stale result requests a fix,
                    // seeded with the last known location.
                    if (Timing.isFixStale(interval, maxAge, lastFixAt, fromGnss, pausedFor)) {
                        gnss.requestFix(((LocationSource) gnss.source).lastKnown());
                    }
                    fixChecked = true;
                }
            }
            // When the fix check did not run, the pause marker is still cleared, so an old pause
            // is not counted on a later foreground.
            if (!fixChecked) {
                GnssState state = (GnssState) gnss.state;
                synchronized (state) {
                    state.pausedAt = -1L;
                }
            }
            engine.indicator.setBusy(false);
        }
        MainActivityBridge scheduleBridge = lifecycle.host;
        LifecycleTask task = new LifecycleTask(lifecycle, 5);
        scheduleBridge.activity.uiScheduler.schedule(task);
    }

    // The activity callbacks (activationViews, built with the activity and a bridge): secondary
    // is the bridge the views post and report through.
    @Override
    public void showNotice(String message) {
        ((MainActivityBridge) secondary).showNotice(message);
    }

    /**
     * Returns 1 when the tile is stored and 2 on any failure, including a missing tile root.
     */
    public int writeTileFile(String tileKey, int zoom, CachedValue record) {
        Path temp = null;
        try {
            File file = tileFileForZoom(zoom, tileKey);
            if (file == null) {
                return 2;
            }
            Files.createDirectories(file.getParentFile().toPath());
            // The temp file sits in the target directory, so the ATOMIC_MOVE below stays on one
            // file system.
            temp = Files.createTempFile(file.getParentFile().toPath(), "tile-", ".tmp");
            byte[] encoded = RecordCodec.encodeTile(tileKey, record);
            try (FileOutputStream stream = new FileOutputStream(temp.toFile())) {
                stream.write(encoded);
                // The data is synced to disk before verification and the rename, so a crash cannot
                // leave the final name pointing at unsynced bytes.
                stream.getFD().sync();
            }
            // The bytes are read back from disk and checked against the record before they replace
            // the existing tile.
            RecordCodec.verifyTile(tileKey, readTile(temp), record);
            // Readers see either the old tile or the complete new one, never a partial write.
            Files.move(temp, file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            // loadTile passes lastModified to the decoder, so the record's time is stored in the
            // file timestamp.
            file.setLastModified(record.timestamp);
            // Removing the v1 copy is done on a best-effort basis. A failure here does not undo
            // the stored tile.
            try {
                File legacy = legacyTileFile(tileKey);
                if (legacy != null) {
                    Files.deleteIfExists(legacy.toPath());
                }
            } catch (IOException | RuntimeException ignored) {
            }
            pruneTileCache(file.getParentFile(), file);
            return 1;
        } catch (IOException | RuntimeException | LinkageError e) {
            return 2;
        } finally {
            // After a successful move the temp path is gone and this does nothing. After a failure
            // it removes the leftover temp file.
            if (temp != null) {
                try {
                    Files.deleteIfExists(temp);
                } catch (IOException | RuntimeException ignored) {
                }
            }
        }
    }

    /**
     * Room-style open path. A per-path thread lock serializes opens in this process. A file lock
     * is added only for the first, not yet configured open of an on-disk database.
     */
    @Override
    public DatabaseConnection openDatabase(String fileName) {
        try {
            DatabaseConfig config = (DatabaseConfig) this.secondary;
            // ":memory:" is kept as is. Any other name is resolved against the context's database
            // directory.
            if (!fileName.equals(":memory:")) {
                fileName = config.configuration.context.getDatabasePath(fileName).getAbsolutePath();
            }
            // No file lock is requested once the config is configured or while it is initializing,
            // nor for in-memory databases.
            NamedFileLock openLock = new NamedFileLock(fileName,
                    !config.configured && !config.initializing && !fileName.equals(":memory:"));
            ReentrantLock threadLock = openLock.mutex;
            // The thread lock is taken before the file lock and released after it in the outer
            // finally, so the two are always released in reverse order.
            threadLock.lock();
            try {
                AppSupport fileLock = openLock.fileLock;
                if (fileLock != null) {
                    try {
                        fileLock.lockFile();
                    } catch (Throwable error) {
                        throw new IllegalStateException("Unable to open database '" + fileName
                                + "'. Was a proper path / name used in Room's database builder?", error);
                    }
                }
                try {
                    // initializing is set only while configureDatabase runs. An open that arrives
                    // during that window comes from the initialization itself, and it fails here
                    // instead of configuring twice.
                    if (config.initializing) {
                        throw new IllegalStateException("Recursive database initialization detected. Did you try to use the database instance during initialization? Maybe in one of the callbacks?");
                    }
                    DatabaseConnection connection = ((DatabaseDriver) this.primary).openDatabase(fileName);
                    if (!config.configured) {
                        try {
                            // The flag is cleared in finally, so a failed configuration does not
                            // block later opens.
                            config.initializing = true;
                            config.configureDatabase(connection);
                        } finally {
                            config.initializing = false;
                        }
                    } else {
                        // Opens after configuration reapply the journal mode. They then pick
                        // synchronous NORMAL under write-ahead logging and FULL otherwise, before
                        // the onOpen callbacks run.
                        DatabaseConfig.applyJournalMode(connection);
                        if (config.configuration.journalMode == JournalMode.WRITE_AHEAD_LOGGING) {
                            DatabaseConfig.execSql(connection, "PRAGMA synchronous = NORMAL");
                        } else {
                            DatabaseConfig.execSql(connection, "PRAGMA synchronous = FULL");
                        }
                        config.callbacks.onOpen(connection);
                    }
                    return connection;
                } finally {
                    // The file lock covers only open and configuration. Closing the channel
                    // releases it, and clearing secondary lets lockFile lock again next time.
                    if (fileLock != null) {
                        FileChannel channel = (FileChannel) fileLock.secondary;
                        if (channel != null) {
                            try {
                                channel.close();
                            } finally {
                                fileLock.secondary = null;
                            }
                        }
                    }
                }
            } finally {
                threadLock.unlock();
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Button and checkbox are disabled before the save starts, so a second tap cannot queue
     * another write. The value saved is the checkbox state at this moment.
     */
    public void saveFinal73(Button button, Runnable onSaved) {
        button.setEnabled(false);
        CheckBox checkBox = (CheckBox) this.primary;
        checkBox.setEnabled(false);
        AppSupport settingsAccess = (AppSupport) this.secondary;
        boolean checked = checkBox.isChecked();
        SaveCallback callback = new SaveCallback(this, button, onSaved, 0);
        RuntimeServiceHub settings = ((MainActivityBridge) settingsAccess.primary).activity.settings;
        CompletionTask completion = new CompletionTask(2, settingsAccess, callback);
        settings.runSave("activation-final-73-save", new DeferredAction4(settings, checked, 3), completion);
    }

    /**
     * USB attach intents log the device and refresh the radio first. Every non-null intent is then
     * routed.
     */
    public void handleIntent() {
        MainActivity activity = (MainActivity) this.primary;
        Holder router = activity.intentRouter;
        Intent intent = activity.getIntent();
        MainActivity host = ((MainActivityBridge) router.second).activity;
        if (intent == null) {
            return;
        }
        if ("android.hardware.usb.action.USB_DEVICE_ATTACHED".equals(intent.getAction())) {
            UsbDevice device = (UsbDevice) Parsing.usbDevice(intent);
            ActivityServices services = host.services;
            ((ActivityBinding) services.dispatcher).logEvent(
                    "USB attached: ".concat(device == null ? "unknown device" : UsbAudioUtils.describeUsbDevice(device)));
            ((RuntimeServiceHub) services.runtime).refreshRadio(false);
        }
        // The intent router is the activation dialog's intent step (kept as the controllers' intent
        // state): an "open selected activation location" intent opens its workspace once.
        ActivationUtils.handleOpenActivationIntent(intent, (ActivationDialogController) host.controllers.intentState,
                ((ActivityBinding) host.services.dispatcher).now());
        // An operation simulation request runs with the activity as the simulator's host.
        host.operationSimulation.maybeRunIntent(intent);
    }

    public ScrollPanel wrapInScroll(int maxHeight, LinearLayout content) {
        ScrollPanel panel = new ScrollPanel(this, (Activity) primary, maxHeight);
        panel.setFillViewport(false);
        panel.addView(content);
        return panel;
    }

    /**
     * synchronized with cancelDownload. A download cancelled before this point finds no network
     * and throws.
     */
    @Override
    public synchronized HttpURLConnection openConnection2(URL url) throws IOException {
        Network binding = (Network) primary;
        if (binding == null) {
            throw new IOException(
                    "Wi-Fi is unavailable for map download");
        }
        HttpURLConnection connection = (HttpURLConnection) binding.openConnection(new URL(ServerRedirect.url(url.toString())));
        // The connection is kept so cancelDownload can disconnect it from another thread.
        secondary = connection;
        return connection;
    }

    public void showTextScreen(String message) {
        MainActivity activity = (MainActivity) primary;
        TextView view = new TextView(activity);
        view.setText(message);
        view.setGravity(Gravity.CENTER);
        activity.setContentView(view);
    }

    @Override
    public boolean hasConnectionPool() {
        return ((DatabaseDriver) primary).hasConnectionPool();
    }

    public void showStatus(String message) {
        ((MainActivityBridge) primary).showStatus(message);
    }

    /**
     * Runtime and linkage errors from a stop step are logged by class name only and not rethrown,
     * so one failing step does not stop the others. Logging failures are swallowed as well.
     */
    public void runGlobalStop(Runnable action, String phase) {
        try {
            action.run();
        } catch (RuntimeException | LinkageError error) {
            String message = "Global Stop "
                    + phase
                    + " failed: "
                    + error.getClass().getSimpleName();
            try {
                MainActivity activity = (MainActivity) ((AppSupport) ((Holder) secondary).second).primary;
                ((ActivityBinding) activity.services.dispatcher)
                        .log(message);
            } catch (RuntimeException | LinkageError ignored) {
            }
        }
    }

    /**
     * The GNSS hold that the activation dialogs take while they may need a fix. GNSS is
     * reference-counted under the state lock. Only the 0-to-1 step starts it, and start runs
     * outside the lock.
     */
    public void acquireLock() {
        GnssMonitor gnss = ((MainActivityBridge) primary).activity.locationServices.engine.gnss;
        GnssState state = (GnssState) gnss.state;
        boolean first;
        synchronized (state) {
            state.holders = state.holders + 1;
            first = state.holders == 1;
        }
        if (!first) {
            return;
        }
        gnss.start();
    }

    /**
     * Any runtime or linkage failure reports the network as unavailable after logging. A blank
     * message is logged as "no detail".
     */
    public boolean isNetworkAvailable() {
        try {
            return ((NetworkProbe) primary).isAvailable();
        } catch (RuntimeException | LinkageError error) {
            try {
                MessageListener log = (MessageListener) this.secondary;
                String message = error.getMessage();
                log.onMessage("Network availability check failed: "
                        + error.getClass().getSimpleName() + ": "
                        + (message == null || message.trim().isEmpty() ? "no detail" : message));
            } catch (RuntimeException | LinkageError ignored) {
            }
            return false;
        }
    }

    /**
     * The newest GNSS fix as a LatLon, for the activation dialog's nearby lookup (TaskSupplier kind
     * 0); null while GNSS has given no fix, which the GNSS-only lookup reports as unavailable.
     */
    public LatLon loadLocation() {
        Location fix = ((MainActivityBridge) primary).activity.locationServices.engine.gnss.lastFix;
        return fix == null ? null : new LatLon(fix.getLatitude(), fix.getLongitude());
    }

    public void releaseGnss() {
        GnssMonitor gnss = ((MainActivityBridge) primary).activity.locationServices.engine.gnss;
        GnssState state = (GnssState) gnss.state;
        boolean last = false;
        // The count never drops below zero; a release at zero does nothing. Only the 1-to-0 step
        // stops GNSS.
        synchronized (state) {
            int holders = state.holders;
            if (holders > 0 && (state.holders = holders - 1) == 0) {
                last = true;
            }
        }
        if (!last) {
            return;
        }
        gnss.stop();
    }

    @Override
    public void refresh() {
        ((MainActivityBridge) secondary).post(new HostTask(this, 0));
    }

    public void styleDialogButtons(AlertDialog dialog,
                                   int closeWidthDp) {
        Theme c = (Theme) secondary;
        c.applyTo(dialog);

        // Baseline alignment in the button bar is turned off when the positive button sits in a
        // LinearLayout.
        View positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (positive != null
                && positive.getParent() instanceof LinearLayout) {
            ((LinearLayout) positive.getParent()).setBaselineAligned(false);
        }

        // Only negative and neutral buttons get the non-primary style here.
        for (int which : new int[]{
                DialogInterface.BUTTON_NEGATIVE,
                DialogInterface.BUTTON_NEUTRAL}) {
            Button button = dialog.getButton(which);
            if (button != null) {
                c.styleButton(button, false);
            }
        }
        resizeDialog(dialog, closeWidthDp);

        View decorView = dialog.getWindow().getDecorView();
        // The tag marks a decor view that already has the resize listener. Repeated styling must
        // not add a second one.
        if (decorView.getTag(R.id.menu_dialog_resize) != null) {
            return;
        }
        decorView.setTag(R.id.menu_dialog_resize, Boolean.TRUE);
        decorView.addOnLayoutChangeListener(new DialogResizer(this, dialog, closeWidthDp));
    }

    @Override
    public ProgressHandle openProgress(ProgressRequest request) {
        return ((MainActivityBridge) secondary).openProgress(
                request.title, request.message, request.max, request.indeterminate, request.cancelable, request.tag);
    }

    public void applyButtonStyle(Button button, int strokeDp) {
        ((ButtonStyler) ((MainActivityBridge) primary).activity.services.buttons).apply(button, strokeDp);
    }

    /**
     * Queries a one-second window, 23:59:59 to 23:59:59 on one date. Only a thrown LotwReportException
     * matters; the parsed report is discarded.
     */
    public void checkLotwAccount(
            long longInRequest,
            String username,
            String password,
            String callsign) throws LotwReportException {
        if (longInRequest > 0L) {
            String longInRequestStr = DateText.format(DateText.DATE, longInRequest);
            fetchLotwReport(
                    username,
                    password,
                    callsign,
                    "",
                    longInRequestStr,
                    longInRequestStr,
                    "&qso_starttime=23%3A59%3A59&qso_endtime=23%3A59%3A59",
                    false);
            return;
        }
        Diagnostics.warn("LoTW account check needs app time.");
    }

    public void showDialog(AlertDialog dialog) {
        MainActivityBridge b = (MainActivityBridge) primary;
        b.showDialog(dialog);
    }

    /** Gives a shown dialog the app's colours (primary is the bridge). */
    public void styleDialog(AlertDialog dialog) {
        ((ActivityBinding) ((MainActivityBridge) primary).activity.controllers.ui).styleDialog(dialog);
    }

    /**
     * Before a form is shown inline in a panel instead of as a dialog: the dialog in front, if any,
     * is dismissed and none is tracked, so the inline form is what the operator sees.
     */
    public void prepareInline() {
        ((MainActivityBridge) primary).setActiveDialog(null);
    }

    /** A line for the operator: it goes to the log shown in the status panel. */
    public void report(String message) {
        ((MainActivityBridge) primary).logMessage(message);
    }

    /** resizeDialog under the name the LoTW backup dialog calls it by. */
    public void fitDialogWidth(AlertDialog dialog, int maxWidthDp) {
        resizeDialog(dialog, maxWidthDp);
    }

    @Override
    public void closeProgress(ProgressHandle handle, String message) {
        ((MainActivityBridge) secondary).closeProgress(handle, message);
    }

    public void publishReport(LotwReport report) {
        ReportPipeline pipeline = (ReportPipeline) this.primary;
        ReportHost host = (ReportHost) pipeline.host;
        ReportTask task = new ReportTask(13, pipeline, report);
        ((MainActivityBridge) host.binding.host).post(task);
    }

    /**
     * One step of the operator's global Stop (the stop form: primary is the TxCoordinator,
     * secondary the SupportAction whose support reaches the activity). A failing step is logged
     * with its label and does not keep the later steps from running.
     */
    public void runStep(Runnable step, String label) {
        try {
            step.run();
        } catch (RuntimeException | LinkageError failure) {
            try {
                MainActivity activity = (MainActivity) ((SupportAction) secondary).support.primary;
                ((ActivityBinding) activity.services.station).logMessage("Stop step failed: " + label + ": " + failure);
            } catch (RuntimeException | LinkageError logFailure) {
                // Logging must not keep the later stop steps from running.
            }
        }
    }

    // The QSO TX context (primary the bridge) is the session of the local TX display that
    // QsoTransmitter's DecodeClassifier drives, as CallHandler is for the CQ transmission: the
    // transmitted message is shown in the local TX history and removed again on cancellation.
    @Override
    public Candidate open(TxRequest request) {
        return ((MainActivityBridge) primary).logTxHistoryEntry(request.message, request.mode,
                request.generation, request.offsetHz, request.slot, request.partner);
    }

    @Override
    public void attach(Candidate shown, String reason) {
        ((MainActivityBridge) primary).removeLocalTxHistory(shown, reason);
    }

    /** The decode list is drawn again, so it shows the local TX history as it is now. */
    @Override
    public void reset() {
        ((MainActivityBridge) primary).refreshDecodes();
    }

    @Override
    public void showMessage(String message) {
        ((MainActivityBridge) primary).logMessage(message);
    }

    @Override
    public boolean accept(DispatchRunnable4 task) {
        return ((MainActivityBridge) primary).post(task);
    }

    /**
     * Hands the outcome of a QSO transmission (the frame sent, its contact, whether it went out
     * completely) to the main thread, where RadioTask kind 13 queues the frame as the active draft
     * on the TX coordinator and, when the QSO session still matches the contact, completes or
     * closes out the QSO.
     */
    public void postTxResult(TypedSourceKey result) {
        // The QSO TX context: primary is the bridge (QsoTransmitter's qsoContext).
        MainActivityBridge bridge = (MainActivityBridge) primary;
        MainActivity activity = bridge.activity;
        CqTransmitBridge txBridge = new CqTransmitBridge((TxAudioHost) activity.components.txHost);
        LogbookRepository target = new LogbookRepository(activity.txCoordinator, activity.qsoSession, txBridge);
        bridge.post(new RadioTask(13, target, result));
    }

    /**
     * The QSO state of the activation dialog's session (primary is the bridge): the activity's
     * reply queue and QSO session, whose running QSO the queue panel's change key follows.
     */
    public ResultPair2 status() {
        MainActivity activity = ((MainActivityBridge) primary).activity;
        return new ResultPair2(activity.queue, activity.qsoSession);
    }

    public void startAutoCq() {
        // The QSO TX context: primary is the bridge (QsoTransmitter's qsoContext).
        MainActivityBridge bridge = (MainActivityBridge) primary;
        AutoCq autoCq = bridge.activity.autoCq;
        SharedAction action = new SharedAction(7, bridge);
        CqPlan plan = autoCq.plan();
        bridge.post(new CqTask(plan, autoCq, action, 9));
    }

    public long currentTime() {
        return ((MainActivityBridge) ((UiBinding) secondary).host).currentTime();
    }

    /**
     * The app's corrected UTC clock in milliseconds, which the transmit path compares with slot
     * deadlines; read through the bridge in primary, as TypedLongSupplier kind 0 reads it.
     */
    public long getElapsed() {
        return ((MainActivityBridge) primary).getClockMillis();
    }

    @Override
    public boolean post(Runnable task) {
        return ((MainActivityBridge) secondary).post(task);
    }

    /**
     * A null iterable does nothing. A non-unique SQL error on any entity stops the loop, and
     * entities before it stay written.
     */
    public void upsertAll(DatabaseConnection connection, Iterable entities) {
        if (entities != null) {
            for (Object entity : entities) {
                try {
                    ((Clock) primary).insert(connection, entity);
                } catch (SQLException e) {
                    ignoreUniqueViolation(e);
                    ((OperatorUtils) this.secondary).update(connection, entity);
                }
            }
        }
    }

    /**
     * Any Throwable from setup, checked ones included, leaves through sneakyThrow.
     */
    public void initializeApp() {
        try {
            MainActivity activity = (MainActivity) primary;
            Bundle savedInstanceState = (Bundle) secondary;
            // The slots that the activity's readers use as an ActivityBinding all get the one
            // binding on the activity's bridge, so they share its log, clock and activation. The
            // slots of other types are filled where their objects are built below.
            if (activity.controllers == null) {
                activity.controllers = new ControllerSet();
            }
            ActivityBinding sharedBinding = new ActivityBinding(new MainActivityBridge(activity, 0), 0);
            ControllerSet controllers = activity.controllers;
            controllers.ui = sharedBinding;
            controllers.sessionBinding = sharedBinding;
            controllers.operationUi = sharedBinding;
            controllers.uiBinding = sharedBinding;
            controllers.mainBinding = sharedBinding;
            controllers.activityBinding = sharedBinding;
            controllers.audioBinding = sharedBinding;
            controllers.operating = sharedBinding;
            controllers.eventBinding = sharedBinding;
            controllers.messages = sharedBinding;
            controllers.identity = sharedBinding;
            controllers.logging = sharedBinding;
            activity.services.dispatcher = sharedBinding;
            activity.services.network = sharedBinding;
            activity.services.refresher = sharedBinding;
            activity.services.activations = sharedBinding;
            activity.services.binding = sharedBinding;
            activity.services.host = sharedBinding;
            activity.services.modeDispatcher = sharedBinding;
            activity.services.station = sharedBinding;
            // The activity's slots that readers use as the shared binding (bindings, bindingHost,
            // host.scope) get the same one.
            activity.slots.activityBinding = sharedBinding;
            activity.slots.scope = sharedBinding;
            // The TX offset control, read as txOffsetControl and, where only its gate matters, as
            // offsetLock.
            OffsetControl offsetControl = new OffsetControl(sharedBinding.bridge);
            activity.txOffsetControl = offsetControl;
            activity.offsetLock = offsetControl;
            // The internet monitor reports through the network binding; NetworkTaskRunner starts
            // and stops it.
            activity.internetMonitor = new ConnectivityMonitor(activity, activity.services,
                    new StateBridge((ActivityBinding) activity.services.network));
            // The activity's permission requests: the microphone request the startup sequence and
            // the receive calibration launch while RECORD_AUDIO is missing, the location request,
            // and the flag of a request in flight; the permission results reach it as serviceStatus.
            if (activity.audioPermission == null) {
                activity.audioPermission = new ServiceStatus(activity, sharedBinding.bridge,
                        new PickerLauncher(activity.callbackPoller, 4), new PickerLauncher(activity.callbackPoller, 0));
            }
            activity.serviceStatus = activity.audioPermission;
            // The status area, the clock host and the main panel of the operating screen work on
            // the same bridge.
            StatusCoordinator statusArea = new StatusCoordinator(sharedBinding.bridge);
            controllers.status = statusArea;
            // The operating screen's coordinator (panel redraws, the dialog in front, the
            // operating-state save) works for the same bridge; the activity reads it under both
            // names.
            // The UI thread's handler, which the clock, the radio failures and the posted tasks use.
            if (activity.handler == null) {
                activity.handler = new Handler(Looper.getMainLooper());
            }
            Coordinator screenCoordinator = new Coordinator(sharedBinding.bridge, sharedBinding);
            controllers.coordinator = screenCoordinator;
            activity.coordinator = screenCoordinator;
            // The radio link: its status goes to the same status area; the owner's state machine
            // runs on its own radio-state thread.
            if (activity.radioConnection == null) {
                activity.radioConnection = new RadioConnection(sharedBinding.bridge, sharedBinding.bridge,
                        new RadioOwner(new RadioOwner.Core(new RadioStateMachine(new RadioStateThread()))));
            }
            // The station ignore list's host, which the operating screen's CQ and station code
            // reach as components.logger: its store keeps the ignored stations (the clock host
            // takes it when built, just below).
            if (activity.ignoreList == null) {
                activity.ignoreList = new AppLogger(sharedBinding.bridge, new TxSlotTracer(0),
                        new SpotCacheManager(new RuntimeServiceHub(sharedBinding.bridge)));
            }
            // The TX commitment lock (SessionAdapter's lock form): the TX offset and window changes
            // run under it; the clock host takes it when built, just below.
            if (activity.sessionAdapter == null) {
                activity.sessionAdapter = new SessionAdapter(28);
            }
            ClockHost screenClock = new ClockHost(sharedBinding.bridge);
            controllers.clockHost = screenClock;
            controllers.stationPanel = screenClock;
            activity.services.clock = screenClock;
            activity.services.clockHost = screenClock;
            activity.services.secondFeed = screenClock;
            activity.services.settings = sharedBinding;
            // The shared binding's host is this clock host (the diagnostics export reaches the activity
            // and the app module through it); the module's hub lists the diagnostics report's sections.
            sharedBinding.host = screenClock;
            screenClock.app = new AppModule(new RuntimeServiceHub(4, new ArrayList<>(Arrays.asList(
                    new DiagnosticsReport2(0, activity), new DiagnosticsReport2(1, activity),
                    new DiagnosticsReport2(2, sharedBinding))), sharedBinding.bridge, false));
            // The GPS clock and the main panel ask the same host whether TX is locked and for the offset.
            activity.txOffsetController = screenClock;
            MainPanelController mainPanel = new MainPanelController(sharedBinding.bridge);
            controllers.panel = mainPanel;
            activity.services.panelController = mainPanel;
            activity.services.owner = mainPanel;
            // The screen's panel, host and status where the CQ cycle and the slot finder read them.
            activity.ui.panel = mainPanel;
            activity.ui.mainPanel = mainPanel;
            activity.ui.host = new OperatorPanelHost(sharedBinding.bridge);
            activity.ui.status = new StatusPresenter(sharedBinding);
            // The TX-lock hub: its target is the bridge that the USB device tasks reach it by.
            controllers.runtimeHub = new RuntimeServiceHub(sharedBinding.bridge);
            // The same hub as the radio hub a session restore redraws the radio through.
            controllers.radioHub = controllers.runtimeHub;
            // The screen's command queue, whose messages (the TX offset lock's among them) the
            // operator sees on the status line.
            controllers.commandQueue = new ScreenCommandQueue(sharedBinding);
            // The activity's runtime session gets the same parts: the shared binding as host, the
            // hub as first feed (its readers reach the activity through its bridge target), the
            // clock host as second feed and the main panel as owner.
            activity.session.host = sharedBinding;
            activity.session.firstFeed = controllers.runtimeHub;
            activity.session.secondFeed = screenClock;
            // The activity's runtime is the same hub: the CQ cycle and its transmit read the selected
            // decode slot from it, and the transmit's sample callback hands audio on through its bridge.
            activity.runtime = (RuntimeServiceHub) controllers.runtimeHub;
            activity.session.owner = mainPanel;
            // The activity's foreground state (running), which onForeground sets.
            activity.lifecycleRunner = new LifecycleRunner(sharedBinding.bridge);
            // The one TX reservation and slot claim, which the QSO transmit context releases.
            if (activity.txCoordinator == null) {
                activity.txCoordinator = new TxCoordinator();
            }
            // The radio session that the attach and the transmit path key, built once and logging
            // to the activity's log; radioSession names the same session.
            // Built before the radio runtime's stop hook, which closes it, and
            // before the TX control, which keys its state.
            if (activity.radioRuntime == null) {
                // A runtime handed over from the activity this one replaces is taken up again.
                activity.radioRuntime = activity.syncSession.runtime != null ? activity.syncSession.runtime
                        : new RadioSession(new LogForwarder((ActivityBinding) activity.services.dispatcher, 0));
            }
            if (activity.radioSession == null) {
                activity.radioSession = activity.radioRuntime;
            }
            // The operator-facing TX control over that coordinator; its notes go to the activity log.
            if (activity.txController == null) {
                activity.txController = new TxController(activity.txCoordinator, activity.radioRuntime,
                        sharedBinding.bridge::logMessage);
            }
            // The station/grid panel, read by the grid apply button through the activity's panel set.
            if (activity.panels == null) {
                activity.panels = new PanelSet();
            }
            if (activity.views.stationPanel == null) {
                activity.views.stationPanel = new StationPanel(new ScreenCoordinator(activity, sharedBinding.bridge));
            }
            activity.panels.stationPanel = activity.views.stationPanel;
            // The panels' UI hub is the TX-lock hub on the shared bridge (its target is that bridge).
            activity.panels.hub = controllers.runtimeHub;
            // Its other slots as the activity's session has them: the TX-lock hub (grid field
            // refresh) as first feed and the main panel as owner.
            activity.panels.firstFeed = controllers.runtimeHub;
            activity.panels.owner = mainPanel;
            activity.panels.mainPanel = mainPanel;
            // The status host the receive audio checks refresh is the screen's clock host.
            activity.panels.statusHost = screenClock;
            // The spots list selection that the spot events clear.
            if (activity.views.spotList == null) {
                activity.views.spotList = new ActivationSetListPanel();
            }
            // The TX-unavailable status is the coordinator's safety inhibit, as the TX controller holds it.
            activity.txStatus = activity.txController.safetyInhibit;
            // The automatic CQ is the coordinator's CQ worker; the "automatic CQ" shutdown step closes it.
            if (activity.autoCq == null) {
                activity.autoCq = new AutoCq(activity.txCoordinator.worker, activity);
            }
            // The alert beeps (TX watchdog stop). They are optional, and a device whose tone stream
            // cannot be opened gets none.
            if (activity.views.txAlert == null) {
                try {
                    activity.views.txAlert = new AlertPlayer(
                            new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME),
                            activity.mainHandler);
                } catch (RuntimeException toneUnavailable) {
                    sharedBinding.bridge.logMessage("Alert tones unavailable: " + toneUnavailable.getMessage());
                }
            }
            // The transient spots list starts closed.
            if (activity.views.transientSpots == null) {
                activity.views.transientSpots = new TransientSpotsPanel();
            }
            // The slot of the last CQ sent, none yet; CqTransmitTask reads and sets it under its lock.
            if (activity.lastCqSlot == null) {
                activity.lastCqSlot = new CachedValue(null, -1L);
            }
            if (activity.components == null) {
                activity.components = new ActivityBridge(activity, 0);
            }
            ActivityBridge components = activity.components;
            components.host = sharedBinding.bridge;
            components.binding = sharedBinding;
            components.activityBinding = sharedBinding;
            components.activityService = sharedBinding;
            components.notifier = sharedBinding;
            // The main panel that the startup sequence and the panel actions reach it by.
            components.mainPanel = mainPanel;
            components.logger = activity.ignoreList;
            // The station's own position and clock, which the station details read (also as
            // txControl, for its PSK Reporter section).
            HostComponent station = new HostComponent();
            station.bridge = sharedBinding.bridge;
            components.station = station;
            components.txControl = station;
            components.activations = sharedBinding;
            // The TX-lock hub again: its readers there take the permission and TX-lock steps on it.
            components.services = controllers.runtimeHub;
            // And the activity's runtime services: the receive loop and radio monitor stops below
            // reach the activity through its bridge target.
            activity.services.runtime = controllers.runtimeHub;
            // The palette of the activity's theme (nothing set it before); the panels built
            // below draw with it.
            if (activity.views.colorPalette == null) {
                activity.views.colorPalette = ThemeColors.forContext(activity);
            }
            // The recent-QSO log panel, kept on the views for the operating screen and on the
            // components for the menu's log action (ActionListener).
            LogPanel logPanel = new LogPanel(activity, activity.views.colorPalette, sharedBinding);
            activity.views.logPanel = logPanel;
            components.logPanel = logPanel;
            ExecutorPool pool = ((BelletoApplication) activity.getApplication()).executors;
            BoundExecutor cleanupExecutor = new BoundExecutor(1, pool, ExecutorKind.RUNTIME_CLEANUP);
            DispatcherTask shutdownLog = new DispatcherTask((ActivityBinding) activity.services.dispatcher, 1);
            AppSupport cleanupRunner = new AppSupport(activity, cleanupExecutor);
            SyncSession tuning = activity.syncSession;
            // The registry's finish completes the startup's cleanup session, which lets an activity
            // waiting for this runtime's cleanup start.
            tuning.listener = (RadioSession2) ((BelletoApplication) activity.getApplication()).processEvents.state;
            ActionConsumer3 tuningStop = new ActionConsumer3(6, tuning);
            // Stops are registered in this order. The two boolean flags differ from step to step
            // and are kept as given.
            activity.shutdownRegistry = new ShutdownRegistry(shutdownLog, cleanupRunner, tuningStop);
            activity.shutdownRegistry.registerShutdownHook("frequency changes", new CloseResourceTask(activity, 0));
            activity.shutdownRegistry.registerRuntimeHook("manual Tune", new CloseResourceTask(activity, 2), true, true);
            activity.shutdownRegistry.registerRuntimeHook("automatic Tune", new CloseResourceTask(activity, 11), true, true);
            activity.shutdownRegistry.registerRuntimeHook("SWR Sweep", new CloseResourceTask(activity, 20), true, true);
            activity.shutdownRegistry.registerRuntimeHook("settings writes", new CloseResourceTask(activity, 23), true, true);
            ShutdownRegistry registry = activity.shutdownRegistry;
            UiScheduler uiScheduler = activity.uiScheduler;
            registry.registerRuntimeHook("UI task scheduler", new SchedulerStop(uiScheduler), false, false);
            activity.shutdownRegistry.registerRuntimeHook("QSO transmit tasks", new CloseResourceTask(activity, 24), false, false);
            activity.shutdownRegistry.registerRuntimeHook("background tasks", new CloseResourceTask(activity, 25), false, false);
            activity.shutdownRegistry.registerRuntimeHook("TX opportunity delivery coverage", new CloseResourceTask(activity, 27), false, false);
            activity.shutdownRegistry.registerRuntimeHook("network tasks", new CloseResourceTask(activity, 28), false, false);
            activity.shutdownRegistry.registerRuntimeHook("audio slot finder", new CloseResourceTask(activity, 8), false, false);
            activity.shutdownRegistry.registerRuntimeHook("UI performance monitor", new CloseResourceTask(activity, 17), false, false);
            activity.shutdownRegistry.registerRuntimeHook("periodic UI task", new CloseResourceTask(activity, 26), false, false);
            activity.shutdownRegistry.registerRuntimeHook("PSK reporting", new CloseResourceTask(activity, 29), false, false);
            activity.shutdownRegistry.registerRuntimeHook("time acquisition", new ActivityStep(activity, 0), false, false);
            activity.shutdownRegistry.registerRuntimeHook("CW receive", new ActivityStep(activity, 1), false, false);
            ActivityServices services = activity.services;
            activity.shutdownRegistry.registerRuntimeHook("receive loop", new RuntimeStop((RuntimeServiceHub) services.runtime, 1), false, false);
            activity.shutdownRegistry.registerRuntimeHook("waterfall", new ActivityStep(activity, 2), false, false);
            activity.shutdownRegistry.registerRuntimeHook("transmit meter dialog", new ActivityStep(activity, 3), false, false);
            activity.shutdownRegistry.registerRuntimeHook("activity UI", new CloseResourceTask(activity, 1), false, false);
            activity.shutdownRegistry.registerShutdownHook("common dialogs", new CloseResourceTask(activity, 3));
            activity.shutdownRegistry.registerShutdownHook("Spots surface", new CloseResourceTask(activity, 4));
            activity.shutdownRegistry.registerRuntimeHook("space weather", new CloseResourceTask(activity, 5), false, false);
            activity.shutdownRegistry.registerRuntimeHook("space weather persistence", new CloseResourceTask(activity, 6), true, true);
            activity.shutdownRegistry.registerRuntimeHook("activation catalogs", new CloseResourceTask(activity, 7), false, false);
            activity.shutdownRegistry.registerRuntimeHook("radio monitor", new RuntimeStop((RuntimeServiceHub) services.runtime, 0), false, false);
            activity.shutdownRegistry.registerRuntimeHook("internet monitor", new NetworkTaskRunner((ActivityBinding) services.network, 0), false, false);
            activity.shutdownRegistry.registerRuntimeHook("spot monitor", new NetworkStop((ActivityBinding) services.network, 1), false, false);
            activity.shutdownRegistry.registerRuntimeHook("activity spot poller", new CloseResourceTask(activity, 9), false, false);
            activity.shutdownRegistry.registerRuntimeHook("POTA activation spotter", new CloseResourceTask(activity, 10), false, false);
            activity.shutdownRegistry.registerRuntimeHook("data backups", new NetworkTaskRunner((ActivityBinding) services.network, 2), false, false);
            ShutdownRegistry cqRegistry = activity.shutdownRegistry;
            AutoCq autoCq = activity.autoCq;
            cqRegistry.registerRuntimeHook("automatic CQ", new ObjectTask(4, autoCq), false, false);
            activity.shutdownRegistry.registerRuntimeHook("decode engine", new CloseResourceTask(activity, 12), false, false);
            activity.shutdownRegistry.registerRuntimeHook("recorder", new CloseResourceTask(activity, 13), true, true);
            activity.shutdownRegistry.registerRuntimeHook("encoder", new CloseResourceTask(activity, 14), false, false);
            activity.shutdownRegistry.registerShutdownHook("settings callbacks", new CloseResourceTask(activity, 15));
            activity.shutdownRegistry.registerRuntimeHook("QSO likelihood persistence", new CloseResourceTask(activity, 16), true, true);
            activity.shutdownRegistry.registerRuntimeHook("operating persistence", new CloseResourceTask(activity, 18), true, true);
            ShutdownRegistry radioRegistry = activity.shutdownRegistry;
            RadioSession runtime = activity.radioRuntime;
            radioRegistry.registerRuntimeHook("radio runtime", new RadioStop(runtime), true, true);
            activity.shutdownRegistry.registerShutdownHook("radio discovery", new CloseResourceTask(activity, 19));
            activity.shutdownRegistry.registerShutdownHook("radio device events", new CloseResourceTask(activity, 21));
            activity.shutdownRegistry.registerRuntimeHook("diagnostic log", new CloseResourceTask(activity, 22), true, false);
            BoundExecutor generalExecutor = new BoundExecutor(1, pool, ExecutorKind.GENERAL_IO);
            activity.generalIo = new GuardedExecutor(generalExecutor, new ActivityStep(activity, 5));
            BoundExecutor networkExecutor = new BoundExecutor(1, pool, ExecutorKind.NETWORK_IO);
            activity.networkIo = new GuardedExecutor(networkExecutor, new ActivityStep(activity, 6));
            activity.storageIo = new BoundExecutor(1, pool, ExecutorKind.STORAGE_IO);
            SharedAction executorShutdown = new SharedAction(4, pool);
            RadioSession radioRuntime = activity.radioRuntime;
            KindedTask radioLog = new KindedTask(8, (ActivityBinding) activity.services.dispatcher);
            BoundExecutor storageExecutor = activity.storageIo;
            Handler handler = activity.handler;
            ObjectTask handlerPost = new ObjectTask(20, handler);
            DispatcherLog radioFailures = new DispatcherLog((ActivityBinding) activity.services.dispatcher, 0);
            if (radioRuntime == null) {
                Checks.fail("Activity component dependencies are required.");
                return;
            }
            UsbManager usbManager = (UsbManager) activity.getSystemService("usb");
            LocationManager locationManager = (LocationManager) activity.getSystemService("location");
            AudioManager audioManager = (AudioManager) activity.getSystemService("audio");
            SharedPreferences harnessPreferences = activity.getSharedPreferences("radio_io_harness", Context.MODE_PRIVATE);
            SettingsStore harnessStore = new SettingsStore(harnessPreferences, 8);
            RuntimeServiceHub settings = new RuntimeServiceHub(harnessPreferences, harnessStore);
            TaskRunner taskRunner = new TaskRunner(storageExecutor, handlerPost, radioFailures);
            SettingsStore radioStore = new SettingsStore(harnessPreferences, 12, false);
            RadioPreferences radioPreferences = new RadioPreferences(harnessPreferences);
            ActivityHelper helper = new ActivityHelper(activity, 1);
            RuntimeServiceHub usbRuntime = new RuntimeServiceHub(radioRuntime, usbManager, radioLog);
            activity.usbManager = usbManager;
            activity.usbRuntime = usbRuntime;
            // The USB attachment check (isUsbDeviceAttached) asks the USB manager once this is set.
            activity.deviceCapabilities = new DeviceCapabilities();
            activity.audioManager = audioManager;
            activity.controllers.helper = helper;
            activity.locationManager = locationManager;
            activity.preferences = harnessPreferences;
            // The station profile (callsign, grid, jurisdiction) is kept in the same preferences.
            activity.stationProfile = new OperatorProfileStore(harnessPreferences);
            // The rig profile (the radio's saved audio device) is the same store; the operating
            // settings stage their edits over the same preferences.
            activity.rigProfile = activity.stationProfile;
            activity.settingsService = new OperatingSettings(harnessPreferences);
            activity.radioPreferences = radioPreferences;
            // The per-model audio levels, kept in the same preferences; the TX telemetry and the
            // level meters read the one object under both names.
            if (activity.audioLevelSettings == null) {
                activity.audioLevelSettings = new AudioLevelSettings(harnessPreferences);
            }
            activity.audioLevels = activity.audioLevelSettings;
            activity.harnessStore = harnessStore;
            activity.settings = settings;
            // The same settings hub under the names the CQ slot, mode restore and status readers use.
            activity.settingsStore = settings;
            activity.preferenceHub = settings;
            // The activation start reads the CQ templates from the same hub.
            activity.appSupport = new AppSupport((Object) settings, (Object) null);
            // The operating core that the CQ engine, the spot tracker and the mode and frequency
            // changes work on, built once; each is one object under the names its readers use. The
            // mode controller starts on its default mode: the startup restore (TaskRunnable2)
            // changes it to the saved one.
            if (activity.queue == null) {
                activity.queue = new QsoQueueManager();
            }
            // The queue leaves out the stations on the ignore list.
            activity.queue.ignoreStore = activity.ignoreList.store;
            activity.queueManager = activity.queue;
            activity.qsoQueue = activity.queue;
            if (activity.cycleController == null) {
                activity.cycleController = new CycleController();
            }
            if (activity.spots == null) {
                activity.spots = new SpotTracker(activity.queue, activity.qsoSession);
            }
            if (activity.ftModeController == null) {
                activity.ftModeController = new FtModeController(activity.receiveHistory, activity.queue,
                        activity.qsoSession, activity.txCoordinator, activity.spots, settings, null,
                        new HistoryResetter(), activity.cycleController);
            }
            activity.modeController = activity.ftModeController;
            activity.modeState = activity.ftModeController;
            if (activity.frequencyChanger == null) {
                activity.frequencyChanger = new FrequencyChanger(activity.ftModeController);
            }
            activity.tuneController = activity.frequencyChanger;
            // The QSO panel's message-retry control, which follows the "message_retry" setting.
            if (activity.controllers.slotControl == null) {
                activity.controllers.slotControl = new ControlPanel(harnessPreferences);
            }
            // The award window's options, read from the same preferences.
            if (activity.awardWindow == null) {
                activity.awardWindow = new AwardWindow(harnessPreferences);
            }
            RuntimeServiceHub templateSettings = activity.settings;
            ActivityCallback templateCallback = new ActivityCallback(activity, 3);
            AppSupport cqTemplates = new AppSupport();
            if (templateSettings == null) {
                Checks.fail("CQ-template dependencies are required.");
                // If Checks.fail returns, throw null raises a NullPointerException, so setup never
                // goes on without the dependency.
                throw null;
            }
            cqTemplates.primary = templateSettings;
            cqTemplates.secondary = templateCallback;
            activity.cqTemplates = cqTemplates;
            RuntimeServiceHub bindingSettings = activity.settings;
            MainActivityBridge templateBridge = new MainActivityBridge(activity, 12);
            UiBinding templateBinding = new UiBinding(bindingSettings, templateBridge);
            activity.radioStore = radioStore;
            ActivityRef startupRef = new ActivityRef(activity, 25);
            activity.startupGate = new StartupGate(startupRef);
            ShutdownRegistry startupRegistry = activity.shutdownRegistry;
            StartupGate startupGate = activity.startupGate;
            startupRegistry.registerRuntimeHook("startup", new ObjectTask(21, startupGate), false, false);
            ActivityBinding locationDispatcher = (ActivityBinding) activity.services.dispatcher;
            MainActivity locationHost = locationDispatcher.bridge.activity;
            SharedPreferences locationPreferences = locationHost.preferences;
            LocationManager manager = locationHost.locationManager;
            Handler locationHandler = locationHost.handler;
            Callbacks locationCallbacks = new Callbacks(locationDispatcher);
            LocationEngine engine = new LocationEngine(locationHost, locationPreferences, manager, locationHandler, locationCallbacks);
            MainActivityBridge locationBridge = new MainActivityBridge(activity, 13);
            activity.locationServices = new LocationServices(engine, locationBridge);
            // The app state that the restore, spots and activation holders share, built once.
            if (activity.appState == null) {
                activity.appState = new AppState();
            }
            AppState appState = activity.appState;
            DispatcherHook dispatcherHook = new DispatcherHook(3, (ActivityBinding) activity.services.dispatcher);
            SharedAction networkAction = new SharedAction(3, (ActivityBinding) activity.services.network);
            ActivityCallback uiCallback = new ActivityCallback(activity, 2);
            BindingTask bindingTask = new BindingTask((ActivityBinding) activity.services.binding, 0);
            ActivityHook uiHook = new ActivityHook(activity, 6);
            DispatcherLog uiLog = new DispatcherLog((ActivityBinding) activity.services.dispatcher, 0);
            ActionConsumer3 runtimeTask = new ActionConsumer3(5, (RuntimeServiceHub) activity.services.runtime);
            UiBinding uiBinding = new UiBinding(activity, appState, dispatcherHook, networkAction, uiCallback,
                    bindingTask, uiHook, uiLog, runtimeTask);
            appState.attach(uiBinding);
            File filesDir = activity.getFilesDir();
            File logFile = new File(filesDir, "belleto-diagnostic.log");
            activity.diagnosticLog = new DiagnosticLog(logFile);
            // The logbook (the operator Room database, with the JSON-lines store as its fallback);
            // its legacy ADIF and diagnostics files are moved in from the external files folder.
            if (activity.logbookManager == null) {
                activity.logbookManager = new LogbookManager(activity, activity.preferences, filesDir,
                        activity.getExternalFilesDir(null), new ActivityLog(),
                        new LogForwarder((ActivityBinding) activity.services.dispatcher, 0));
            }
            // The operating persistence over that logbook: the completed-QSO writer, the session
            // backups, the latest-backup import and the operating-state save. Its readers take its
            // third as the SessionHost, and its state persister saves the station queue's
            // operating snapshot (the TaskRunner2 and ActionDispatcher roles read no kind).
            if (activity.operatingController == null) {
                StateExporter operatingState = new StateExporter(activity.logbookManager);
                activity.operatingController = new RadioOperatingController(activity.logbookManager, null,
                        new SessionHost(sharedBinding, activity.settings),
                        new OperatingStatePersister(operatingState, new TaskRunner2(0, activity.queue), operatingState,
                                new ActionDispatcher(0, sharedBinding.bridge)), null);
                // The session backup's writer (TaskRunnable2 kind 3), in the file the restore reads.
                activity.operatingController.listener = operatingState;
            }
            // The logbook of worked and pending QSOs that the startup load of the log refreshes, over
            // the operator database, its work on the logbook's background worker.
            activity.workedLogbook = new Logbook(new QsoRepository(sharedBinding::currentActivation),
                    activity.logbookManager.database.qsoDao, activity.logbookManager::runInBackground);
            // The teardown backup of the operating session, before the persistence closes.
            activity.shutdownRegistry.registerShutdownHook("session backup", new DeferredCleanup(sharedBinding.bridge, 19)::run);
            // The QSO completion, read as qsoCompletion, completionController and qsoController: it
            // logs a completed QSO through the operating persistence's writer, with its own pending
            // QSO log queue. Nothing in it reads its radio slot, which the constructor requires. Its
            // exchange builder reads the QSO session and the station queue and hands the built
            // record to that log queue.
            if (activity.qsoCompletion == null) {
                DecodeQueue pendingLogs = new DecodeQueue();
                activity.qsoCompletion = new QsoCompletionController(activity.qsoSession, new RadioStartupHelper(),
                        new ExchangeBuilder(activity.qsoSession, pendingLogs, activity.queue), pendingLogs, (ClockHost) controllers.clockHost,
                        activity.receiveHistory, sharedBinding.bridge, activity.operatingController);
                activity.completionController = activity.qsoCompletion;
                activity.qsoController = activity.qsoCompletion;
            }
            // The activation session in its activity form: a logged QSO is handed from it to the
            // QRZ, Club Log and LoTW uploads.
            if (activity.activationSession == null) {
                activity.activationSession = new ActivationSession2(activity);
            }
            // The persistence lifecycle over the log store, on its own worker: the logbook's QSO
            // edits and deletes queue there. It shares the operating persistence's session host.
            if (activity.radioController == null) {
                activity.radioController = new RadioOperatingController(new LogStore(activity.logbookManager.logbookWorker,
                        sharedBinding.bridge, new WorkerThread("qso-log-store")), new ActivityLogCopies(null),
                        (SessionHost) activity.operatingController.third, null);
            }
            // The QSO-change controller (its QSO mutation form) that the logbook's edit and delete
            // read under both names; its committer reloads the logbook page after a log change.
            QsoCommitter qsoCommitter = new QsoCommitter(sharedBinding.bridge, () -> {
                if (activity.views.gridLabels != null) {
                    activity.views.gridLabels.reload();
                }
            });
            activity.services.controller = new RadioDeviceController(activity.logbookManager, activity.queue,
                    activity.history, activity.qsoSession, qsoCommitter);
            activity.services.deviceController = activity.services.controller;
            // The ADIF importer and the operator database transfer, which the pickers' results
            // reach (MainActivityCallback 2, 4 and 5); both run on the operating persistence.
            activity.clockHost = new AppLogger(activity, sharedBinding, activity.operatingController);
            activity.activationSession.radioGate = new DatabaseTransfer(activity, activity.operatingController, sharedBinding,
                    new PickerLauncher(activity.callbackPoller, 2), new PickerLauncher(activity.callbackPoller, 3));
            // The TX audio side of the activity, which the activation end check asks whether a
            // transmission is busy and the TX result step reports through.
            activity.components.txHost = new TxAudioHost(sharedBinding.bridge, activity.diagnosticLog);
            activity.taskRunner = taskRunner;
            activity.dispatcher = taskRunner;
            // The screen's background work runs in one scope on the session's tracked I/O queue;
            // the "background tasks" shutdown step closes it. Readers reach it under both names.
            SwitchedCallback backgroundQueue = new SwitchedCallback(0,
                    ((BelletoApplication) activity.getApplication()).sessionRegistry, TaskType.IO);
            activity.scopedTasks = new ScopedTasks(backgroundQueue,
                    (message, error) -> ((ActivityBinding) activity.services.dispatcher).logWarning(message + ": " + error));
            activity.backgroundTasks = activity.scopedTasks;
            activity.rfPowerSetup = new RfPowerAdjuster(activity.radioRuntime, activity.usbRuntime,
                    activity.scopedTasks, new MainActivityBridge(activity, 20));
            SharedPreferences backupPreferences = activity.preferences;
            DispatcherTask backupLog = new DispatcherTask((ActivityBinding) activity.services.dispatcher, 3);
            TaskRunner backupRunner = activity.taskRunner;
            activity.backupSettings = new BackupSettings(backupPreferences, backupLog, backupRunner);
            String pendingLog;
            // The pending text is taken and cleared under the Parsing class lock, so it is
            // appended to the diagnostic log only once.
            synchronized (Parsing.class) {
                pendingLog = Parsing.pendingLog;
                Parsing.pendingLog = "";
            }
            if (!pendingLog.isEmpty()) {
                activity.diagnosticLog.append(pendingLog);
            }
            SharedPreferences likelihoodPreferences = activity.preferences;
            // The likelihood saves go through the session's tracked I/O queue, which counts and
            // logs failed submissions.
            SwitchedCallback likelihoodExecutor = new SwitchedCallback(0,
                    ((BelletoApplication) activity.getApplication()).sessionRegistry, TaskType.IO);
            DispatcherLog likelihoodLog = new DispatcherLog((ActivityBinding) activity.services.dispatcher, 0);
            long startTime = ((ActivityBinding) activity.services.dispatcher).now();
            activity.likelihoods = new LikelihoodTracker(likelihoodPreferences, likelihoodExecutor, likelihoodLog, startTime);
            // The receive and shutdown code read the same tracker under this name.
            activity.likelihoodTracker = activity.likelihoods;
            DispatcherTask viewLog = new DispatcherTask((ActivityBinding) activity.services.dispatcher, 4);
            activity.viewSupport = new AppSupport(activity, viewLog);
            AppState spotsState = activity.appState;
            MainActivityBridge spotsBridge = new MainActivityBridge(activity, 14);
            SpotsSurface spotsSurface = new SpotsSurface(activity, spotsState, spotsBridge);
            MainActivityBridge decoderBridge = new MainActivityBridge(activity, 15);
            Coordinator coordinator = activity.coordinator;
            CoordinatorTask decoderStart = new CoordinatorTask(coordinator, 4);
            Coordinator decoderCoordinator = activity.coordinator;
            CoordinatorTask decoderStop = new CoordinatorTask(decoderCoordinator, 0);
            activity.decoderHost = new DecoderHost(activity, decoderBridge, decoderStart, decoderStop);
            SpotIndex spotIndex = activity.spotIndex;
            TileBitmapCache mapCache = new TileBitmapCache(activity.getApplicationContext());
            AutoCq activationCq = activity.autoCq;
            TileRecord mapTiles = activity.mapTiles;
            ActivityStateHolder syncService = activity.syncService;
            Journal journal = activity.journal;
            AppState activationState = activity.appState;
            MainActivityBridge activationBridge = new MainActivityBridge(activity, 16);
            activity.activationRuntime = new ActivationRuntime(spotIndex, mapCache, activationCq, mapTiles, syncService,
                    journal, activationState, activationBridge);
            MainActivityBridge queueBridge = new MainActivityBridge(activity, 17);
            activity.queueRunner = new QueueRunner(queueBridge);
            File storageFilesDir = activity.getFilesDir();
            File externalFilesDir = activity.getExternalFilesDir(null);
            DiagnosticLog diagnosticLog = activity.diagnosticLog;
            LogKeeper logKeeper = activity.logKeeper;
            SharedAction logAction = new SharedAction(2, logKeeper);
            ActivityCallback storageCallback = new ActivityCallback(activity, 1);
            StorageSet storageFiles = new StorageSet(storageFilesDir, externalFilesDir, diagnosticLog, logAction, storageCallback);
            // The diagnostics export (the station page's Diagnostics): its bundle writer over the app's
            // files (bundles left in the external files folder are moved in), the log, the field
            // event trace and the build identity; Share hands the bundle on through the export log
            // store (the log store's export form: the activity and its bridge; the activity's
            // qsoLogStore is its station-details form), Save reports through the background task log.
            if (activity.fieldEvents == null) {
                activity.fieldEvents = new BoundedQueue();
            }
            activity.diagnostics = diagnosticLog;
            activity.databaseTransfer = new DatabaseTransfer(activity, diagnosticLog,
                    new RadioOperatingController(storageFilesDir, externalFilesDir, diagnosticLog,
                            new TaskSupplier(2, activity.fieldEvents), activity.diagnosticHeader),
                    new QsoLogStore(activity, sharedBinding.bridge, null), new MainActivityTask2(activity, 5));
            ActivityBinding startDispatcher = (ActivityBinding) activity.services.dispatcher;
            StringBuilder startEvent = new StringBuilder("APP|event=START|");
            MainActivityBridge packageBridge = ((ActivityBinding) activity.services.network).bridge;
            PackageInfo packageInfo;
            try {
                Context context = packageBridge.activity;
                int sdk = Build.VERSION.SDK_INT;
                // From API 33 on, the flags overload is used. Earlier versions pass plain 0.
                if (sdk >= 33) {
                    packageInfo = context.getPackageManager().getPackageInfo(packageBridge.activity.getPackageName(), PackageManager.PackageInfoFlags.of(0L));
                } else {
                    packageInfo = context.getPackageManager().getPackageInfo(packageBridge.activity.getPackageName(), 0);
                }
            } catch (PackageManager.NameNotFoundException ignored) {
                packageInfo = null;
            }
            // A package that cannot be found is logged as unknown with code 0. API 28 and later
            // read the long version code; earlier versions widen the int code.
            String versionText = packageInfo == null ? "versionName=unknown|versionCode=0" : "versionName=" + packageInfo.versionName + "|versionCode=" + (Build.VERSION.SDK_INT >= 28 ? packageInfo.getLongVersionCode() : (long) packageInfo.versionCode);
            startDispatcher.log(startEvent.append(versionText).toString());
            PowerManager powerManager = (PowerManager) activity.getSystemService("power");
            DispatcherLog wakeLog = new DispatcherLog((ActivityBinding) activity.services.dispatcher, 0);
            activity.wakeLocks = new WakeLocks(powerManager, wakeLog);
            Context applicationContext = activity.getApplicationContext();
            SharedPreferences backupManagerPreferences = activity.preferences;
            File backupFilesDir = activity.getFilesDir();
            File backupExternalDir = activity.getExternalFilesDir(null);
            Catalogs catalogs = activity.catalogs;
            DispatcherTask backupManagerLog = new DispatcherTask((ActivityBinding) activity.services.dispatcher, 6);
            activity.backupManager = new BackupManager(applicationContext, backupManagerPreferences, backupFilesDir,
                    backupExternalDir, catalogs, backupManagerLog);
            WatchHost watchHost = activity.watchHost;
            WatchRuleDao watchRules = OperatorDataDatabase.getInstance(activity.getApplicationContext()).watchRuleDao();
            Callbacks watchCallbacks = new Callbacks();
            if (watchRules == null) {
                Checks.fail("Watch-rule data is required.");
                throw null;
            }
            watchCallbacks.dao = watchRules;
            BoundExecutor watchExecutor = activity.storageIo;
            MainActivityBridge watchBridge = new MainActivityBridge(activity, 18);
            watchHost.controller = new WatchController(watchCallbacks, watchExecutor, watchBridge);
            BackupManager restoreBackups = activity.backupManager;
            Catalogs restoreCatalogs = activity.catalogs;
            MainActivityBridge restoreBridge = new MainActivityBridge(activity, 19);
            AppState restoreState = activity.appState;
            ObjectTask restoreStateTask = new ObjectTask(19, restoreState);
            StorageSet restoreStorage = new StorageSet(restoreBackups, restoreCatalogs, restoreBridge, restoreStateTask);
            RestoreHook restoreHook = new RestoreHook(restoreStorage, 0);
            uiBinding.restoreHook = restoreHook;
            AppState storageState = activity.appState;
            StorageSet storage = restoreStorage;
            synchronized (storageState) {
                storageState.restoreStorage = storage;
                storageState.restoreAvailable = storage != null;
            }
            MainActivityBridge feedbackBridge = new MainActivityBridge(activity, 8);
            Coordinator restoreCoordinator = activity.coordinator;
            CoordinatorTask restoreTask = new CoordinatorTask(restoreCoordinator, 1);
            StorageSet bindingStorage = restoreStorage;
            ActivityBinding restoreDispatcher = new ActivityBinding(feedbackBridge, 3);
            UiBinding restoreBinding = new UiBinding(activity, bindingStorage, restoreDispatcher, restoreTask);
            ActivityServices feedbackServices = activity.services;
            Coordinator feedbackCoordinator = activity.coordinator;
            CoordinatorTask feedbackStart = new CoordinatorTask(feedbackCoordinator, 2);
            Coordinator feedbackCoordinatorStop = activity.coordinator;
            CoordinatorTask feedbackStop = new CoordinatorTask(feedbackCoordinatorStop, 3);
            ShutdownRegistry feedbackRegistry = activity.shutdownRegistry;
            StorageSet feedbackStorage = restoreStorage;
            ActivityBinding feedbackDispatcher = new ActivityBinding(feedbackBridge, 4);
            RestoreFeedback restoreFeedback = new RestoreFeedback(activity, feedbackStorage, feedbackDispatcher, feedbackStart, feedbackStop);
            feedbackRegistry.registerShutdownHook("database restore feedback", new ObjectTask(16, restoreFeedback));
            feedbackServices.restoreFeedback = restoreFeedback;
            SpotIndex watchSpotIndex = activity.spotIndex;
            GridIndex gridIndex = activity.gridIndex;
            WatchHost watchList = activity.watchList;
            ActivationLog watchActivationLog = activity.activationLog;
            UiBinding exportBinding = activity.exportBinding;
            Catalogs watchCatalogs = activity.catalogs;
            MainActivityBridge watchControllerBridge = new MainActivityBridge(activity, 9);
            StorageSet watchStorage = restoreStorage;
            WatchController watchController = new WatchController(watchSpotIndex, gridIndex, watchList, watchActivationLog,
                    exportBinding, watchCatalogs, watchControllerBridge, watchStorage);
            Context driveContext = activity.getApplicationContext();
            File driveFilesDir = activity.getFilesDir();
            SharedPreferences drivePreferences = activity.preferences;
            DispatcherLog driveLog = new DispatcherLog((ActivityBinding) activity.services.dispatcher, 0);
            BoundExecutor driveExecutor = activity.storageIo;
            activity.cloudDrive = new CloudDrive(driveContext, driveFilesDir, drivePreferences, driveLog, driveExecutor);
            Context parkContext = activity.getApplicationContext();
            File parkFilesDir = activity.getFilesDir();
            File parkCatalogDir = new File(parkFilesDir, "pota-park-catalogs");
            DispatcherLog parkLog = new DispatcherLog((ActivityBinding) activity.services.dispatcher, 0);
            PotaCatalogStore parkCatalog = new PotaCatalogStore(new CatalogRepository(parkContext, 0), new ParksStore(parkCatalogDir), parkLog::accept);
            CatalogFormat parkFormat = new CatalogFormat(24);
            activity.parkCatalogs = new Holder(26, parkCatalog, parkFormat);
            // The POTA park and SOTA summit catalogs' downloaders: each loads its stored catalog,
            // then refreshes it once a day while online, sending back the ETag and Last-Modified
            // of the stored one. The summit catalog's is the one the station badges read.
            DispatcherLog parkUpdateLog = new DispatcherLog((ActivityBinding) activity.services.dispatcher, 0);
            CatalogRefresher parkRefresher = new CatalogRefresher(parkCatalog, new NetworkGateway(0),
                    new ConfigHolder2(activity.scopedTasks), new ConditionSupplier(8, activity.services.network), null,
                    parkUpdateLog);
            Context summitContext = activity.getApplicationContext();
            CatalogStateHolder summitState = new CatalogStateHolder(new CatalogRepository(summitContext, 1));
            CatalogFormat summitFormat = new CatalogFormat(25);
            activity.summitCatalogs = new Holder(27, summitState, summitFormat);
            DispatcherLog summitUpdateLog = new DispatcherLog((ActivityBinding) activity.services.dispatcher, 0);
            CatalogRefresher summitRefresher = new CatalogRefresher(summitState, new NetworkGateway(0),
                    new ConfigHolder2(activity.scopedTasks), new ConditionSupplier(8, activity.services.network), null,
                    summitUpdateLog);
            activity.catalogRefresher = summitRefresher;
            Context catalogContext = activity.getApplicationContext();
            BackupManager catalogBackups = activity.backupManager;
            GuardedExecutor catalogIo = activity.networkIo;
            NetworkTask networkTask = new NetworkTask(catalogIo);
            ActivityServices catalogServices = activity.services;
            NetworkLog catalogNetworkLog = new NetworkLog(0, (ActivityBinding) catalogServices.network);
            Clocks clocks = new Clocks(4);
            DispatcherLog catalogLog = new DispatcherLog((ActivityBinding) catalogServices.dispatcher, 0);
            if (catalogContext == null) {
                Checks.fail("Activation catalog dependencies are required");
                return;
            }
            // There are four catalog sources in this order: park, summit, then the two file-backed
            // catalogs. The hub keeps this list.
            ArrayList sources = new ArrayList<>();
            ParkLocations parkLocations = new ParkLocations(parkCatalog, new CatalogFormat(24));
            CatalogTask parkStart = new CatalogTask(parkRefresher, 0);
            sources.add(new CatalogSource(parkLocations, parkStart, parkRefresher, null));
            SummitLocations summitLocations = new SummitLocations(summitState, new CatalogFormat(25));
            CatalogRefreshTask summitStart = new CatalogRefreshTask(summitRefresher, 0);
            sources.add(new CatalogSource(summitLocations, summitStart, summitRefresher, null));
            app.belleto.app.CatalogImporter remoteFiles = new app.belleto.app.CatalogImporter(catalogContext, 2);
            ReferenceListReader remoteCache = new ReferenceListReader();
            CatalogHandler remoteFetch = new CatalogHandler(networkTask);
            CatalogListener remoteLog = new CatalogListener(catalogNetworkLog);
            SpotClient remoteClock = new SpotClient(1, clocks);
            ConsumerCallback remoteSink = new ConsumerCallback(catalogLog, 0);
            CatalogCache remoteCatalog = new CatalogCache(remoteFiles, remoteCache, remoteFetch, remoteLog, remoteClock, remoteSink, (byte) 0);
            SummitLocations remoteLocations = new SummitLocations(2, remoteFiles);
            RunTask remoteRefresh = new RunTask(0, remoteCatalog);
            CatalogSubscription remoteSubscription = new CatalogSubscription(remoteCatalog, 2);
            sources.add(new CatalogSource(remoteLocations, remoteRefresh, remoteCatalog, remoteSubscription));
            app.belleto.app.CatalogImporter localFiles = new app.belleto.app.CatalogImporter(catalogContext, 1);
            ReferenceListReader localCache = new ReferenceListReader();
            CatalogHandler localFetch = new CatalogHandler(networkTask);
            CatalogListener localLog = new CatalogListener(catalogNetworkLog);
            SpotClient localClock = new SpotClient(0, clocks);
            ConsumerCallback localSink = new ConsumerCallback(catalogLog, 1);
            CatalogCache localCatalog = new CatalogCache(localFiles, localCache, localFetch, localLog, localClock, localSink);
            SummitLocations localLocations = new SummitLocations(1, localFiles);
            RunTask localRefresh = new RunTask(1, localCatalog);
            CatalogSubscription localSubscription = new CatalogSubscription(localCatalog, 3);
            sources.add(new CatalogSource(localLocations, localRefresh, localCatalog, localSubscription));
            ArrayList locationSets = new ArrayList<>();
            for (int i = 0; i < sources.size(); i++) {
                locationSets.add(((CatalogSource) sources.get(i)).locations);
            }
            HashSet programs = new HashSet<>();
            for (int i = 0; i < locationSets.size(); i++) {
                LocationSet locations = (LocationSet) locationSets.get(i);
                if (locations != null) {
                    programs.add(locations.program());
                }
            }
            // Every program offering nearby selection must have a location set. If one is missing,
            // the error is logged and the rest of initialization is skipped, including the hub and
            // dispatcher start.
            for (ActivityMode info : ActivationPrograms.PROGRAMS) {
                LogFeature feature = LogFeature.NEARBY_SELECTION;
                if (info.features.contains(feature) && !programs.contains(info.program)) {
                    Diagnostics.error("Missing cached locations for ".concat(info.name));
                    return;
                }
            }
            app.belleto.app.CatalogImporter hubFiles = new app.belleto.app.CatalogImporter(catalogContext, 0);
            CatalogHub hub = new CatalogHub(locationSets, hubFiles, catalogBackups, catalogLog, sources);
            ArrayList subscriptions = new ArrayList<>();
            for (CatalogSource source : (List<CatalogSource>) hub.sources) {
                CatalogSubscription subscription = source.subscription;
                if (subscription != null) {
                    subscriptions.add(subscription);
                }
            }
            CatalogStore store = hub.store;
            Consumer hubLog = hub.log;
            CatalogWatcher watcher = new CatalogWatcher(store, networkTask, clocks, hubLog);
            hub.watcher = watcher;
            // closed is read under the watcher lock. Subscriptions are made outside it.
            boolean closed;
            synchronized (watcher) {
                closed = watcher.closed;
            }
            if (!closed) {
                for (int i = 0; i < subscriptions.size(); i++) {
                    CatalogSubscription subscription = (CatalogSubscription) subscriptions.get(i);
                    if (subscription == null || subscription.program() == null) {
                        continue;
                    }
                    ProgramId program = subscription.program();
                    AutoCloseable handle;
                    // A failed subscription is logged and skipped. The others still subscribe.
                    try {
                        handle = subscription.subscribe(new BoundExecutor(0, watcher, program));
                    } catch (RuntimeException | LinkageError e) {
                        String message = program.id + " catalog generation subscription failed: " + CatalogWatcher.describe(e);
                        try {
                            watcher.log.accept(message);
                        } catch (RuntimeException | LinkageError ignored) {
                        }
                        continue;
                    }
                    // The watcher may have closed while subscribe ran. The handle is stored only
                    // if it is still open; otherwise it is closed at once so it does not leak.
                    boolean stopped;
                    synchronized (watcher) {
                        stopped = watcher.closed;
                        if (!stopped) {
                            watcher.handles.add(handle);
                        }
                    }
                    if (!stopped) {
                        continue;
                    }
                    try {
                        handle.close();
                    } catch (RuntimeException | LinkageError e) {
                        String message = "Activation catalog generation subscription shutdown failed: " + CatalogWatcher.describe(e);
                        try {
                            watcher.log.accept(message);
                        } catch (RuntimeException | LinkageError ignored) {
                        }
                    }
                }
                // ready is set and published only if the watcher is still open after all
                // subscriptions.
                synchronized (watcher) {
                    if (!watcher.closed) {
                        watcher.ready = true;
                        watcher.publish();
                    }
                }
            }
            activity.catalogHub = hub;
            // The activation catalogs as the start runs them and the shutdown closes them: their
            // reference lookups (the POTA park, SOTA summit, WWFF and WWBOTA catalogs), over the hub's
            // location index and the logbook; the park and summit catalogs start with their
            // downloaders, the two file-backed catalogs by loading what they retained.
            ArrayList catalogAdapters = new ArrayList<>();
            SpotSource wwffAdapter = new SpotSource(2, remoteFiles);
            SpotSource wwbotaAdapter = new SpotSource(1, localFiles);
            catalogAdapters.add(parkLocations);
            SpotSource summitAdapter = new SpotSource(0, summitState);
            catalogAdapters.add(summitAdapter);
            catalogAdapters.add(wwffAdapter);
            catalogAdapters.add(wwbotaAdapter);
            ArrayList catalogEntries = new ArrayList<>();
            catalogEntries.add(new ClosableBundle(parkLocations, parkStart, parkRefresher, new ScopeHolder(parkRefresher, 0)));
            catalogEntries.add(new ClosableBundle(summitAdapter, summitStart, summitRefresher, new ScopeHolder(summitRefresher, 1)));
            catalogEntries.add(new ClosableBundle(wwffAdapter, remoteRefresh, remoteCatalog, new ScopeHolder(remoteCatalog, 2)));
            catalogEntries.add(new ClosableBundle(wwbotaAdapter, localRefresh, localCatalog, new ScopeHolder(localCatalog, 3)));
            activity.catalog = new CatalogSession(catalogAdapters, hubFiles, activity.logbookManager, catalogLog, catalogEntries);
            // The shared activation location index that the location map reads: rebuilt from the
            // catalogs on the background tasks whenever one of them reports a new state.
            ActivationLocationCache locationIndex = new ActivationLocationCache(activity.catalog.resolver,
                    new ImmediateExecutor(activity.scopedTasks), new ClockSupplier(1), catalogLog);
            for (int i = 0; i < catalogEntries.size(); i++) {
                ScopeHolder catalogState = ((ClosableBundle) catalogEntries.get(i)).state;
                locationIndex.subscriptions.add(catalogState.register(
                        new SwitchedCallback(0, locationIndex, catalogState.toScope())));
            }
            activity.catalog.primary = locationIndex;
            // The spot polls (POTA, SOTA and WWFF, each its own client) on the activity's scheduler,
            // fetching in the network task scope, which the "network tasks" step closes.
            if (activity.scheduler == null) {
                activity.scheduler = new ScheduleHost(activity.handler);
            }
            if (activity.scopedTasksAlt == null) {
                activity.scopedTasksAlt = new ScopedTasks(new SwitchedCallback(0,
                        ((BelletoApplication) activity.getApplication()).sessionRegistry, TaskType.NETWORK),
                        (message, error) -> ((ActivityBinding) activity.services.dispatcher).logWarning(message + ": " + error));
            }
            // The spots the stations are marked with, and the PSK Reporter spot messages.
            if (activity.logbook == null) {
                activity.logbook = new LogbookRepository(new ClockSupplier(1), new StationTracker());
            }
            if (activity.spotPoller == null) {
                activity.spotPoller = new SpotPoller(new QsoSyncManager(), sharedBinding.bridge,
                        new ConditionSupplier(8, activity.services.network), new SpotClient(19), new SpotClient(17),
                        new SpotClient(18), sharedBinding.bridge, new ExecutorAdapter(activity, 0));
            }
            // The spots page and the station menu read the polls' spot store as the activation source.
            activity.activations.source = activity.spotPoller.spotStore;
            // The two data backups the startup pass starts and the network tasks' stop ends: the
            // operating session every minute, the QSO log every five minutes.
            if (activity.pollers == null) {
                TaskExecutorRegistry backups = new TaskExecutorRegistry(activity.handler,
                        new Config(activity.operatingController, 0), new Config(activity.operatingController, 1));
                activity.pollers = new PollerPair((DelayedRunner) backups.primary, (DelayedRunner) backups.scheduler);
            }
            // The POTA activation spotter: it posts the activation's spots and its QRT with the POTA
            // spot client in the network task scope, keeps what it posted with the logbook, and
            // starts Off; the "POTA activation spotter" step closes it.
            if (activity.potaSpotter == null) {
                ActivityBinding spotNetwork = (ActivityBinding) activity.services.network;
                PotaSpotStateStore spotStates = new PotaSpotStateStore(activity.storageIo, activity.logbookManager,
                        new DispatcherLog((ActivityBinding) activity.services.dispatcher, 0));
                PotaAutoSpotter autoSpotter = new PotaAutoSpotter(new LogForwarder(spotNetwork, 0),
                        new NetworkTaskRunner(spotNetwork, 1), new SpotClient(17),
                        new RadioStartupHelper(activity.harnessStore, spotStates, activity), new ExecutorAdapter(activity, 1));
                activity.potaSpotter = new PotaSpotter(autoSpotter,
                        new PotaSpotState("", "", "", false, false, 0L, "", "", 0L, ""));
                activity.potaFactory = new PotaRecordFactory(autoSpotter, activity.harnessStore);
            }
            Handler poolHandler = activity.handler;
            ActivityHook poolStart = new ActivityHook(activity, 2);
            ActivityHook poolStop = new ActivityHook(activity, 3);
            activity.dispatchPool = new ExecutorPool(poolHandler, poolStart, poolStop);
            Catalogs spotCatalogs = activity.spotCatalogs;
            AppState cqState = activity.appState;
            SpotIndex cqSpotIndex = activity.spotIndex;
            AutoCq cqAuto = activity.autoCq;
            QsoQueueManager qsoQueue = activity.qsoQueue;
            RuntimeServiceHub cqSettings = activity.settings;
            ActivityBinding modeDispatcher = (ActivityBinding) activity.services.dispatcher;
            // The mode comes from the "mode" preference. A missing settings hub or an unknown name
            // keeps FT8; valueOf is case-sensitive.
            FtMode mode = FtMode.FT8;
            RuntimeServiceHub modeSettings = modeDispatcher.bridge.activity.settings;
            if (modeSettings != null) {
                try {
                    mode = FtMode.valueOf(modeSettings.preferences.getString("mode", "FT8"));
                } catch (IllegalArgumentException ignored) {
                }
            }
            ModeDefaults modeDefaults = new ModeDefaults();
            ActivityStateHolder cqSync = activity.syncService;
            activity.cqEngine = new CqEngine(spotCatalogs, cqState, cqSpotIndex, cqAuto, qsoQueue, cqSettings, mode, modeDefaults, cqSync);
            Resources resources = activity.getResources();
            GuardedExecutor generalIo = activity.generalIo;
            KindedTask geographyStore = new KindedTask(7);
            AppState geographyState = activity.appState;
            ActivityHook geographyHook = new ActivityHook(activity, 4);
            ActivityBinding geographyDispatcher = (ActivityBinding) activity.services.dispatcher;
            DispatcherTask geographyLog = new DispatcherTask(geographyDispatcher, 2);
            if (resources == null || geographyState == null) {
                Checks.fail("Station geography resources are required.");
                return;
            }
            SwitchedCallback resourceSource = new SwitchedCallback(13, resources, new LogForwarder(geographyDispatcher, 2));
            BoundExecutor stateSink = new BoundExecutor(14, geographyState, geographyHook);
            GeographyLoader loader = new GeographyLoader(geographyStore, resourceSource, stateSink, geographyLog);
            // The started flag, checked under the loader lock, lets the loader start only once. A
            // rejected tryRun or a start failure is logged, not thrown.
            synchronized (loader) {
                if (!loader.started) {
                    loader.started = true;
                    try {
                        if (!generalIo.tryRun(new DispatchTask5(3, loader), "station-geography-load")) {
                            try {
                                geographyDispatcher.log("Station geography loader unavailable");
                            } catch (RuntimeException | LinkageError ignored) {
                            }
                        }
                    } catch (RuntimeException | LinkageError e) {
                        String message = "Station geography loader could not start: " + GeographyLoader.describe(e);
                        try {
                            ((DispatcherTask) loader.log).dispatcher.log(message);
                        } catch (RuntimeException | LinkageError ignored) {
                        }
                    }
                }
            }
            ((ActivityBinding) activity.services.dispatcher).start();
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            ActivityBinding activationDispatcher = (ActivityBinding) activity.services.network;
            MainActivityBridge preferenceBridge = activationDispatcher.bridge;
            SharedPreferences activationPreferences = preferenceBridge.activity.preferences;
            // The saved activity state reports unreadable entries through the activity's log.
            SessionHolder listener = new SessionHolder((ActivityBinding) activity.services.dispatcher);
            ActivityStateStore activationPrefs = new ActivityStateStore(activationPreferences, listener);
            Catalogs activationCatalogs = activity.catalogs;
            ActivationStore activationStore = new ActivationStore(activationPrefs, activationCatalogs);
            activity.activationStore = activationStore;
            BackupManager activationBackups = activity.backupManager;
            activity.activationHub = new RuntimeServiceHub(2, activationBackups, activationStore);
            if (activity.activationLog == null) {
                activity.activationLog = new ActivationLog();
            }
            ActivationLog activationLog = activity.activationLog;
            AppSupport workflow = new AppSupport();
            if (activationLog == null) {
                Checks.fail("Activation workflow dependencies are required.");
                throw null;
            }
            workflow.primary = activationStore;
            workflow.secondary = activationLog;
            activity.activationWorkflow = workflow;
            MainActivityBridge viewsBridge = new MainActivityBridge(activity, 10);
            activity.activationViews = new AppSupport(activity, viewsBridge);
            // The activation End reads the same views' callbacks as its end flow.
            activity.activationEndFlow = activity.activationViews;
            // The saved UI state reads the views through this cache's bridge; no kind selects it.
            activity.uiStateCache = new LocalCacheStore(0, viewsBridge);
            TaskRunner flowRunner = activity.taskRunner;
            MainActivityBridge flowBridge = new MainActivityBridge(activity, 11);
            activity.activationFlow = new ActivationFlow(workflow, flowRunner, flowBridge);
            // The QSO automation. Settings writes whose completions come back to the UI thread
            // (the activation steps run through it; the "settings callbacks" step closes it).
            if (activity.settingsRunner == null) {
                activity.settingsRunner = new SettingsTaskRunner(new SwitchedCallback(0,
                        ((BelletoApplication) activity.getApplication()).sessionRegistry, TaskType.IO),
                        activity.uiPoster, new DispatchingConsumer((ActivityBinding) activity.services.dispatcher, 1));
            }
            // One activation controller, read as the closeout and the pending-change check too. Its
            // start check, closeout and upload choices read the saved activation state through its
            // state form (over the QSO log's history); the start itself runs through the workflow.
            if (activity.activationController == null) {
                AppSupport savedActivation = new AppSupport();
                savedActivation.primary = new NetworkClockSync(activationStore.state, activity.history);
                savedActivation.secondary = activationLog;
                ActivationController activations = new ActivationController(sharedBinding.bridge, savedActivation,
                        activity.settingsRunner);
                activations.helper = workflow;
                activity.activationController = activations;
            }
            activity.activationCloseout = activity.activationController;
            activity.activationChange = activity.activationController;
            // The activation dialog and its start form: one controller in its workspace form over the
            // activation catalogs, which the ACTIVATION page shows, the activation intent opens and the
            // shutdown closes; with the button styles and the dialog host its dialogs are shown with.
            ThemeColors activationColors = activity.views.colorPalette;
            ButtonStyler buttonStyles = new ButtonStyler(activationColors, activity.getResources().getDisplayMetrics().density);
            activity.services.buttons = buttonStyles;
            activity.views.inputBar = new InputBar(new LinearLayout(activity), buttonStyles);
            DialogHost dialogHost = new DialogHost();
            dialogHost.bridge = sharedBinding.bridge;
            activity.ui.dialogHost = dialogHost;
            ActivationDialogController activationDialog = new ActivationDialogController(activity, activationColors,
                    new AppSupport(sharedBinding.bridge, sharedBinding), activity.uiPoster, activity.catalog, null, sharedBinding);
            activity.panels.activationDialog = activationDialog;
            controllers.intentState = activationDialog;
            // The start's intent step reaches the activity through the router's bridge.
            activity.intentRouter = new Holder(0, activationDialog, sharedBinding.bridge);
            // The started activation's result brings the QSO workflow forward, and its End dialog
            // is tracked as the screen's dialog, through the TX-lock hub.
            activity.session.bridge = controllers.runtimeHub;
            activity.session.serviceHub = controllers.runtimeHub;
            // The activation spots waiting for upload, which the End warns of; nothing in the tree queues one yet.
            activity.spotUploads.queue = new SpotQueue();
            if (activity.qsoRecorder == null) {
                activity.qsoRecorder = new QsoRecorder();
            }
            if (activity.encoder == null) {
                activity.encoder = new app.belleto.app.Encoder();
            }
            controllers.txControl = mainPanel;
            if (controllers.bandControl == null) {
                controllers.bandControl = new BandPanel();
            }
            // The PSK Reporter monitor for the station's own call and the current mode. Its session
            // check reads the call and mode through the screen's clock host.
            if (activity.radioLogger == null) {
                activity.radioLogger = new RadioLogger(new StateBridge(new ActivityBinding(sharedBinding.bridge,
                        (ClockHost) controllers.clockHost)),
                        new SessionHost(sharedBinding, activity.settings));
            }
            // The station selection that prepares each QSO's transmit frame: the queue the decodes
            // fill, the one QSO session, the TX slot, the band frequency history and the station.
            // Its slot clock is only required, never read; the UI state cache stands there.
            if (activity.qsoSelector == null) {
                activity.qsoSelector = new QsoSelector(activity.queue, activity.qsoSession,
                        activity.cycleController, activity.txCoordinator, activity.encoder,
                        activity.uiStateCache, activity.receiveHistory, activity.radioRuntime,
                        activity.harnessStore, new ReceiveHostAdapter(activity, 0));
            }
            // The automatic hunter. Its QSO host holds the callers left for operator review, the
            // selector and the session, the station's call and the activity log; the NetworkClockSync
            // slot is read by nothing in this role.
            if (activity.controllers.hunter == null) {
                RadioOperatingController hunterHost = new RadioOperatingController(new CallerQueue(),
                        activity.qsoSelector, activity.qsoSession,
                        new ContextPair(new SessionHost(sharedBinding, activity.settings), Clock::nowMillis),
                        new DispatcherTask((ActivityBinding) activity.services.dispatcher, 0));
                activity.controllers.hunter = new Hunter(new RadioDeviceController(sharedBinding.bridge, null,
                        activity.activationController, new ActivityValueSupplier(activity, 0), screenClock,
                        hunterHost));
            }
            // The hunter as the receive host asks whether a radio is live (a running hunter is).
            activity.session.supplier = activity.controllers.hunter;
            // What the hunter start checks: the CQ side (its cycle), the QSO action panel's pending
            // cycle, and the calling session.
            if (activity.cqController == null) {
                activity.cqController = new CqControl(activity.cycleController);
            }
            if (activity.queuePanel == null) {
                // One pending tap for the panel and its decider; nothing reads the decider's display.
                CachedValue pendingTap = new CachedValue(null, -1L);
                activity.queuePanel = new QsoActionPanel(activity.qsoSession,
                        new ServiceBundle2(activity.qsoSession, activity.txCoordinator, activity.queue,
                                activity.cycleController, pendingTap, new RadioStartupHelper()),
                        activity.txCoordinator, pendingTap, activity.cycleController, new PanelConfig(),
                        activity.queue, sharedBinding.bridge);
            }
            if (controllers.spotSession == null) {
                controllers.spotSession = new SpotSession();
            }
            // The radio-service role of the shared binding (mode and status for the TX offset).
            activity.components.radioService = sharedBinding;
            // The auto-sequencer: the QSO session's step, the status line and the TX control.
            if (activity.sequencer == null) {
                activity.sequencer = new QsoSequencer(activity.qsoSession, activity.statusBar::show,
                        activity.txController);
            }
            ActivityBinding restoreActivationDispatcher = (ActivityBinding) activity.services.dispatcher;
            Activation current = activity.activationStore.current();
            ((BackupManager) restoreActivationDispatcher.bridge.activity.appState.restoreStorage.owner).applyActivation(current);
            BoundExecutor transmitExecutor = new BoundExecutor(1, pool, ExecutorKind.TRANSMIT);
            Timing.prepare(activity);
            // The app clock (Clock.nowMillis: capture and decode slot timing) reads the process clock's best fix.
            Clock.clock = new ClockSupplier(2);
            // One GNSS state for the clock's GPS tracker and the location engine's GPS monitor: the
            // pause the clock records is read on foreground, and the clock reads what the monitor sets.
            OperatorPanel gnssTracker = activity.clockHolder.service.gnssTracker;
            gnssTracker.status = gnssTracker.gpsState = activity.locationServices.engine.gnss.state;
            // The operating screen's views, which the audio setup and the state restore work on.
            OperatingScreenBuilder.build(activity);
            // Tune and Auto Tune (workflow kinds 1 and 2), each with its Tune controller over the
            // radio session, the USB hub its CAT work goes through and the one arbiter, the screen's
            // receive host as its audio device, on its own worker thread; the SWR sweep over the
            // arbiter and the clock host, whose radio commands go through the same USB hub; and the
            // TX meter dialog that runs them, with the sweep's dialog.
            ReceiveHostAdapter tuneHost = activity.views.dialogs.receiveHost;
            screenClock.hub = activity.usbRuntime;
            screenClock.collaborator = activity.usbRuntime;
            activity.tuneWorkflow = new TuneWorkflow(1, activity.txCoordinator, new Geography(1, activity.radioRuntime,
                    activity.usbRuntime, activity.txCoordinator, tuneHost), activity.session, new ClockSupplier(1),
                    new ClockSupplier(5), Executors.newSingleThreadExecutor(new NamedThreadFactory(5)));
            activity.autoTuneWorkflow = new TuneWorkflow(2, activity.txCoordinator, new Geography(2, activity.radioRuntime,
                    activity.usbRuntime, activity.txCoordinator, tuneHost), activity.session, new ClockSupplier(1),
                    new ClockSupplier(5), Executors.newSingleThreadExecutor(new NamedThreadFactory(6)));
            activity.swrSweepController = new SwrSweepController(activity.txCoordinator, screenClock, null, tuneHost);
            MainActivityBridge meterBridge = sharedBinding.bridge;
            activity.panels.txMeterDialog = new TxMeterDialog(activity, activity.views.colorPalette, activity.views.dialogs,
                    activity.uiPoster, new SelectingSupplier(activity.radioRuntime, 2), meterBridge::dialFrequencyHz,
                    meterBridge::currentBand, meterBridge::currentMode, activity.tuneWorkflow, activity.autoTuneWorkflow,
                    new Panel(activity, activity.views.colorPalette, sharedBinding, activity.handler,
                            activity.swrSweepController, tuneHost), tuneHost);
            // The receive path over the screen's receive host: capture, decoder and decode list.
            ReceivePathBuilder.build(activity);
            // The screen's two renders, the QSO workflow and the decode list, redrawn through the
            // receive path's presentation scheduler.
            activity.views.modeTabs = new ModeTabs(activity.views.dialogManager);
            AudioSetup.configure(activity, transmitExecutor);
            AudioSetup.start(activity);
            // The radio link over the audio health: the USB CAT choice's initializer, the USB
            // receivers, the radio-audio controller and the CAT poll.
            RadioLinkBuilder.build(activity);
            // The workspace over the screen, with the decode list in its place.
            OperatingScreenBuilder.buildWorkspace(activity);
            // The CQ transmit context (actionContext) the Auto CQ cycle keys through: the one arbiter,
            // the transceiver controller the TX telemetry holds, the radio session, the USB hub its CAT work goes through,
            // a wait timed on the app clock that the slot plans are cut on, the encoder, the session
            // adapter and a bridge to the TX audio host.
            if (activity.actionContext == null) {
                activity.actionContext = new OperatorPanel(activity.txCoordinator, activity.powerSwrMonitor.executor,
                        activity.radioRuntime, activity.usbRuntime,
                        new LocalCacheStore(new CancelableClock(new ClockSupplier(1)), new ClockSupplier(1), new ClockSupplier(5)),
                        activity.encoder, activity.sessionAdapter,
                        new CqTransmitBridge((TxAudioHost) activity.components.txHost));
            }
            // The QSO transmitter that an armed reply is launched on (ClockHost.armNextTx), read as
            // qsoTransmitter and transmitter: the CQ context's arbiter, transceiver, radio session,
            // USB hub and slot wait, the QSO session and TX lock, a transmit context (the bridge
            // and its launch gate) and its own one-thread radio lane for the transmissions.
            if (activity.qsoTransmitter == null) {
                MainActivityBridge txBridge = sharedBinding.bridge;
                activity.qsoTransmitter = new QsoTransmitter(activity.txCoordinator, activity.powerSwrMonitor.executor,
                        activity.radioRuntime, activity.usbRuntime,
                        new LocalCacheStore(new CancelableClock(new ClockSupplier(1)), new ClockSupplier(1), new ClockSupplier(5)),
                        activity.qsoSession, activity.sessionAdapter, new AppSupport(txBridge, new LaunchGate(txBridge)),
                        new SwitchedCallback(0, ((BelletoApplication) activity.getApplication()).sessionRegistry, TaskType.RADIO));
            }
            activity.transmitter = activity.qsoTransmitter;
            // The hand-off after a logged QSO: the QSO recorder, the bridge, the TX control and the
            // automation level's sequencer over the settings hub.
            if (activity.qsoHandoff == null) {
                activity.qsoHandoff = new QsoHandoff(activity.qsoRecorder, sharedBinding.bridge, activity.txController,
                        new AutoSequencer(activity.settings));
            }
            // The local TX history, the transmitted messages shown with the decodes.
            if (activity.txHistory == null) {
                activity.txHistory = new SpotTracker(activity.queue, activity.qsoSession);
            }
            // Its transmit device requests (the pre-TX CAT check) go through the USB hub, as the CQ's do.
            activity.services.audioDevices = new AudioDeviceConfigurator(activity.usbRuntime);
            // The startup pass's offer to restore the saved operating session.
            activity.restorePrompt = new RestorePrompt(activity, new RadioPanelController(mainPanel),
                    new SessionAdapter(new StateBridge(sharedBinding)), new RestoreHooks(new SettingsApplier(sharedBinding.bridge)));
            // Saved instance state is applied last, after every component above exists.
            StateRestore.apply(activity, savedInstanceState);
            // The runtime is attached to the activity: from here on its pause, resume, saved-state
            // and teardown callbacks run their steps against it (through the lifecycle runner).
            if (activity.runtimeLifecycle == null) {
                activity.runtimeLifecycle = new RuntimeLifecycle(sharedBinding.bridge);
            }
            SyncSession attachedSession = activity.syncSession;
            attachedSession.runtime = activity.radioRuntime;
            activity.runtimeLifecycle.active = attachedSession.resumed;
            attachedSession.attached = true;
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Inserts first and updates only when the insert hits a unique constraint. Any other
     * SQLException propagates.
     */
    public void upsert(DatabaseConnection connection, Object entity) {
        try {
            ((Clock) primary).insert(connection, entity);
        } catch (SQLException e) {
            ignoreUniqueViolation(e);
            ((OperatorUtils) this.secondary).update(connection, entity);
        }
    }

    public void styleButton(Button button) {
        Theme c = (Theme) secondary;
        if (button == null) {
            return;
        }

        c.styleButton(button, false);
        // The disabled state set is listed before the empty set. The empty set matches any state,
        // so disabled buttons show textColor and all others show accentColor.
        button.setTextColor(new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_enabled},
                        new int[0]},
                new int[]{c.textColor, c.accentColor}));
    }

    /**
     * The QSO transmit context (primary the bridge, secondary the LaunchGate): gives the transmit
     * reservation of operation back. The reason goes to the log only when the reservation was
     * still held, so a second release of the same operation logs nothing.
     */
    public void notifyStatus(ReleaseToken operation, String reason) {
        MainActivityBridge bridge = (MainActivityBridge) primary;
        if (bridge.activity.txCoordinator.cancel(operation)) {
            bridge.logInfoToFile("TX reservation released: " + reason);
        }
    }

    /** The QSO transmit context: releases the reservation and tells the operator why. */
    public void releaseWithMessage(ReleaseToken operation, String message) {
        MainActivityBridge bridge = (MainActivityBridge) primary;
        bridge.activity.txCoordinator.cancel(operation);
        bridge.logMessage(message);
    }

    /** A save that the operator asked for failed: the message is shown (primary is the bridge). */
    public void interfaceLost(String message) {
        ((MainActivityBridge) primary).showMessage(message);
    }

    /** The QSO transmit context: a line for the operator about the finished transmission. */
    public void postInfo(String message) {
        ((MainActivityBridge) primary).logMessage(message);
    }

    /** A dialog shown for the activity (primary the bridge) becomes its tracked one. */
    public void trackDialog(AlertDialog dialog) {
        ((MainActivityBridge) primary).setActiveDialog(dialog);
    }

    /** A line for the operator's log (primary the bridge), as the activation start reports. */
    public void logMessage(String message) {
        ((MainActivityBridge) primary).logMessage(message);
    }

    /**
     * The QSO transmit context: the session's status line after a transmission ended (the
     * transmitter's outer cleanup). A session with nothing to report gives null, and the status
     * shown stays.
     */
    public void publish(String status) {
        if (status != null) {
            ((MainActivityBridge) primary).showStatus(status);
        }
    }

    /**
     * Requests a retry of a prepared QSO transmission whose window was missed (the QSO transmit
     * context). Nothing is scheduled without the prepared QSO, its target station and that
     * station's mode.
     */
    public void refreshLocation(PreparedQso method) {
        MainActivity host = ((MainActivityBridge) primary).activity;
        // UiUpdate kind 18 re-arms through the decode queue's receive host (T-Z).
        DecodeQueue bp = host.components.decodeQueue;
        if (method == null) {
            return;
        }
        CqMessage provider = method.target;
        if (provider == null) {
            return;
        }
        FtMode mode = provider.mode;
        if (mode == null) {
            return;
        }
        // The retry goes out in the next slot of the same parity as the one that was missed.
        long slotStart = BelletoUtils.alignToParity(mode, method.slot,
                ((ActivityBinding) host.services.dispatcher).now());
        UiUpdate call = new UiUpdate(bp, method, slotStart, 18);
        ((ActivityBinding) host.services.dispatcher).runOnUi(call);
    }

    public void postProjection(ProjectionForm form, ProjectionEvent event) {
        ProjectionSink sink = (ProjectionSink) primary;
        PairTask task = new PairTask(16, form, event);
        sink.bridge.post(task);
    }

    /**
     * The manual QSO form (primary the QsoCommitter): an outcome decided before any commit (a
     * refused or failed save, or a field error) reaches the form's save handler on the UI thread,
     * as a commit result does (CallbackTask 11). One that cannot be posted is only logged.
     */
    public void projectQso(ManualQsoSaveHandler saveHandler, ExchangeSpec outcome) {
        try {
            ((QsoCommitter) primary).host.post(new CallbackTask(this, null, outcome, saveHandler, 11));
        } catch (RuntimeException | LinkageError uiDispatchFailure) {
            logProjectionFailure(uiDispatchFailure);
        }
    }

    /**
     * The manual QSO form (primary the QsoCommitter): a commit result that could not be handed on
     * to the form is only logged. A failure while logging is swallowed, as in
     * reportProjectionFailure.
     */
    public void logProjectionFailure(Throwable error) {
        try {
            String message = error.getMessage();
            ((QsoCommitter) primary).host.logInfoToFile("Manual QSO result could not reach the form: "
                    + error.getClass().getSimpleName() + (message == null ? "" : ": " + message));
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    /**
     * Failures while reporting are swallowed so error handling cannot throw again.
     */
    public void reportProjectionFailure(Throwable error) {
        try {
            ProjectionSink sink = (ProjectionSink) primary;
            String message = error.getClass().getSimpleName() + ": "
                    + (error.getMessage() == null ? "" : error.getMessage());
            sink.bridge.showNotice("Manual QSO projection failed: ".concat(message));
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    /**
     * Clearing primary makes later openConnection calls fail. The last connection is disconnected,
     * and failures there are ignored.
     */
    public synchronized void cancelDownload() {
        primary = null;
        HttpURLConnection c = (HttpURLConnection) secondary;
        secondary = null;
        if (c != null) {
            try {
                c.disconnect();
            } catch (RuntimeException | LinkageError ignored) {
            }
        }
    }

    public LinearLayout labeledRow(String label, View control) {
        Activity host = (Activity) primary;
        LinearLayout layout = new LinearLayout(host);
        layout.setOrientation(LinearLayout.VERTICAL);
        Theme c = (Theme) secondary;
        layout.setPadding(0, c.dp(6), 0, c.dp(10));
        TextView text = new TextView(host);
        text.setText(label);
        text.setTextColor(c.textColor);
        text.setTextSize(14.0F);
        text.setPadding(0, 0, 0, c.dp(6));
        layout.addView(text);
        c.styleControl(control);
        // The label also becomes the control's content description for accessibility.
        control.setContentDescription(label);
        layout.addView(control,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return layout;
    }

    /**
     * isolateId is the zoom and must be 1..13. ea is the tile key.
     */
    public File tileFileForZoom(int isolateId, String ea) {
        if (isolateId < 1 || isolateId > 13) {
            Checks.fail("Unsupported map zoom");
            return null;
        }

        // Zooms 1-8 map to national, 9-11 to regional and 12-13 to local. For example, zoom 10
        // becomes map-tiles-v2/regional under the secondary root.
        int zoomLevel = isolateId <= 8 ? 1 : (isolateId <= 11 ? 2 : 3);
        // Only local tiles use the primary root supplier. National and regional tiles use the
        // secondary one.
        Object state = zoomLevel == 3 ? this.primary : this.secondary;
        File file = (File) ((Supplier) state).get();
        if (file == null) {
            return null;
        }

        File tileDirectory = new File(
                new File(
                        file,
                        "map-tiles-v2"),
                switch (zoomLevel) {
                    case 1 -> "national";
                    case 2 -> "regional";
                    case 3 -> "local";
                    default -> throw new IllegalStateException();
                });
        String fileName = tileFileName(ea);
        return new File(tileDirectory, fileName);
    }

    /**
     * Rethrows any Throwable without declaring it. T is inferred as RuntimeException at each call
     * site, and callers write "throw sneakyThrow(...)" so the compiler sees the path end.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
