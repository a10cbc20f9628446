package unnamed;

import android.content.Context;

import app.belleto.app.MainActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import kotlin.Unit;

/**
 * Small helpers shared by the station, queue and storage code. It is also the base of a few
 * runtime pieces: the atomic helpers of the future implementation override the compare-and-set
 * operations, which this base does not perform itself.
 */
public class StationUtils {

    public StationUtils() {
    }

    public void linkAfter(ThreadNode node, ThreadNode next) {
        throw unsupported("linkAfter");
    }

    public void setOwnerThread(ThreadNode node, Thread thread) {
        throw unsupported("setOwnerThread");
    }

    public boolean compareAndSetNext(Describable future, ListenerNode expect, ListenerNode update) {
        throw unsupported("compareAndSetNext");
    }

    public boolean compareAndSetNext(Describable future, ThreadNode expect, ThreadNode update) {
        throw unsupported("compareAndSetNext");
    }

    public boolean compareAndSetItem(Describable future, Object expect, Object update) {
        throw unsupported("compareAndSetItem");
    }

    public boolean compareAndSetTail(Describable future, ThreadNode expect, ThreadNode update) {
        throw unsupported("compareAndSetTail");
    }

    /** The value slot of a future, swapped only while it still holds expect. */
    public boolean casValue(Object future, Object expect, Object update) {
        return compareAndSetItem((Describable) future, expect, update);
    }

    private UnsupportedOperationException unsupported(String operation) {
        return new UnsupportedOperationException(operation + " is not supported by " + getClass().getName());
    }

    /**
     * The builder for a Room database of the given class, stored under name in the app's database
     * directory.
     */
    public static DatabaseBuilder databaseBuilder(Context context, Class klass, String name) {
        if (name == null || name.trim().isEmpty()) {
            throw new IllegalArgumentException("Cannot build a database with null or empty name.");
        }
        return new DatabaseBuilder(context, klass, name);
    }

    /** Trimmed and upper-cased in the US locale; null gives "". */
    public static String normalizeCallsign(String value) {
        return value == null ? "" : value.trim().toUpperCase(Locale.US);
    }

    /**
     * The part after the last '-', as in "US-CA" giving "CA"; a value without one gives "".
     */
    public static String callsignSuffix(String value) {
        String normalized = normalizeCallsign(value);
        int dash = normalized.lastIndexOf('-');
        return dash < 0 ? "" : normalized.substring(dash + 1);
    }

    /** Adds the candidate's callsign and its peer's, each normalized and only when present. */
    public static void addCallsignPair(LinkedHashSet<String> calls, Candidate candidate) {
        if (candidate == null) {
            return;
        }
        String call = normalizeCallsign(candidate.callsign);
        if (!call.isEmpty()) {
            calls.add(call);
        }
        String peer = normalizeCallsign(candidate.peerCallsign);
        if (!peer.isEmpty()) {
            calls.add(peer);
        }
    }

    /** A read-only copy that keeps the insertion order. */
    public static Set<String> copyAsUnmodifiableSet(LinkedHashSet<String> calls) {
        return Collections.unmodifiableSet(new LinkedHashSet<>(calls));
    }

    /**
     * The latest time anything was heard from or sent to the station: a decode, a reply, a CQ,
     * a spot or a PSK Reporter report.
     */
    public static long latestActivityMillis(RadioQso qso) {
        long latest = qso.lastHeardTime;
        latest = Math.max(latest, qso.lastTime);
        latest = Math.max(latest, qso.lastReplyTime);
        latest = Math.max(latest, qso.lastCqTime);
        latest = Math.max(latest, qso.lastSpotTime);
        latest = Math.max(latest, qso.pskTime);
        latest = Math.max(latest, qso.potaSpotTime);
        return Math.max(latest, qso.sotaSpotTime);
    }

    /**
     * The delay source of a coroutine context: its dispatcher when that can schedule timeouts,
     * otherwise the shared fallback event loop.
     */
    public static RadioTransport dispatcherOrDefault(Composable context) {
        Element dispatcher = context.get(ClubLogClient.MIGRATION_0);
        return dispatcher instanceof RadioTransport ? (RadioTransport) dispatcher : FallbackExecutor.INSTANCE;
    }

