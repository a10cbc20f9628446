package unnamed;

import android.app.Activity;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.ScrollView;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lombok.SneakyThrows;

/**
 * Shared helpers of the ADIF, database, USB and coroutine code: ADIF record parsing, the change
 * count of the last write, identity texts for logs, and bounded system properties.
 */
public final class AdifParser {
    /**
     * Receive read-backs tried before a radio counts as not back on receive: with the 250 ms pause
     * between them they span about 5 s, longer than a built-in tuner's cycle, through which the
     * radio keeps transmitting (an Auto Tune stopped early ends in receive once its cycle ends).
     */
    public static final int RECEIVE_ATTEMPTS = 21;

    private AdifParser() {
    }

    /**
     * The Po meter scales of the CI-V manuals, as {raw reading, tenths of a watt}: 143 is half and
     * 212 (IC-705, 10 W) or 213 (IC-7300, 100 W) full output.
     */
    public static final int[][] powerTableA = {{0, 0}, {143, 50}, {212, 100}};
    public static final int[][] powerTableB = {{0, 0}, {143, 500}, {213, 1000}};

    /** The receive capture rate that the capture summaries count samples in. */
    public static final long CAPTURE_RATE = 48000L;

    /**
     * A map view with its base map: the tiles of the map source chosen in mapSettings (its
     * status, Automatic by default), held in tileCache's memory and disk cache. With radarOverlay
     * the NWS radar layer is drawn over it from the same cache. Each layer hands its tiles to the
     * view on the UI thread, which then draws again; MapView.release closes both.
     */
    public static MapView createMapView(Activity activity, TileBitmapCache tileCache, HistoryImporter mapSettings,
            boolean radarOverlay) {
        MapView view = new MapView(activity);
        MapProvider provider = (MapProvider) mapSettings.status;
        Consumer<TileState> tileSink = state -> view.post(() -> {
            view.tileState = state;
            view.invalidate();
        });
        view.tileLayer = new SessionAdapter(new TileLoader(new TileCache(tileCache), provider, tileSink));
        showRadar(view, tileCache, radarOverlay);
        return view;
    }

    /**
     * Draws the NWS radar layer over the view's base map from tileCache, or drops it; the view's
     * next sync asks for the radar tiles of its camera.
     */
    public static void showRadar(MapView view, TileBitmapCache tileCache, boolean radarOverlay) {
        TileLayer radar = view.radarLayer;
        if (!radarOverlay) {
            view.radarLayer = null;
            if (radar != null) {
                radar.release();
            }
        } else if (radar == null) {
            Consumer<List<MapTilePlacement>> radarSink = tiles -> view.post(() -> {
                view.retainedTiles = tiles;
                view.invalidate();
            });
            view.radarLayer = new TileLayer(tileCache, MapLayerInfo.NWS_RADAR, radarSink);
            view.syncRenderers();
        }
    }

    /**
     * The verdict on a receive capture before it is decoded. Checks run in a fixed order and the
     * first failure's reason is returned: a FINAL capture must hold a full slot, any capture must be
     * free of missing frames beyond about 1% of the rate (never below 16 samples), come from a USB
     * route, and be neither digitally silent nor clipping. An earlier stage qualifies on the portion
     * it captured.
     */
    public static JsonlRecord assess(DecodeJob job) {
        AudioSample capture = job == null ? null : job.captures;
        if (capture == null) {
            return new JsonlRecord(false, "audio capture unavailable");
        }
        long tolerance = Math.max(16L, CAPTURE_RATE / 100L);
        // Intentional padding is not captured audio, so it is left out of the coverage target.
        long expectedCovered = Math.max(1L, capture.sampleCount - capture.intentionalPad);
        if (job.slotKind == SlotKind.FINAL
                && capture.sampleCount < Math.max(1L, job.mode.slotMillis * CAPTURE_RATE / 1000L)) {
            return new JsonlRecord(false, "short capture");
        }
        if (capture.gapMissing > tolerance || capture.copied + tolerance < expectedCovered) {
            return new JsonlRecord(false, "missing audio frames");
        }
        String route = capture.routed == null ? "" : capture.routed.trim();
        if (route.isEmpty() || route.equalsIgnoreCase("(unknown)") || !route.toUpperCase(Locale.US).contains("USB")) {
            return new JsonlRecord(false, "USB input route not confirmed");
        }
        if (!Double.isFinite(capture.rms) || capture.rms < 0.00001) {
            return new JsonlRecord(false, "input is digitally silent");
        }
        if (!Double.isFinite(capture.peak) || capture.peak >= 0.9999) {
            return new JsonlRecord(false, "input is clipping");
        }
        return new JsonlRecord(true, "");
    }

