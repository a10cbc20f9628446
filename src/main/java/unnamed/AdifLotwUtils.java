package unnamed;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Shared helpers of the ADIF, profile, database and USB code: the baseline-profile format versions,
 * report formatting, ADIF records, bounded HTTP reads, and the DAO task runners.
 */
public final class AdifLotwUtils {
    // Baseline-profile file versions, each three ASCII digits and a NUL.
    public static final byte[] LEGACY_VERSION = {'0', '0', '1', 0};
    public static final byte[] METHOD_LIST_VERSION = {'0', '0', '5', 0};
    public static final byte[] INTERLEAVED_VERSION = {'0', '0', '9', 0};
    public static final byte[] COMPRESSED_VERSION = {'0', '1', '0', 0};
    public static final byte[] SECTIONED_VERSION = {'0', '1', '5', 0};
    // Versions of the profile metadata file that travels beside the profile.
    public static final byte[] META_VERSION_1 = {'0', '0', '1', 0};
    public static final byte[] META_VERSION_2 = {'0', '0', '2', 0};

    /**
     * Before a continuation resumes in place, the undispatched coroutine among its callers (if the
     * context marks one) records the thread context it must restore, and is returned; null when
     * there is none. A dispatched coroutine in the chain ends the search, since it resumes on its
     * own dispatcher.
     */
    public static CoroutineNode findUndispatched(Dispatcher continuation, Composable context, Object oldValue) {
        if (!(continuation instanceof BaseContinuation) && !(continuation instanceof DispatchSink)) {
            return null;
        }
        if (context.get(CoroutineKeyElement.ALTERNATE_KEY) == null) {
            return null;
        }
        Dispatcher frame = continuation;
        while (!(frame instanceof ResumeOnceContinuation)) {
            Dispatcher caller = frame instanceof BaseContinuation ? ((BaseContinuation) frame).completion
                    : frame instanceof DispatchSink ? ((DispatchSink) frame).handler : null;
            if (caller == null) {
                return null;
            }
            if (caller instanceof CoroutineNode) {
                CoroutineNode completion = (CoroutineNode) caller;
                completion.saveThreadLocal(context, oldValue);
                return completion;
            }
            frame = caller;
        }
        return null;
    }

    /** Marks a job that has completed its own work and is waiting for its children. */
    public static final Object STATE_COMPLETING_WAITING_CHILDREN = new Object() {
        @Override
        public String toString() {
            return "COMPLETING_WAITING_CHILDREN";
        }
    };

    /** The last process-exit record, or the text that replaces it when the history is unavailable. */
    public static volatile String defaultText = "";

    private AdifLotwUtils() {
    }

    /**
     * A signal report as FT8 sends it: sign and two digits, such as "-07" or "+12". The value is
     * rounded and held to -30..+32, the range a standard message can carry.
     */
    /**
     * Ends a resume title with what the suspended QSO belonged to and when it was last active:
     * " \u00b7 POTA US-0001 \u00b7 14:05 UTC". A blank label or a time not set adds nothing.
     */
    public static StringBuilder withSpotSuffix(StringBuilder title, long timeMillis, String label) {
        if (label != null && !label.trim().isEmpty()) {
            title.append(" \u00b7 ").append(label.trim());
        }
        if (timeMillis > 0L) {
            title.append(" \u00b7 ").append(DateText.format(SPOT_TIME, timeMillis)).append(" UTC");
        }
        return title;
    }

    private static final DateTimeFormatter SPOT_TIME =
            DateTimeFormatter.ofPattern("HH:mm", Locale.US).withZone(ZoneOffset.UTC);

    public static String formatSignedOffset(double snr) {
        long rounded = Math.round(snr);
        int report = (int) Math.max(-30L, Math.min(32L, rounded));
        return String.format(Locale.US, "%+03d", report);
    }

    /** Whether any sample in the range is not silent. */
    public static boolean hasNonZero(short[] samples, int offset, int length) {
        int end = Math.min(samples.length, offset + length);
        for (int i = Math.max(0, offset); i < end; i++) {
            if (samples[i] != 0) return true;
        }
        return false;
    }

    /**
     * The index of the named result column, or -1. A column that SQLite reports quoted in
     * backticks also matches.
     */
    public static int columnIndexOf(SqlStatement statement, String name) {
        int count = statement.getColumnCount();
        for (int i = 0; i < count; i++) {
            if (name.equals(statement.getColumnName(i))) return i;
        }
        String quoted = "`" + name + "`";
        for (int i = 0; i < count; i++) {
            if (quoted.equals(statement.getColumnName(i))) return i;
        }
        return -1;
    }

