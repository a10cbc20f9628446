package unnamed;

import android.database.Cursor;
import android.media.AudioDeviceInfo;
import android.media.AudioTrack;
import android.os.Build;

import androidx.work.impl.WorkDatabase;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Shared helpers of the audio, list, reflection and timestamp code.
 */
public final class AlignmentWindow {
    /** Kotlin names of the Java types that Kotlin maps to its own, keyed by Java name. */
    private static final Map<String, String> KOTLIN_NAMES = new HashMap<>();

    static {
        String[][] pairs = {
                {"boolean", "Boolean"}, {"char", "Char"}, {"byte", "Byte"}, {"short", "Short"},
                {"int", "Int"}, {"float", "Float"}, {"long", "Long"}, {"double", "Double"},
                {"java.lang.Boolean", "Boolean"}, {"java.lang.Character", "Char"}, {"java.lang.Byte", "Byte"},
                {"java.lang.Short", "Short"}, {"java.lang.Integer", "Int"}, {"java.lang.Float", "Float"},
                {"java.lang.Long", "Long"}, {"java.lang.Double", "Double"},
                {"java.lang.Object", "Any"}, {"java.lang.String", "String"}, {"java.lang.CharSequence", "CharSequence"},
                {"java.lang.Throwable", "Throwable"}, {"java.lang.Cloneable", "Cloneable"},
                {"java.lang.Number", "Number"}, {"java.lang.Comparable", "Comparable"}, {"java.lang.Enum", "Enum"},
                {"java.lang.annotation.Annotation", "Annotation"}, {"java.lang.Iterable", "Iterable"},
                {"java.util.Iterator", "Iterator"}, {"java.util.Collection", "Collection"}, {"java.util.List", "List"},
                {"java.util.Set", "Set"}, {"java.util.ListIterator", "ListIterator"}, {"java.util.Map", "Map"},
                {"java.util.Map$Entry", "Map.Entry"},
        };
        for (String[] pair : pairs) {
            KOTLIN_NAMES.put(pair[0], pair[1]);
        }
    }

    private AlignmentWindow() {
    }

    /**
     * How near a slot boundary, either side, a clock correction may be applied; this long before
     * one no transmission runs any more (see SchedulerSupport's permits).
     */
    private static final long BOUNDARY_WINDOW_MS = 1_000L;

    /**
     * Whether a clock correction may be applied now: only with TX idle and within a second of a
     * slot boundary, either side (the last second of a slot, which no transmit permit reaches, or
     * the first, where the per-window step runs once the window's list is published), so the clock
     * never jumps inside a transmission or in the middle of a slot.
     */
    public static boolean allows(long utcMillis, long slotMs, boolean idle) {
        if (!idle || slotMs <= BOUNDARY_WINDOW_MS) {
            return false;
        }
        long phase = Math.floorMod(utcMillis, slotMs);
        return phase >= slotMs - BOUNDARY_WINDOW_MS || phase <= BOUNDARY_WINDOW_MS;
    }

    /**
     * Plays a tune carrier as Runtimes.playSamples plays TX audio, on output from startAtMillis
     * (app clock): onStart runs first (it keys the radio and starts the tune's telemetry), then the
     * PCM plays from offsetSamples until it ends, stopCheck reports done, cancel is set or the
     * clock reaches cutoffMillis; nothing plays once it has reached keyDeadlineMillis before the
     * audio could start. tap hears each chunk as it is written. The PCM must be at the
     * playback rate (48 kHz); another rate is refused, since it would play off frequency.
     */
    public static TuneAudioResult startAudioSession(AudioDeviceInfo output, short[] pcm, double sampleRate,
            long offsetSamples, long startAtMillis, long cutoffMillis, long keyDeadlineMillis, long tailMillis,
            long pollMillis, StringTask onStart, StatusCheck stopCheck, ShortBufferConsumer tap, CancelToken cancel)
            throws IOException {
        if (sampleRate != Runtimes.SAMPLE_RATE) {
            throw new IOException("Tune carrier audio must be " + Runtimes.SAMPLE_RATE + " Hz PCM, not " + sampleRate);
        }
        onStart.run();
        AtomicLong frames = new AtomicLong();
        PlaybackResult played = Runtimes.playSamples(output, pcm, 1.0, offsetSamples, startAtMillis,
                cutoffMillis, keyDeadlineMillis, tailMillis, pollMillis,
                frames::set, tap, stopCheck, reason -> Log3.warn("Tune carrier stopped: " + reason), cancel);
        return new TuneAudioResult((int) frames.get(), played.routedDevice, played.routeStable);
    }