    /**
     * The validation of a complete receive window, as the post-TX recovery check keeps it: the
     * same checks as assess, with the failed check as its message.
     */
    public static PostTxRecovery recoveryFor(DecodeJob job) {
        JsonlRecord verdict = assess(job);
        return verdict.qualified
                ? new PostTxRecovery("receive window qualified", true)
                : new PostTxRecovery(verdict.reason, false);
    }

    /**
     * A tracked click: the click is logged, then the action runs, both on the main thread's next
     * turn, so the click handler returns before the action's work starts.
     */
    public static void runAsync(Runnable action, ViewActionRunnable tracker) {
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
            tracker.run();
            action.run();
        });
    }

    /**
     * Watts for a raw meter reading, linear between the table's points. A reading past the last
     * point follows the last segment, since the meter reads on above full output; one below the
     * first gives the first value.
     */
    public static double interpolate(int raw, int[][] table) {
        int value = Math.max(0, Math.min(255, raw));
        if (value <= table[0][0]) {
            return table[0][1] / 10.0;
        }
        int segment = table.length - 2;
        for (int index = 1; index < table.length; index++) {
            if (value <= table[index][0]) {
                segment = index - 1;
                break;
            }
        }
        int[] low = table[segment];
        int[] high = table[segment + 1];
        double tenths = low[1] + (double) (value - low[0]) * (high[1] - low[1]) / (high[0] - low[0]);
        return tenths / 10.0;
    }

    /**
     * Puts a radio back on receive and reads the state back, as the tune sessions do when they end:
     * a failed read-back is tried again after the pause, up to RECEIVE_ATTEMPTS times. The last
     * failure is thrown (as the IOException it is, without being declared) with the radio's label.
     */
    @SneakyThrows
    public static SpotSupport runRadioCommand(TaskRunner2 command, Awaitable pause, String label) {
        IOException last = null;
        for (int attempt = 1; attempt <= RECEIVE_ATTEMPTS; attempt++) {
            try {
                return command.readReceiveState();
            } catch (IOException e) {
                last = e;
            }
            if (attempt < RECEIVE_ATTEMPTS) {
                try {
                    pause.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException(label + " receive read-back was interrupted.");
                }
            }
        }
        throw new IOException(label + " did not confirm receive after " + RECEIVE_ATTEMPTS
                + " attempts: " + last.getMessage(), last);
    }

    /**
     * The records of an ADIF text, each as its fields keyed by upper-cased name. A header (the text
     * up to EOH) is skipped; a field with an unreadable length is skipped; text after the last EOR
     * is not a record.
     */
    public static List<CaseInsensitiveFields> parseRecords(String adif) {
        ArrayList<CaseInsensitiveFields> records = new ArrayList<>();
        if (adif == null) return records;
        LinkedHashMap fields = new LinkedHashMap();
        int pos = 0;
        while (true) {
            int open = adif.indexOf('<', pos);
            if (open < 0) break;
            int close = adif.indexOf('>', open);
            if (close < 0) break;
            String[] spec = adif.substring(open + 1, close).split(":");
            String name = spec[0].trim().toUpperCase(Locale.US);
            pos = close + 1;
            if (name.equals("EOH")) {
                fields.clear();
                continue;
            }
            if (name.equals("EOR")) {
                if (!fields.isEmpty()) records.add(new CaseInsensitiveFields(fields));
                fields = new LinkedHashMap();
                continue;
            }
            if (spec.length < 2 || name.isEmpty()) continue;
            int length;
            try {
                length = Integer.parseInt(spec[1].trim());
            } catch (NumberFormatException e) {
                continue;
            }
            if (length < 0) continue;
            int end = Math.min(adif.length(), pos + length);
            fields.put(name, adif.substring(pos, end));
            pos = end;
        }
        return records;
    }

    /** Rows changed by the last INSERT, UPDATE or DELETE on this connection. */
    public static int changeCount(Database database) {
        SqlStatement statement = database.prepare("SELECT changes()");
        try {
            return statement.step() ? (int) statement.getLong(0) : 0;
        } finally {
            statement.close();
        }
    }

    public static int getTotalChangedRows(Database database) {
        return changeCount(database);
    }

    public static int countChanges(Database database) {
        return changeCount(database);
    }

    /** The object's identity hash in hex, as in the default toString. */
    public static String toHexAddress(Object value) {
        return Integer.toHexString(System.identityHashCode(value));
    }

    public static String identityHex(Object value) {
        return toHexAddress(value);
    }

    public static String identityHash(Object value) {
        return toHexAddress(value);
    }

    /** The value in double quotes, or null unquoted. */
    public static String quote(String value) {
        return value == null ? "null" : '"' + value + '"';
    }

    /**
     * Name, vendor and product id and product name of a USB device for the USB log, plus whether
     * the app may open it when a manager is given.
     */
    public static String describeDevice(UsbDevice device, UsbManager manager) {
        if (device == null) return "device=none";
        StringBuilder text = new StringBuilder("device=").append(device.getDeviceName())
                .append(String.format(Locale.US, "|vid=%04X|pid=%04X", device.getVendorId(), device.getProductId()));
        String product = device.getProductName();
        if (product != null) text.append("|product=").append(product);
        if (manager != null) text.append("|permission=").append(manager.hasPermission(device));
        return text.toString();
    }

    /**
     * A system property as a long held to min..max, or the default when it is not set. A value that
     * does not parse or lies outside the range is a configuration error.
     */
    public static long systemProp(String name, long defaultValue, long min, long max) {
        String text = System.getProperty(name);
        if (text == null) return defaultValue;
        long value;
        try {
            value = Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            throw new IllegalStateException("System property '" + name + "' has unrecognized value '" + text + "'");
        }
        if (value < min || value > max) {
            throw new IllegalStateException("System property '" + name + "' should be in range " + min + ".."
                    + max + ", but is '" + value + "'");
        }
        return value;
    }

    /**
     * An int system property of at least 1, or the default when it is not set. mask carries the
     * defaulted arguments of the original call and only selects the range 1..Integer.MAX_VALUE.
     */
    public static int readIntProperty(int defaultValue, int mask, String name) {
        return (int) systemProp(name, defaultValue, 1L, Integer.MAX_VALUE);
    }

    /** A context without thread-context elements: there is nothing to put back afterwards. */
    public static final Object NO_ELEMENTS = new Object() {
        @Override
        public String toString() {
            return "NO_THREAD_ELEMENTS";
        }
    };

    /** The same marker, under the name the undispatched resume path compares with. */
    public static final Object UNDECIDED = NO_ELEMENTS;

    /** How long a receive record or decode stays in the tracker's window. */
    public static final long RECEIVE_WINDOW_MS = 15L * 60L * 1000L;

    /**
     * An element that installs its own value on the thread running a coroutine and puts the
     * thread's previous value back when the coroutine leaves it.
     */
    public interface ThreadContextElement extends Element {
        Object updateThreadContext(Composable context);

        void restoreThreadContext(Composable context, Object oldState);
    }

    /** The old states of several thread-context elements, in the order they were installed. */
    private static final class ThreadState {
        final Composable context;
        final ArrayList<ThreadContextElement> elements = new ArrayList<>();
        final ArrayList<Object> values = new ArrayList<>();

        ThreadState(Composable context) {
            this.context = context;
        }
    }

    /**
     * 0 when the context has no thread-context element, the element itself when it has one, else
     * their count.
     */
    public static Object threadContextElements(Composable context) {
        return context.apply(0, (count, element) -> {
            if (!(element instanceof ThreadContextElement)) {
                return count;
            }
            int seen = count instanceof Integer ? (Integer) count : 1;
            return seen == 0 ? element : Integer.valueOf(seen + 1);
        });
    }

    /**
     * Installs the context's thread-context elements on this thread and returns what restoreContext
     * needs to undo it. countOrElement is a result of threadContextElements, or null to count now.
     */
    public static Object updateContext(Composable context, Object countOrElement) {
        Object found = countOrElement == null ? threadContextElements(context) : countOrElement;
        if (Integer.valueOf(0).equals(found)) {
            return NO_ELEMENTS;
        }
        if (found instanceof Integer) {
            ThreadState state = new ThreadState(context);
            context.apply(state, (acc, element) -> {
                if (element instanceof ThreadContextElement) {
                    ThreadContextElement threadElement = (ThreadContextElement) element;
                    ((ThreadState) acc).elements.add(threadElement);
                    ((ThreadState) acc).values.add(threadElement.updateThreadContext(context));
                }
                return acc;
            });
            return state;
        }
        return ((ThreadContextElement) found).updateThreadContext(context);
    }

    /** Puts back what updateContext replaced, the last installed element first. */
    public static void restoreContext(Composable context, Object oldState) {
        if (oldState == NO_ELEMENTS) {
            return;
        }
        if (oldState instanceof ThreadState) {
            ThreadState state = (ThreadState) oldState;
            for (int index = state.elements.size() - 1; index >= 0; index--) {
                state.elements.get(index).restoreThreadContext(context, state.values.get(index));
            }
            return;
        }
        Object element = context.apply(null, (acc, candidate) ->
                acc == null && candidate instanceof ThreadContextElement ? candidate : acc);
        ((ThreadContextElement) element).restoreThreadContext(context, oldState);
    }

    public static Object enterContext(Composable context, Object countOrElement) {
        return updateContext(context, countOrElement);
    }

    public static Object updateThreadContext(Composable context, Object countOrElement) {
        return updateContext(context, countOrElement);
    }

    public static void restoreThreadContext(Composable context, Object oldState) {
        restoreContext(context, oldState);
    }

    /** True while an entry stamped timestampMs is inside the receive window ending at nowMs. */
    public static boolean isWithinWindow(long timestampMs, long nowMs) {
        return timestampMs > 0L && nowMs - timestampMs <= RECEIVE_WINDOW_MS;
    }

    public static boolean isWithin(long timestampMs, long nowMs) {
        return isWithinWindow(timestampMs, nowMs);
    }

    public static ArrayList validateRecord(QsoRecord2 qso, long nowMs) {
        return validateQso(qso, nowMs);
    }

    /**
     * A dialog's scrolling content fills the space the dialog gives it, so a short form does not
     * leave the buttons floating mid-window.
     */
    public static void prepareScroll(ScrollView scroll) {
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(true);
    }

    /**
     * The dialog window resizes for the keyboard, and the scrolling content keeps the focused
     * field in view above it: the keyboard's height becomes bottom padding of the scroll view.
     */
    public static void attachScroll(Window window, ScrollView scroll) {
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        final int bottom = scroll.getPaddingBottom();
        scroll.setOnApplyWindowInsetsListener((view, insets) -> {
            int ime = insets.getInsets(WindowInsets.Type.ime()).bottom;
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), bottom + ime);
            View focused = view.findFocus();
            if (ime > 0 && focused != null) {
                view.post(() -> {
                    android.graphics.Rect area = new android.graphics.Rect();
                    focused.getDrawingRect(area);
                    focused.requestRectangleOnScreen(area);
                });
            }
            return insets;
        });
        scroll.requestApplyInsets();
    }

    /** The same checks, under the name the ADIF import uses. */
    public static ArrayList validate(QsoRecord2 qso, long nowMs) {
        return validateQso(qso, nowMs);
    }

    /**
     * Problems that keep a QSO from being saved or uploaded, empty when it is valid. A nowMs of 0
     * or less skips the check against the clock (stored QSOs are checked that way).
     */
    public static ArrayList validateQso(QsoRecord2 qso, long nowMs) {
        ArrayList<String> problems = new ArrayList<>();
        if (qso == null) {
            problems.add("QSO is missing.");
            return problems;
        }
        if (!BelletoUtils.hasCallsignShape(qso.callsign)) {
            problems.add("Callsign is invalid.");
        }
        if (!BelletoUtils.hasCallsignShape(qso.stationCallsign)) {
            problems.add("Station callsign is missing or invalid.");
        }
        if (qso.startMillis <= 0L) {
            problems.add("QSO time is missing.");
        } else if (nowMs > 0L && qso.startMillis > nowMs + 60_000L) {
            // One minute of clock difference is allowed.
            problems.add("QSO time is in the future.");
        }
        if (qso.endMillis > 0L && qso.endMillis < qso.startMillis) {
            problems.add("QSO end time precedes its start time.");
        }
        if (qso.frequencyHz <= 0L || qso.band().isEmpty()) {
            problems.add("Frequency does not map to an amateur band.");
        }
        if (qso.activityKind != null && qso.activityKind != MessageMode.NORMAL
                && (qso.myActivityReference == null || qso.myActivityReference.trim().isEmpty())) {
            problems.add("Activation reference is missing.");
        }
        return problems;
    }

    /**
     * Activation references as JSON-ready maps, under the keys the saved activity form uses
     * (program, reference, name, jurisdiction, provenance, origin, ordinal). Coordinates that were
     * not given are left out.
     */
    public static List<Map<String, Object>> toList(List references) {
        ArrayList<Map<String, Object>> list = new ArrayList<>();
        if (references == null) return list;
        for (Object each : references) {
            ActivationReference reference = (ActivationReference) each;
            LinkedHashMap<String, Object> map = new LinkedHashMap<>();
            map.put("program", reference.program.id);
            map.put("reference", reference.reference);
            map.put("name", reference.label);
            if (reference.hasCoordinates()) {
                map.put("latitude", reference.latitude);
                map.put("longitude", reference.longitude);
            }
            map.put("jurisdiction", reference.gridSquare);
            map.put("verification", reference.verification.name());
            map.put("provenance", reference.note);
            map.put("origin", reference.source.name());
            map.put("ordinal", reference.order);
            list.add(map);
        }
        return list;
    }

    /** The references as a JSON array text; see toList for the keys. */
    public static String formatReferences(List references) {
        return new JSONArray(toList(references)).toString();
    }

    /**
     * The references of a JSON array text written by formatReferences, in list order. Blank text
     * gives an empty list; malformed text or an invalid reference throws IllegalArgumentException.
     */
    public static List<ActivationReference> parseReferences(String json) {
        ArrayList<ActivationReference> references = new ArrayList<>();
        if (json == null || json.trim().isEmpty()) return references;
        try {
            JSONArray array = new JSONArray(json);
            for (int index = 0; index < array.length(); index++) {
                JSONObject item = array.getJSONObject(index);
                references.add(new ActivationReference(
                        ProgramId.of(item.getString("program")),
                        item.optString("reference", ""),
                        item.optString("name", ""),
                        item.has("latitude") ? item.getDouble("latitude") : Double.NaN,
                        item.has("longitude") ? item.getDouble("longitude") : Double.NaN,
                        item.optString("jurisdiction", ""),
                        ActivationStatus.valueOf(item.optString("verification", "UNVERIFIED")),
                        item.optString("provenance", ""),
                        QsoOrigin.valueOf(item.optString("origin", "MANUAL")),
                        item.optInt("ordinal", index)));
            }
        } catch (JSONException malformed) {
            throw new IllegalArgumentException("Activation references are malformed", malformed);
        }
        return references;
    }
}