    /** The USB device an attach or detach broadcast carries, or null. */
    public static Object getUsbDeviceExtra(Intent intent) {
        if (intent == null) return null;
        if (Build.VERSION.SDK_INT >= 33) {
            return intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class);
        }
        return intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
    }

    /**
     * Reads the response body as UTF-8, refusing one longer than maxBytes so a broken or hostile
     * server cannot exhaust memory. label names the response in the error.
     */
    public static String readLimitedBody(HttpURLConnection connection, int maxBytes, String label) throws IOException {
        int status = connection.getResponseCode();
        InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (stream == null) {
            throw new IOException(label + " has no body (HTTP " + status + ")");
        }
        try (InputStream input = stream) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) > 0) {
                if (body.size() + read > maxBytes) {
                    throw new IOException(label + " exceeds " + maxBytes + " bytes");
                }
                body.write(buffer, 0, read);
            }
            if (status >= 400) {
                throw new IOException(label + " failed with HTTP " + status);
            }
            return new String(body.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** One saved QSO as a single ADIF record, as the logbook upload sends it. */
    public static String toAdif(QsoRecord2 qso) {
        return Clock.buildAdifRecord(qso);
    }

    /**
     * One ADIF record: every field with a value, in the map's order, then the end-of-record tag.
     * Names are upper-cased; values are written as given, with their length in characters.
     */
    public static String toAdifRecord(Map fields) {
        StringBuilder record = new StringBuilder();
        for (Object each : fields.entrySet()) {
            Map.Entry entry = (Map.Entry) each;
            Object value = entry.getValue();
            if (entry.getKey() == null || value == null || String.valueOf(value).isEmpty()) continue;
            String text = String.valueOf(value);
            record.append('<').append(String.valueOf(entry.getKey()).toUpperCase(Locale.US)).append(':')
                    .append(text.length()).append('>').append(text).append(' ');
        }
        return record.append("<EOR>").toString();
    }

    /**
     * A finished job's state as its result. The tree's jobs (BoolBase) store their final value
     * directly and never wrap an incomplete value in a box, so there is nothing to unwrap.
     */
    public static Object unboxState(Object state) {
        return state;
    }

    /**
     * The context a new coroutine starts with: the caller's context with the added one on top.
     * None of the tree's context elements is copied per child, so the two are simply combined,
     * for a new coroutine and for a context switch alike.
     */
    public static Composable withDispatcherContext(Composable callerContext, Composable added, boolean newCoroutine) {
        return callerContext.plus(added);
    }

    /**
     * A downloaded batch of remote log records as one ADIF log: a header naming the batch, then
     * one record per line, in list order. The header is dropped again when the log is parsed.
     */
    public static String buildRemoteLogBatch(List<Map<String, String>> records, String batchId) {
        StringBuilder log = new StringBuilder("Remote log batch ").append(batchId).append('\n').append("<EOH>\n");
        for (Map<String, String> fields : records) {
            log.append(toAdifRecord(fields)).append('\n');
        }
        return log.toString();
    }

    // The DAO task runners under the names the repositories call them by; all run the task on the
    // database's connection through DatabaseExecutor.

    public static Object performBlocking(Scheduler database, boolean readOnly, boolean inTransaction, Executable task) {
        return DatabaseExecutor.execute(database, readOnly, inTransaction, task);
    }

    public static Object executeInDatabase(Scheduler database, boolean readOnly, boolean inTransaction, Executable task) {
        return DatabaseExecutor.execute(database, readOnly, inTransaction, task);
    }

    public static Object runInTransaction(Scheduler database, boolean readOnly, boolean inTransaction, Executable task) {
        return DatabaseExecutor.execute(database, readOnly, inTransaction, task);
    }

    public static Object runQuery(Scheduler database, boolean readOnly, boolean inTransaction, Executable task) {
        return DatabaseExecutor.execute(database, readOnly, inTransaction, task);
    }

    public static Object runOnDatabase(Scheduler database, boolean readOnly, boolean inTransaction, Executable task) {
        return DatabaseExecutor.execute(database, readOnly, inTransaction, task);
    }

    /**
     * The suspending form of the DAO task runners (Room's coroutine execute): the query runs on
     * the database's query executor and the caller resumes with its result or its failure. A
     * SuspendingCollector re-entering with its sign bit set carries the finished result.
     */
    public static Object collect(Scheduler database, boolean inTransaction, DatabaseQuery3 query, BaseContinuation continuation) {
        if (continuation instanceof SuspendingCollector resumed && (resumed.label & Integer.MIN_VALUE) != 0) {
            resumed.label -= Integer.MIN_VALUE;
            if (resumed.result instanceof Failure failure) {
                throw AdifLotwUtils.<RuntimeException>sneakyThrow(failure.exception);
            }
            return resumed.result;
        }
        SuspendingCollector machine = new SuspendingCollector(continuation);
        machine.scope = database;
        machine.collector = query;
        machine.started = true;
        database.queryExecutor.execute(() -> {
            Object outcome;
            try {
                outcome = DatabaseExecutor.execute(database, !inTransaction, inTransaction, query);
            } catch (Throwable failure) {
                outcome = new Failure(failure);
            }
            machine.resumeWith(outcome);
        });
        return CoroutineSingletons.COROUTINE_SUSPENDED;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static Object runExclusive(Scheduler database, boolean readOnly, boolean inTransaction, Executable task) {
        return DatabaseExecutor.execute(database, readOnly, inTransaction, task);
    }

    public static Object runTransaction(Scheduler database, boolean readOnly, boolean inTransaction, Executable task) {
        return DatabaseExecutor.execute(database, readOnly, inTransaction, task);
    }

    public static Object runInDatabase(Scheduler database, boolean readOnly, boolean inTransaction, Executable task) {
        return DatabaseExecutor.execute(database, readOnly, inTransaction, task);
    }

    /**
     * The LoTW report row for qso, matched as the QRZ rows are (station, call, band, mode, then
     * QSO_DATE and TIME_ON against startedAt). null when no row matches or there is no report;
     * more than one matching row is ambiguous and throws, so the caller leaves the QSO for review.
     */
    public static ConfigMap findMatchingReport(List<CaseInsensitiveFields> report, QsoRecord2 qso, long startedAt) throws IOException {
        if (report == null || qso == null) {
            return null;
        }
        ConfigMap match = null;
        for (CaseInsensitiveFields fields : report) {
            // The report's rows are parsed ADIF records (AdifParser); the match is handed on as a ConfigMap.
            ConfigMap row = fields == null ? null : new ConfigMap(new LinkedHashMap(fields.values));
            if (row == null || !QrzAdifUtil.matchesQso(new SettingsMap(new LinkedHashMap(row.values)), qso, startedAt)) {
                continue;
            }
            if (match != null) {
                throw new IOException("LoTW report has multiple matching QSOs.");
            }
            match = row;
        }
        return match;
    }

    public static ConfigMap matchReport(List<CaseInsensitiveFields> report, QsoRecord2 qso, long startedAt) throws IOException {
        return findMatchingReport(report, qso, startedAt);
    }

    /**
     * The distance summary of the given spot windows, as the spot tracker's snapshot keeps it: for
     * each decode whose grid can be read, its north-south distance from the operator along the
     * meridian (only the operator's latitude is known here), in km. sampleCount counts those
     * decodes, errorCount the ones without a usable grid; minValue, maxValue and average are the
     * distances' range and mean. valid is false when no decode had a grid.
     */
    public static SignalStats summarizeDistances(ArrayList<SpotWindow> records, double operatorLatDeg) {
        SignalStats stats = new SignalStats();
        double total = 0.0d;
        for (SpotWindow window : records) {
            for (Candidate decode : window.spots) {
                GeoPoint point = ActivationUtils.parseGridLocation(decode.grid);
                if (point == null) {
                    stats.errorCount++;
                    continue;
                }
                // One degree of latitude is 111.195 km on the mean Earth sphere (radius 6371 km).
                double km = Math.abs(point.latitude - operatorLatDeg) * 111.195d;
                if (stats.sampleCount == 0 || km < stats.minValue) {
                    stats.minValue = km;
                }
                if (stats.sampleCount == 0 || km > stats.maxValue) {
                    stats.maxValue = km;
                }
                total += km;
                stats.sampleCount++;
            }
        }
        stats.valid = stats.sampleCount > 0;
        stats.average = stats.valid ? total / stats.sampleCount : 0.0d;
        return stats;
    }

    /**
     * The logged QSOs of other activations that were left unfinished, that is not complete enough
     * to export (QsoRecord2.isFailed), in the given order. QSOs of the activation activationId and
     * of the normal log (no activation) are left out.
     */
    public static List<QsoRecord2> filterSuspendedJobs(List<QsoRecord2> qsos, String activationId) {
        ArrayList<QsoRecord2> unfinished = new ArrayList<>();
        if (qsos == null) {
            return unfinished;
        }
        for (QsoRecord2 qso : qsos) {
            if (qso == null || qso.activitySessionId == null || qso.activitySessionId.isEmpty()) {
                continue;
            }
            if (!qso.activitySessionId.equals(activationId) && qso.isFailed()) {
                unfinished.add(qso);
            }
        }
        return unfinished;
    }
}