    /**
     * The queued spot uploads of one activation: the entries of a spot-upload queue snapshot
     * whose spot state belongs to that activation's session. Other entries are left out.
     */
    public static List<Object> pendingFor(List<Object> spots, String activationId) {
        ArrayList<Object> pending = new ArrayList<>();
        if (spots == null || activationId == null) {
            return pending;
        }
        for (Object entry : spots) {
            if (entry instanceof SpotState && activationId.equals(((SpotState) entry).activitySessionId)) {
                pending.add(entry);
            }
        }
        return pending;
    }

    /** The Kotlin simple name of a Java type that Kotlin maps, such as "Int" for "int", else null. */
    public static String simpleNameOf(String javaName) {
        String name = KOTLIN_NAMES.get(javaName);
        if (name == null) return null;
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(dot + 1);
    }

    /** The Kotlin qualified name of a Java type that Kotlin maps, such as "kotlin.Int", else null. */
    public static String qualifiedNameOf(String javaName) {
        String name = KOTLIN_NAMES.get(javaName);
        if (name == null) return null;
        if (javaName.startsWith("java.util.") || javaName.equals("java.lang.Iterable")) {
            return "kotlin.collections." + name;
        }
        return "kotlin." + name;
    }

    /** The boxed class for a primitive reference, else the referenced class itself. */
    public static Class javaObjectType(ClassReference2 reference) {
        Class type = reference.getJClass();
        if (!type.isPrimitive()) return type;
        switch (type.getName()) {
            case "boolean": return Boolean.class;
            case "char": return Character.class;
            case "byte": return Byte.class;
            case "short": return Short.class;
            case "int": return Integer.class;
            case "float": return Float.class;
            case "long": return Long.class;
            case "double": return Double.class;
            case "void": return Void.class;
            default: return type;
        }
    }

    /** The number of arguments of the function interface the value implements, or -1. */
    public static int functionArity(Object value) {
        if (value == null) return -1;
        for (Object each : ClassReference2.indexByClass.entrySet()) {
            Map.Entry entry = (Map.Entry) each;
            if (((Class) entry.getKey()).isInstance(value)) return (Integer) entry.getValue();
        }
        return -1;
    }

    public static boolean isFunctionOfArity(int arity, Object value) {
        return functionArity(value) == arity;
    }

    /** Throws the ClassCastException of a cast to a function type of the given arity. */
    public static void beforeCheckcastToFunctionOfArity(int arity, Object value) {
        if (value != null && !isFunctionOfArity(arity, value)) {
            BundleFactory.failCast(value, "kotlin.jvm.functions.Function" + arity);
        }
    }

    public static void checkArity(int arity, Object value) {
        beforeCheckcastToFunctionOfArity(arity, value);
    }

    public static void checkParallelism(int parallelism) {
        BundleFactory.checkParallelism(parallelism);
    }

    public static List singleItemList(Object element) {
        return Collections.singletonList(element);
    }

    public static List singletonList(Object element) {
        return Collections.singletonList(element);
    }

    public static List listOf(Object element) {
        return Collections.singletonList(element);
    }

    public static List listOf(Object[] elements) {
        return elements.length == 0 ? Collections.emptyList() : Arrays.asList(elements);
    }

    public static ArrayList arrayListOf(Object[] elements) {
        return new ArrayList(Arrays.asList(elements));
    }