    /**
     * The activity's saved-state handles model, kept in its model registry under the default key
     * for its class so that it outlives configuration changes: an existing one is reused, else a
     * new one is stored (a different model under the same key is released first).
     */
    public static OrderedEntryMap obtainSavedStateViewModel(MainActivity activity) {
        LinkedHashMap registry = activity.registry().registry;
        String key = "androidx.lifecycle.ViewModelProvider.DefaultKey:" + OrderedEntryMap.class.getCanonicalName();
        Object existing = registry.get(key);
        if (existing instanceof OrderedEntryMap) {
            return (OrderedEntryMap) existing;
        }
        OrderedEntryMap created = new OrderedEntryMap();
        Object previous = registry.put(key, created);
        if (previous != null) {
            ((ResourceOwner) previous).releaseAll();
        }
        return created;
    }

    /**
     * Runs block with element added to the caller's context. The element carries no dispatcher,
     * so the block starts at once on this thread: a block that finishes returns its result here,
     * one that suspends hands its result to continuation when it resumes.
     */
    public static Object runInContext(ContextElement element, ScopeRunner block, BaseContinuation continuation) {
        final Composable context = continuation.getContext().plus(element);
        Dispatcher scoped = new Dispatcher() {
            @Override
            public void submit(Object result) {
                continuation.resumeWith(result);
            }

            @Override
            public Composable getScheduler() {
                return context;
            }
        };
        return block.apply(null, scoped);
    }

    /**
     * Starts an intercepted coroutine with value: the intercepted continuation takes it through
     * submit, which hands it to its dispatcher (as DispatchSink.postToThread resumes).
     */
    public static void resumeContinuation(Dispatcher continuation, Unit value) {
        continuation.submit(value);
    }

    /**
     * The async builder with its default arguments: bit 0 of defaultsMask leaves the context empty,
     * bit 1 starts the block at once (DEFAULT). The block runs in the scope's context plus context,
     * as a new coroutine, and the returned job is that coroutine.
     */
    public static BoolBase asyncCoroutine(RequestProvider scope, Composable context, CoroutineStart start,
            BinaryFunction block, int defaultsMask) {
        if ((defaultsMask & 1) != 0) {
            context = EmptyContext.INSTANCE;
        }
        if ((defaultsMask & 2) != 0) {
            start = CoroutineStart.DEFAULT;
        }
        return AsyncCoroutine.launch(AdifLotwUtils.withDispatcherContext(scope.getRequest(), context, true), start, block);
    }

    /**
     * Installs handler on job's completion, running it at once when the job is already complete;
     * onCancelling makes it fire as soon as the job starts cancelling. The handle detaches it.
     */
    public static ErrorListener invokeOnCompletionSafely(BoolBase job, boolean onCancelling, CompletionNode handler) {
        return job.invokeOnCompletion(onCancelling, true, handler);
    }

    /**
     * Reports a coroutine failure nobody handled: every registered pre-handler sees it first,
     * then the current thread's uncaught-exception handler, with the context attached as a
     * suppressed, stackless throwable so the report names where it happened.
     */
    public static void handleCoroutineException(Composable context, Throwable exception) {
        for (Object provider : ServiceRegistry.providers) {
            try {
                ((PreHandlerUncaughtExceptionHandler) provider).handleUncaught(exception);
            } catch (Throwable failure) {
                // A failing handler does not stop the others; its failure is reported instead.
                Thread thread = Thread.currentThread();
                Throwable reported = exception;
                if (failure != exception) {
                    reported = new RuntimeException("Exception while trying to handle coroutine exception", failure);
                    reported.addSuppressed(exception);
                }
                thread.getUncaughtExceptionHandler().uncaughtException(thread, reported);
            }
        }
        try {
            exception.addSuppressed(new CodedException(2, String.valueOf(context)));
        } catch (Throwable ignored) {
            // The exception still reaches the thread's handler below.
        }
        Thread thread = Thread.currentThread();
        thread.getUncaughtExceptionHandler().uncaughtException(thread, exception);
    }