    /** The name the device reports, as matched against the rig audio profiles. */
    public static String deviceName(AudioDeviceInfo device) {
        CharSequence name = device == null ? null : device.getProductName();
        return name == null ? "" : name.toString();
    }

    /** Name, type and id of an audio device for logs and messages, e.g. "USB Audio (type 11, id 7)". */
    public static String describe(AudioDeviceInfo device) {
        if (device == null) return "(none)";
        return deviceName(device) + " (type " + device.getType() + ", id " + device.getId() + ")";
    }

    public static String describeDevice(AudioDeviceInfo device) {
        return describe(device);
    }

    /** UTC date and time to the second, or "-" for a time that is not set. */
    public static String formatTimestamp(long millis) {
        if (millis <= 0L) return "-";
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /**
     * Stops and releases a track. A track that never initialised cannot stop; it is still
     * released.
     */
    public static void release(AudioTrack track) {
        try {
            track.stop();
        } catch (IllegalStateException ignored) {
        }
        track.release();
    }

    /**
     * Sets the track's preferred device again, so the system routes it back to the device that
     * was requested. A track without a preferred device is left alone.
     */
    public static void reapplyRouting(AudioTrack track) {
        AudioDeviceInfo preferred = track.getPreferredDevice();
        if (preferred != null) {
            track.setPreferredDevice(preferred);
        }
    }

    /**
     * Whether something stamped at timestampMs is at most maxAgeMs old at nowMs. A stamp later
     * than nowMs (the clock was set back) counts as outside the window.
     */
    public static boolean isWithin(long timestampMs, long nowMs, long maxAgeMs) {
        long age = nowMs - timestampMs;
        return age >= 0L && age <= maxAgeMs;
    }

    public static boolean withinWindow(long timestampMs, long nowMs, long maxAgeMs) {
        return isWithin(timestampMs, nowMs, maxAgeMs);
    }

    /**
     * The POTA activator spot list (a JSON array) as SpotInfo2s, at most 500, in list order. The
     * API gives the frequency in kHz as text ("14074.0"), which SpotInfo2 reads, and spotTime (when
     * the activator was last spotted) as a UTC instant without a zone.
     */
    public static List parsePotaSpots(String json) throws org.json.JSONException {
        org.json.JSONArray array = new org.json.JSONArray(json);
        ArrayList spots = new ArrayList();
        for (int i = 0; i < array.length() && spots.size() < 500; i++) {
            org.json.JSONObject object = array.optJSONObject(i);
            if (object == null) {
                continue;
            }
            String stamp = object.optString("spotTime", "");
            if (!stamp.isEmpty() && !stamp.endsWith("Z") && stamp.indexOf('+') < 0) {
                stamp = stamp + "Z";
            }
            long spottedAt = DateUtils.resolveTimestamp(0L, stamp, "", "");
            // The last two texts are ones the constructor keeps none of.
            spots.add(new SpotInfo2(object.optLong("spotId", 0L),
                    object.optString("activator", ""),
                    object.optString("spotter", ""),
                    object.optString("source", ""),
                    object.optString("frequency", ""),
                    object.optString("mode", ""),
                    object.optString("reference", ""),
                    object.optString("name", ""),
                    object.optString("comments", ""),
                    spottedAt,
                    object.optInt("expire", 0),
                    object.optString("locationDesc", ""),
                    object.optDouble("latitude", Double.NaN),
                    object.optDouble("longitude", Double.NaN),
                    object.optInt("count", 0),
                    "", ""));
        }
        return Collections.unmodifiableList(spots);
    }

    /**
     * True when reference is one well-formed reference of kind's program, as the program's own
     * matcher checks it; NORMAL has no program and so no valid reference.
     */
    public static boolean isValidActivityRef(MessageMode kind, String reference) {
        if (kind == null || kind.program == null || reference == null) {
            return false;
        }
        return ActivationPrograms.require(kind.program).matcher.matchesAll(reference);
    }

    public static boolean isMatch(MessageMode kind, String reference) {
        return isValidActivityRef(kind, reference);
    }

    /**
     * Adds source's decodes to target, one per message text, keeping target's order. With
     * policy 1 the decode already held wins and a repeat is dropped; with policy 2 a repeat
     * replaces the held one in its place, so a newer window's copy of a message wins. Nulls are
     * skipped.
     */
    public static void mergeInto(List target, List source, int policy) {
        if (policy != 1 && policy != 2) {
            throw new IllegalArgumentException("Unknown merge policy: " + policy);
        }
        Map<String, Integer> positions = new HashMap<>();
        for (int i = 0; i < target.size(); i++) {
            Candidate held = (Candidate) target.get(i);
            if (held != null) {
                positions.putIfAbsent(String.valueOf(held.text), i);
            }
        }
        for (Object item : source) {
            Candidate candidate = (Candidate) item;
            if (candidate == null) {
                continue;
            }
            String key = String.valueOf(candidate.text);
            Integer position = positions.get(key);
            if (position == null) {
                positions.put(key, target.size());
                target.add(candidate);
            } else if (policy == 2) {
                target.set(position, candidate);
            }
        }
    }

    /** An outer stop condition holds; a null check stands for none. */
    /**
     * A scope over the given context, as the coroutine library's CoroutineScope(context) makes it:
     * a context without a job gets a fresh one, so that cancelling the scope cancels what it
     * launched.
     */
    public static RequestProvider scopeFor(Composable context) {
        Composable scoped = context.observe(ClubLogClient.MIGRATION_3) != null
                ? context : context.merge(new SupervisedJob(null));
        return () -> scoped;
    }

    public static boolean isStillActive(StatusCheck check) {
        return check != null && check.isActive();
    }

    /** An empty list builder, the start of a list built in steps and then frozen by buildList. */
    public static ListBuilder newListBuilder() {
        return new ListBuilder();
    }

    /** Freezes builder and returns it as a read-only list; adding to it afterwards throws. */
    public static List buildList(ListBuilder builder) {
        return builder.build();
    }

    /** WorkManager's default limit of unfinished workers with content URI triggers. */
    public static final int CONTENT_URI_TRIGGER_WORKERS_LIMIT = 8;

    /**
     * The content-URI-trigger check that runs inside the enqueue transaction (WorkTask): below API 24
     * nothing is checked. Otherwise the requests of the continuation and of all its parents that
     * have content URI triggers are counted; with any, they and the unfinished such workers
     * already stored (state not SUCCEEDED, FAILED or CANCELLED) may not exceed the limit. The
     * tree's configuration keeps no limit of its own, so WorkManager's default applies.
     */
    public static void enqueueContinuation(WorkDatabase database, RadioOperatingController configuration,
            ContinuationGraph continuation) {
        if (Build.VERSION.SDK_INT < 24) {
            return;
        }
        ArrayDeque<ContinuationGraph> steps = new ArrayDeque<>();
        steps.push(continuation);
        int requested = 0;
        while (!steps.isEmpty()) {
            ContinuationGraph step = steps.pop();
            for (QueuedRequest request : step.work) {
                if (request.spec.constraints.hasContentUriTriggers()) {
                    requested++;
                }
            }
            for (ContinuationGraph parent : step.parents) {
                steps.push(parent);
            }
        }
        if (requested == 0) {
            return;
        }
        int enqueued = 0;
        try (Cursor cursor = database.getOpenHelper().getWritableDatabase().database.rawQuery(
                "SELECT COUNT(*) FROM workspec WHERE LENGTH(content_uri_triggers)<>0 AND state NOT IN (2, 3, 5)",
                null)) {
            if (cursor.moveToFirst()) {
                enqueued = cursor.getInt(0);
            }
        }
        int limit = CONTENT_URI_TRIGGER_WORKERS_LIMIT;
        if (enqueued + requested > limit) {
            throw new IllegalArgumentException("Too many workers with contentUriTriggers are enqueued or running. "
                    + "Maximum number of such workers is " + limit + ". The number of enqueued or running workers is "
                    + enqueued + ", and the number of new workers is " + requested + ".");
        }
    }
}