    public static boolean isOneToFour(int code) {
        return code >= 1 && code <= 4;
    }

    /** Whitespace in either Java's sense or Unicode's space separators. */
    public static boolean isWhitespaceOrSpace(char c) {
        return Character.isWhitespace(c) || Character.isSpaceChar(c);
    }

    public static String sha256Hex(byte[] bytes) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is unavailable.", e);
        }
        byte[] hash = digest.digest(bytes);
        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            hex.append(String.format(Locale.US, "%02x", b & 0xFF));
        }
        return hex.toString();
    }

    /**
     * Replaces destination with source in one step where the file system allows it, so a reader
     * never sees a half-written file; elsewhere it falls back to a plain replacing move.
     */
    public static void moveFileAtomically(File source, File destination) throws IOException {
        try {
            Files.move(source.toPath(), destination.toPath(), StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * The button code of a tune or auto-tune state: 0 unavailable or checking (1, 2), 2 ready to
     * start (4, 8, 9), 3 ready after a confirmation (3), 4 running and stoppable (5, 6), 5
     * stopping (7). Codes 1 to 4 leave the button enabled.
     */
    public static int mapOperatingStateCode(int state) {
        switch (state) {
            case 3:
                return 3;
            case 4:
            case 8:
            case 9:
                return 2;
            case 5:
            case 6:
                return 4;
            case 7:
                return 5;
            default:
                return 0;
        }
    }

    /**
     * The button code of an SWR sweep state: 3 ready (3), 4 running (4, 5), 5 stopping (6), 0
     * unavailable or failed with the radio unrestored (1, 2, 7).
     */
    public static int mapRadioStatusCode(int state) {
        switch (state) {
            case 3:
                return 3;
            case 4:
            case 5:
                return 4;
            case 6:
                return 5;
            default:
                return 0;
        }
    }

    /** The label of a tune, auto-tune or sweep button: Stop while the run can be stopped, else its own label. */
    public static int radioServiceStringRes(int code, int labelRes) {
        return code == 4 ? app.belleto.app.R.string.action_stop : labelRes;
    }

    /**
     * SOTA spots from the spots API's JSON array, at most 500, keeping those fresh at nowMillis and
     * those marked QRT. timeStamp is a UTC instant; one that does not parse leaves the spot time 0
     * (always fresh until QRT). The API gives no position.
     */
    public static java.util.List parseSpotList(long nowMillis, String json) throws org.json.JSONException {
        org.json.JSONArray array = new org.json.JSONArray(json);
        java.util.ArrayList spots = new java.util.ArrayList();
        for (int i = 0; i < array.length() && spots.size() < 500; i++) {
            org.json.JSONObject object = array.optJSONObject(i);
            if (object == null) {
                continue;
            }
            String stamp = object.optString("timeStamp", "");
            // The API writes the instant without a zone; it is UTC.
            if (!stamp.isEmpty() && !stamp.endsWith("Z") && stamp.indexOf('+') < 0) {
                stamp = stamp + "Z";
            }
            long spottedAt = DateUtils.resolveTimestamp(0L, stamp, "", "");
            // SpotRecord2's fields: call, activator (the activator's name), spotter, comment (the
            // frequency text), band (the mode), grid and dxcc (association and summit code), country
            // (the summit's details) and mode (the comments).
            SpotRecord2 spot = new SpotRecord2(object.optLong("id", 0L),
                    object.optString("activatorCallsign", ""),
                    object.optString("activatorName", ""),
                    object.optString("callsign", ""),
                    object.optString("frequency", ""),
                    object.optString("mode", ""),
                    object.optString("associationCode", ""),
                    object.optString("summitCode", ""),
                    object.optString("summitDetails", ""),
                    object.optString("comments", ""),
                    spottedAt, Double.NaN, Double.NaN);
            if (spot.isFresh(nowMillis) || SpotRecord2.containsToken(spot.mode, "QRT")) {
                spots.add(spot);
            }
        }
        return Collections.unmodifiableList(spots);
    }

    /**
     * The text shown under the manual QSO form for a check that failed, by the check's code (see
     * the submit task): field checks (2 to 20), a refused or failed save (22, 23, 25). Serial 3
     * is a typed activity reference the form itself rejected: code 1 unreadable, 2 too many; the
     * label then names the program.
     */
    public static String manualQsoMessage(android.app.Activity activity, ExchangeSpec spec) {
        String label = spec.label;
        if (spec.serial == 3) {
            return spec.count == 2
                    ? "Too many " + label + " references for this QSO."
                    : "Check the " + label + " reference.";
        }
        switch (spec.count) {
            case 1:
                return "";
            case 2:
                return "The QSO time is not valid.";
            case 3:
                return "Enter the other station's callsign.";
            case 4:
                return "Enter your station callsign.";
            case 5:
                return "Enter the UTC start date and time.";
            case 6:
                return "Enter the UTC end date and time.";
            case 7:
                return "The start is in the future.";
            case 8:
                return "The end is before the start.";
            case 9:
                return "The activity changed; choose it again.";
            case 10:
                return "The QSO lies outside the activity's time.";
            case 11:
                return "Choose a mode.";
            case 12:
                return "Choose a band.";
            case 13:
                return "Enter the frequency in MHz.";
            case 14:
                return "The frequency is outside the chosen band.";
            case 15:
                return "The grid square is not valid.";
            case 16:
                return "Your grid square is not valid.";
            case 17:
                return "Enter a report sent that fits " + label + ".";
            case 18:
                return "Enter a report received that fits " + label + ".";
            case 19:
                return label.isEmpty() ? "Check the activity references." : "Check the " + label + " reference.";
            case 20:
                return "Too many " + label + " references for this QSO.";
            case 22:
                return "This QSO is already being saved.";
            case 23:
                return "Saving is paused; try again in a moment.";
            case 25:
                return "The QSO could not be saved.";
            default:
                return "The QSO could not be saved (" + spec.count + ").";
        }
    }

    /**
     * What the queue knows of a station, as JSON text for the state export: call, mode and band,
     * the last times heard, replied, called CQ and spotted, the counts and report flags, and the
     * last grid and text. Absent values are left out; times are epoch milliseconds.
     */
    public static String stationStateToJson(RadioQso qso) {
        org.json.JSONObject json = new org.json.JSONObject();
        try {
            json.put("callsign", qso.callsign);
            if (qso.ftMode != null) {
                json.put("mode", qso.ftMode.name());
            }
            if (qso.band != null) {
                json.put("band", qso.band.label);
            }
            json.put("latestActivity", latestActivityMillis(qso));
            json.put("lastHeard", qso.lastHeardTime);
            json.put("lastReply", qso.lastReplyTime);
            json.put("lastCq", qso.lastCqTime);
            json.put("lastSpot", qso.lastSpotTime);
            json.put("pskTime", qso.pskTime);
            json.put("potaSpotTime", qso.potaSpotTime);
            json.put("sotaSpotTime", qso.sotaSpotTime);
            json.put("rxCount", qso.rxCount);
            json.put("cqCount", qso.cqCount);
            json.put("pskCount", qso.pskCount);
            json.put("retryCount", qso.retryCount);
            json.put("hasReport", qso.hasReport);
            json.put("hasAck", qso.hasAck);
            json.put("hasSignalReport", qso.hasSignalReport);
            json.put("hasPriorityCall", qso.hasPriorityCall);
            json.put("transmissions", qso.transmissions.size());
            if (qso.lastGrid != null && !qso.lastGrid.isEmpty()) {
                json.put("grid", qso.lastGrid);
            }
            if (qso.lastText != null && !qso.lastText.isEmpty()) {
                json.put("lastText", qso.lastText);
            }
            if (qso.notice != null && !qso.notice.isEmpty()) {
                json.put("notice", qso.notice);
            }
        } catch (org.json.JSONException e) {
            // put only throws for non-finite numbers, and none is written here.
            throw new IllegalStateException(e);
        }
        return json.toString();
    }
}
