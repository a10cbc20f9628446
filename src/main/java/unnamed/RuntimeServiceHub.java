/*
 * Collects many small services in one class. The constructor used sets serviceMode, and that
 * decides what target and collaborator hold. The instance methods cast those two fields to the
 * types their mode needs, so a call on a hub of another mode generally fails at the cast. On the
 * QRZ logbook path, sendRequest posts a form and parses the reply with parseFormResponse, and
 * checkResult turns a non-OK RESULT into an ImportException of a numbered kind. Clock hubs pick
 * the time source by observation age, radio hubs queue CAT work on the session's transport thread,
 * and the journal hub keeps unsaved QSOs in a JSON file. The rest read settings from
 * SharedPreferences or hand UI refreshes and deferred QSO starts to the activity.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import app.belleto.app.MainActivity;
import app.belleto.app.OperatorDataDatabase;
import app.belleto.app.R;
import app.belleto.app.data.OperatorProfileStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Multi-purpose helper whose behaviour depends on {@link #serviceMode}; {@link #target} and
 * {@link #collaborator} hold the collaborators used by that mode.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public final class RuntimeServiceHub implements CompletionNotifier, StatusProvider, RadioControl2, QsoConfig, EsmeToggle, SpotHandler, RxControl {

    // Set once by the constructor. Besides choosing what the constructors store, it is switched on
    // directly by logMessage (mode 6 forwards to another hub) and by dp (mode 7 reads an
    // ActivityHolder's theme).
    public final int serviceMode;
    public final Object target;
    // Not final because registerForRecreation creates its SavedStateRestorer on first use and
    // stores it here.
    public Object collaborator;
    // Mode 28 only: where network time samples are recorded, and the process clock state.
    public Object networkClock;
    public Object systemClock;
    // As MainActivity's audioLevelHolder: the AudioLevelReader the main panel reads levels through.
    public volatile Object component;
    // Settings mode only: the preferences the settings are read from (the same object as target).
    public SharedPreferences preferences;
    // As the activity's components.hub: the operating screen (MainScreen) that the attach builds;
    // the RX response path reads its core (sequencer, contact history, station, logbook).
    public volatile Object screen;
    // As the QRZ logbook panels' hub (DensityHolder.state): the activity's ActivationSession2,
    // whose binding says whether the bound view is shown; set where the panels' hub is built.
    public volatile Object session;
    // As the activity's runtime: the TX window selection a CQ transmit is certified against
    // (OperatorPanel.isSlotChanged compares its slot start and mode).
    public final DecodeSlotState decodeState = new DecodeSlotState();

    // Mode 22 makes the counter pair used by markActive, markIdle and snapshotCounters: target is
    // the AtomicLong version and collaborator the AtomicInteger count of active work. Any other
    // mode given here builds a QRZ client. Its collaborator is a fresh NetworkGateway, and its
    // target is the application label string that sendRequest posts with every request and
    // getLabel returns.
    public RuntimeServiceHub(int serviceMode) {
        this.serviceMode = serviceMode;
        switch (serviceMode) {
            case 22:
                target = new AtomicLong();
                collaborator = new AtomicInteger();
                return;
            default: {
                NetworkGateway client = new NetworkGateway(19);
                target = "BelleTo/".concat("0.4.198");
                collaborator = client;
                return;
            }
        }
    }

    // Classifies a parsed QRZ reply by its RESULT and REASON fields. OK returns normally and AUTH
    // raises kind 2. REPLACE, or a reason mentioning a duplicate, raises kind 3; a reason that
    // sounds temporary raises kind 1; anything else raises kind 4. The message is failurePrefix
    // plus the reason, cut to 240 characters with line breaks turned into spaces. Example:
    // RESULT=fail with REASON=Duplicate QSO upper-cases to FAIL, and the lowered reason contains
    // duplicate, so the result is kind 3 with the message prefix: Duplicate QSO.
    public static void checkResult(SessionAdapter response, String failurePrefix) {
        try {
            Map result = (Map) response.target;
            // A missing RESULT becomes the empty string, which is neither OK nor AUTH, so the
            // reason alone classifies it; when the reason is empty too, the message is just the
            // prefix and a full stop.
            String responseResult = trimOrEmpty((String) result.get("RESULT")).toUpperCase(Locale.US);
            String responseReason = trimOrEmpty((String) result.get("REASON")).replace('\n', ' ').replace('\r', ' ');
            if (responseReason.length() > 240) {
                responseReason = responseReason.substring(0, 240);
            }

            if ("OK".equals(responseResult)) {
                return;
            }
            if ("AUTH".equals(responseResult)) {
                throw new ImportException(2, failurePrefix.concat(": API key validation is required."));
            }
            String normalizedReason = responseReason.trim().toLowerCase(Locale.US);
            int kind;
            if ("REPLACE".equals(responseResult) || normalizedReason.contains("duplicate") || normalizedReason.contains("already exists")) {
                kind = 3;
            } else {
                String lowerReason = responseReason.trim().toLowerCase(Locale.US);
                kind = lowerReason.contains("temporary") || lowerReason.contains("try again") || lowerReason.contains("unavailable") || lowerReason.contains("timeout") ? 1 : 4;
            }
            throw new ImportException(kind, failurePrefix.concat(responseReason.isEmpty() ? "." : ": ".concat(responseReason)));
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Makes a header value printable for a one-line diagnostic. Null or blank gives unknown.
    // Otherwise at most 64 characters are kept, and each one outside space to tilde becomes a
    // question mark. Example: a content type carrying an accented letter comes back with ? in its
    // place.
    public static String sanitizeForLog(String value) {
        String normalized = trimOrEmpty(value).replace('\n', ' ').replace('\r', ' ');
        if (normalized.length() > 240) {
            normalized = normalized.substring(0, 240);
        }
        if (normalized.isEmpty()) {
            return "unknown";
        }
        StringBuilder sanitized = new StringBuilder(Math.min(64, normalized.length()));
        for (int index = 0; index < normalized.length() && sanitized.length() < 64; index++) {
            char ch = normalized.charAt(index);
            if (ch < ' ' || ch > '~') {
                ch = '?';
            }
            sanitized.append(ch);
        }

        return sanitized.toString();
    }

    // True only when neither snapshot saw active work and the version did not move between them.
    // Both markActive and markIdle bump the version, so work that started and ended in between is
    // caught. For example, (active 0, version 5) followed by markActive and markIdle gives (0, 7),
    // which does not match.
    public static boolean isSameCounter(CounterSnapshot before, CounterSnapshot after) {
        return before.active == 0 && after.active == 0 && before.version == after.version;
    }

    // Example: clamp(150, 1, 100) is 100 and clamp(-3, 1, 100) is 1; when lower exceeds upper the
    // result is lower.
    public static int clamp(int value, int lower, int upper) {
        return Math.max(lower, Math.min(upper, value));
    }

    // Null counts as empty; the cut is taken after trimming, so surrounding spaces do not use up
    // the length.
    public static String trimToLength(int maxLength, String value) {
        String trimmed = trimOrEmpty(value);
        return trimmed.length() <= maxLength ? trimmed : trimmed.substring(0, maxLength);
    }

    public static String trimOrEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    // A mode 16 hub carrying only text, with no sweep plan as target.
    public static RuntimeServiceHub ofText(String text) {
        return new RuntimeServiceHub((SweepPlan) null, text);
    }

    // A negative age is never in range; elapsedMillisSince returns one when an observation is
    // missing, from another boot or in the future. The upper bound is inclusive.
    public static boolean isWithinRange(long elapsedMillis, long maxAge) {
        return elapsedMillis >= 0L && elapsedMillis <= maxAge;
    }

    // Any IOException from the ADIF check becomes ImportException kind 6, keeping the cause.
    public static void validateAdif(String adifRecord) throws ImportException {
        try {
            QrzAdifUtil.validate(adifRecord);
        } catch (IOException exception) {
            throw new ImportException(6, "BelleTo generated invalid QRZ ADIF: " + exception.getMessage(), exception);
        }
    }

    // Returns the first field whose trimmed value is non-empty, trying names in the order given,
    // or the empty string when none is. Values must be strings or the cast fails.
    public static String firstNonEmpty(Map response, String... names) {
        for (String name : names) {
            String value = trimOrEmpty((String) response.get(name));
            if (!value.isEmpty()) {
                return value;
            }
        }
        return "";
    }

    public static boolean isHexDigit(char ch) {
        return ch >= '0' && ch <= '9' || ch >= 'a' && ch <= 'f' || ch >= 'A' && ch <= 'F';
    }

    // DateUtils.COMPACT_DATE is expected to give eight digits for year, month and day. Dashes are
    // inserted after the fourth and sixth digits, so yyyymmdd becomes yyyy-mm-dd.
    public static String formatDate(long millis) {
        String yyyymmdd = DateUtils.format(DateUtils.COMPACT_DATE, millis);
        return yyyymmdd.substring(0, 4) + "-" + yyyymmdd.substring(4, 6) + "-" + yyyymmdd.substring(6, 8);
    }

    // Builds ImportException kind 5 for a reply that was not form data, naming its HTTP status,
    // content type, encoding, byte count and a guessed shape; a negative status code means no
    // status is known. The shape checks run in order. A blank body is EMPTY; next the first 512
    // characters decide HTML, XML or JSON. After that, an equals sign anywhere gives FORM_LIKE.
    // Only then does a control character other than tab, CR or LF give BINARY, and anything left
    // is TEXT.
    public static ImportException nonFormResponseError(String action, int statusCode, String contentType, String contentEncoding, String body, IOException cause) {
        String status = statusCode >= 0 ? RadioUtil.concatWithInt(statusCode, "HTTP ") : "HTTP status unavailable";
        // The byte count is of the UTF-8 encoding of the untrimmed body, so it can differ from the
        // character count.
        int bytes = body == null ? 0 : body.getBytes(StandardCharsets.UTF_8).length;
        String shape;
        String preview = body == null ? "" : body.trim();
        if (preview.isEmpty()) {
            shape = "EMPTY";
        } else {
            String lower = preview.substring(0, Math.min(preview.length(), 512)).toLowerCase(Locale.US);
            // An html tag anywhere in the first 512 characters counts, not only one at the very
            // start.
            if (lower.startsWith("<!doctype html") || lower.startsWith("<html") || lower.contains("<html")) {
                shape = "HTML";
            } else if (lower.startsWith("<?xml")) {
                shape = "XML";
            } else if (lower.startsWith("{") || lower.startsWith("[")) {
                shape = "JSON";
            } else if (preview.indexOf('=') >= 0) {
                shape = "FORM_LIKE";
            } else {
                boolean binary = false;
                for (int index = 0; index < preview.length(); index++) {
                    char ch = preview.charAt(index);
                    if (ch < 32 && ch != '\n' && ch != '\r' && ch != '\t') {
                        binary = true;
                        break;
                    }
                }
                shape = binary ? "BINARY" : "TEXT";
            }
        }

        // The action is trimmed, cut to 16 characters and upper-cased, and the header texts go
        // through sanitizeForLog, so the message stays one printable line.
        return new ImportException(5, "QRZ " + trimToLength(16, action).toUpperCase(Locale.US) + " returned non-form data (" + status + ", contentType=" + sanitizeForLog(contentType) + ", encoding=" + sanitizeForLog(contentEncoding) + ", bytes=" + bytes + ", shape=" + shape + ").", cause);
    }

    public static String normalizeUpper(String value) {
        return value == null ? "" : value.trim().toUpperCase(Locale.US);
    }

    // Parses a QRZ key=value&key=value reply into an insertion-ordered, unmodifiable map with
    // upper-cased keys, keeping the first value of any repeated key. A leading byte-order mark is
    // dropped, HTML entities are decoded before the split, and values are URL-decoded. An empty
    // body, invalid URL encoding, or a body with no usable pair is reported through SpotClient,
    // and the method returns null after the report.
    public static Map parseFormResponse(String body) throws UnsupportedEncodingException {
        Map<String, String> values = new LinkedHashMap<>();
        String normalizedBody = body == null ? "" : body.trim();
        // The byte-order mark is looked for after trimming, and the text after it is trimmed
        // again.
        if (!normalizedBody.isEmpty() && normalizedBody.charAt(0) == '\uFEFF') {
            normalizedBody = normalizedBody.substring(1).trim();
        }
        if (normalizedBody.isEmpty()) {
            SpotClient.fail("QRZ returned an empty response.");
            return null;
        }
        // Encoded ampersands are parked on a private-use character so they survive the split.
        normalizedBody = normalizedBody
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&apos;", "'")
                .replace("&#39;", "'")
                .replace("&#60;", "<")
                .replace("&#62;", ">")
                .replace("&amp;", "\uE000");

        String[] parts;
        // ADIF text may contain raw ampersands, so when an ADIF field is present the body is split
        // only at an ampersand followed by one of the known field names, in any case. Example:
        // RESULT=OK&COUNT=1&ADIF=<name:3>A&B<eor> gives three parts, and A&B stays inside the ADIF
        // value.
        if (normalizedBody.contains("ADIF=")) {
            parts = normalizedBody.split("&(?=(?i:RESULT|REASON|COUNT|ADIF|DATA|LOGID|LOGIDS)=)");
        } else {
            parts = normalizedBody.split("&");
        }
        for (String part : parts) {
            int separator = part.indexOf('=');
            // Parts with no equals sign or with an empty name, such as the piece after a trailing
            // ampersand, are skipped.
            if (separator <= 0) {
                continue;
            }
            String key;
            try {
                key = URLDecoder.decode(part.substring(0, separator), StandardCharsets.UTF_8.name());
            } catch (IllegalArgumentException exception) {
                SpotClient.failWith("QRZ response contains invalid URL encoding.", exception);
                return null;
            }
            // Keys are compared upper-cased, so result= and RESULT= name the same field.
            key = key.toUpperCase(Locale.US);

            String rawValue = part.substring(separator + 1);
            String value = rawValue;
            // Every value is URL-decoded except an ADIF value that arrives raw; an ADIF value
            // beginning with %3C, an encoded less-than sign, is taken as URL-encoded and decoded
            // too.
            if (!"ADIF".equals(key) || rawValue.regionMatches(true, 0, "%3C", 0, 3)) {
                StringBuilder uriSafe = new StringBuilder(rawValue.length());
                for (int index = 0; index < rawValue.length(); index++) {
                    char ch = rawValue.charAt(index);
                    // A percent sign not followed by two hex digits is escaped as %25, so
                    // URLDecoder keeps it as a literal instead of throwing. Example: 50% off
                    // becomes 50%25 off and decodes back to 50% off.
                    if (ch == '%' && (index + 2 >= rawValue.length()
                            || !isHexDigit(rawValue.charAt(index + 1))
                            || !isHexDigit(rawValue.charAt(index + 2)))) {
                        uriSafe.append("%25");
                    } else {
                        uriSafe.append(ch);
                    }
                }
                try {
                    value = URLDecoder.decode(uriSafe.toString(), StandardCharsets.UTF_8.name());
                } catch (IllegalArgumentException exception) {
                    SpotClient.failWith("QRZ response contains invalid URL encoding.", exception);
                    return null;
                }
            }
            // The parked private-use character goes back to an ampersand, and entities that only
            // appeared after URL decoding are decoded here.
            value = value
                    .replace('\uE000', '&')
                    .replace("&lt;", "<")
                    .replace("&gt;", ">")
                    .replace("&quot;", "\"")
                    .replace("&apos;", "'")
                    .replace("&#39;", "'")
                    .replace("&#60;", "<")
                    .replace("&#62;", ">");
            // A second RESULT or COUNT in the same reply is ignored, and only the first value is
            // kept.
            if (!key.isEmpty() && !values.containsKey(key)) {
                values.put(key, value);
            }
        }
        if (values.isEmpty()) {
            SpotClient.fail("QRZ returned a malformed response.");
            return null;
        }
        return Collections.unmodifiableMap(values);
    }

    // Mode 12 wraps the chosen RadioControl2 transport; the radio calls go through to it, only
    // setFrequency is guarded.
    @Override
    public int getPowerLimit(PowerSource source) {
        return ((RadioControl2) target).getPowerLimit(source);
    }

    public void showDecodes() {
        ((MainActivityBridge) this.target).activity.views.modeTabs.select(RunMode.DECODES);
    }

    @Override
    public RadioStatus2 detectModel() throws IOException {
        return ((RadioControl2) target).detectModel();
    }

    // The main panel helper, when there is one, is dismissed before the workflow tab is selected.
    public void showWorkflow() {
        MainActivity activity = ((MainActivityBridge) this.target).activity;
        MainPanelHelper panel = activity.views.panelHelper;
        if (panel != null) {
            panel.dismiss();
        }

        activity.views.modeTabs.select(RunMode.WORKFLOW);
    }

    // Posts one QRZ logbook request and returns its parsed reply wrapped in a SessionAdapter. The
    // form holds KEY, then the upper-cased ACTION, then params; params come last, so they replace
    // KEY or ACTION if they repeat them. The key must be 1 to 512 characters after trimming,
    // otherwise requireFailed reports it. A network failure other than ImportException becomes
    // kind 1. A reply that cannot be parsed or has no RESULT becomes the kind 5 error from
    // nonFormResponseError, with no status code known at this point.
    public SessionAdapter sendRequest(String credential, String action, Map params) throws ImportException {
        Map request = new LinkedHashMap<>();
        String key = credential.trim();
        if (!key.isEmpty() && key.length() <= 512) {
            request.put("KEY", key);
            request.put("ACTION", action.trim().toUpperCase(Locale.US));
            request.putAll(params);
            String body;
            try {
                NetworkGateway client = (NetworkGateway) this.collaborator;
                // The client receives a read-only view of the form.
                Map frozen = Collections.unmodifiableMap(request);
                body = client.postQrzRequest((String) target, frozen);
            } catch (ImportException exception) {
                throw exception;
            } catch (IOException exception) {
                throw new ImportException(1, "QRZ network request failed.", exception);
            }
            try {
                // parseFormResponse's UnsupportedEncodingException is an IOException, so the catch
                // below handles it too and describes the reply by the body's shape.
                Map values = parseFormResponse(body);
                // A reply must name a RESULT to count as a QRZ reply at all.
                if (trimOrEmpty((String) values.get("RESULT")).isEmpty()) {
                    throw new IOException("QRZ response did not include RESULT.");
                }
                return new SessionAdapter(values);
            } catch (IOException exception) {
                throw nonFormResponseError(action, -1, "", "", body, exception);
            }
        }
        RemoteDataLoader.requireFailed("QRZ Logbook API key is required.");
        return null;
    }

    @Override
    public LikelihoodProfile getCapabilities() {
        return ((RadioControl2) target).getCapabilities();
    }

    // Asks the platform for USB permission on device, allowing one outstanding request at a time.
    // Nothing is asked while hardware isolation is active. The device key and request time go into
    // the tracker's requestState, and while that record is still fresh any new request is logged
    // as a duplicate and dropped. The accepted request's callback and key are kept for the
    // permission reply and persisted to preferences; a RuntimeException from requestPermission
    // undoes all of that. A missing device, manager or pending intent only shows and logs a
    // failure.
    public void requestUsbPermission(UsbDevice device, UsbDeviceListener onGranted, String requestKey) {
        MainActivity activity = ((MainActivityBridge) this.target).activity;
        PermissionTracker permissionTracker = activity.permissionTracker;
        if (activity.isolation.active) {
            permissionTracker.host.logDiagnostic("USB|event=PERMISSION_SUPPRESSED|reason=hardware-isolation|"
                    .concat(CallsignFormatter.describeDevice(device, permissionTracker.manager)));
            return;
        }
        if (device != null && permissionTracker.manager != null && permissionTracker.permissionIntent != null) {
            String normalizedKey = ActivityBinding.deviceKey(device);
            long observedAtMillis = Clock.nowMillis();
            CachedValue requestState = permissionTracker.requestState;
            boolean recorded = false;
            // The check and the claim happen under one lock, so two callers cannot both record a
            // request. A device whose key is blank is never recorded, so it takes the duplicate
            // path below and no permission is requested.
            synchronized (requestState) {
                // A request is still outstanding while the stored key is fresh.
                boolean outstanding = CachedValue.isValidFix((String) requestState.value, requestState.timestamp, observedAtMillis);
                if (!outstanding) {
                    requestState.clear();
                }
                if (!outstanding && !normalizedKey.trim().isEmpty()) {
                    requestState.value = normalizedKey;
                    requestState.timestamp = observedAtMillis;
                    recorded = true;
                }
            }
            if (!recorded) {
                String outstandingKey;
                synchronized (requestState) {
                    outstandingKey = (String) requestState.value;
                }
                permissionTracker.host.logDiagnostic("Duplicate USB permission request suppressed: requested="
                        + normalizedKey + " outstanding=" + outstandingKey);
                return;
            }
            // Set only after the claim succeeded, so a suppressed duplicate never replaces the
            // callback of the request in flight.
            permissionTracker.pendingCallback = onGranted;
            permissionTracker.pendingKey = normalizedKey;
            SettingsStore persistence = permissionTracker.store;
            if (persistence != null) {
                String persistedKey;
                synchronized (requestState) {
                    persistedKey = (String) requestState.value;
                }
                long persistedAt;
                synchronized (requestState) {
                    persistedAt = requestState.timestamp;
                }
                // commit writes synchronously, so the outstanding request is stored before
                // requestPermission is called; a null key is stored as the empty string.
                persistence.prefs.edit().putString("usb_permission_request_key", persistedKey == null ? "" : persistedKey).putLong("usb_permission_request_at", persistedAt).commit();
            }
            MainActivity hostActivity = permissionTracker.host.activity;
            hostActivity.receiver.running = false;
            ((AppLogger) hostActivity.components.logger).setFocus(null);
            permissionTracker.host.showStatus(requestKey);
            permissionTracker.host.logDiagnostic("USB|event=PERMISSION_REQUESTED|key=" + CallsignFormatter.shortKey(normalizedKey)
                    + "|" + CallsignFormatter.describeDevice(device, permissionTracker.manager));
            try {
                permissionTracker.manager.requestPermission(device, permissionTracker.permissionIntent);
                return;
            } catch (RuntimeException exception) {
                permissionTracker.pendingCallback = null;
                permissionTracker.pendingKey = null;
                permissionTracker.requestState.clear();
                permissionTracker.clearPersistedRequest();
                permissionTracker.host.showStatus("USB permission request failed: " + exception.getMessage());
                permissionTracker.host.logDiagnostic("USB permission request failed: " + normalizedKey + " "
                        + exception.getClass().getSimpleName() + ": " + exception.getMessage());
                return;
            }
        }
        permissionTracker.host.showStatus("USB permission request failed: no device selected.");
        permissionTracker.host.logDiagnostic("USB|event=PERMISSION_REQUEST_FAILED|reason=missing-target|devicePresent="
                + (device != null) + "|managerPresent=" + (permissionTracker.manager != null)
                + "|intentPresent=" + (permissionTracker.permissionIntent != null));
    }

    @Override
    public int readRfPower() {
        return ((RadioControl2) target).readRfPower();
    }

    // Lets RecreationTarget be rebuilt after the host is recreated. This is allowed only while the
    // SavedStateHolder still allows saving state; otherwise failState reports it. The
    // SavedStateRestorer is made on first use and kept in collaborator. RecreationTarget must have
    // a no-argument constructor, which is checked by reflection, and its class name is added to
    // the restorer's classes to restore.
    public void registerForRecreation() {
        if (((SavedStateHolder) target).allowSavingState) {
            SavedStateRestorer provider = (SavedStateRestorer) this.collaborator;
            this.collaborator = provider == null ? new SavedStateRestorer(this) : provider;
            try {
                RecreationTarget.class.getDeclaredConstructor();
            } catch (NoSuchMethodException e) {
                throw new IllegalArgumentException("Class " + RecreationTarget.class.getSimpleName() + " must have default constructor in order to be automatically recreated", e);
            }
            SavedStateRestorer activityRecreator = (SavedStateRestorer) this.collaborator;
            if (activityRecreator != null) {
                String className = RecreationTarget.class.getName();
                activityRecreator.classesToRestore.add(className);
            }
            return;
        }
        SpotClient.failState("Can not perform this action after onSaveInstanceState");
    }

    // The app's UTC clock (GPS, network or decode corrected), as QRZ lookups and queueing stamp
    // their requests.
    public long currentTimeMillis() {
        return Clock.nowMillis();
    }

    public void postToMainThread(Runnable runnable) {
        ((ActivityBinding) ((ActivationSession2) target).settings).post(runnable);
    }

    // Three sources: the entry cache when there is no logbook service, the logbook's published
    // view while it is fresh, and otherwise a full snapshot of the store. Pending entries are the
    // normal log: QSOs outside any activation (the view's queued list).
    public ArrayList listPendingEntries() {
        // Each path returns a new ArrayList, so the caller may change the result without touching
        // the cache, the published view or the snapshot.
        LogbookManager service = (LogbookManager) this.target;
        if (service == null) {
            EntryCache cache = (EntryCache) this.collaborator;
            cache.ensureLoaded();
            List pendingEntries = (List) cache.pendingEntries;
            return new ArrayList<>(pendingEntries);
        }
        if (!service.logViewStale) {
            List pendingEntries = service.logView.secondaryItems;
            return new ArrayList<>(pendingEntries);
        }
        QsoLogRepository store = service.database;
        if (store == null) {
            return new ArrayList<>();
        }
        return new ArrayList<>(store.snapshot().queued);
    }

    // Unlike the pending and non-pending lists, a hub without a logbook service has no cache
    // fallback here and returns an empty list.
    public ArrayList buildGroupedEntries() {
        LogbookManager service = (LogbookManager) this.target;
        if (service == null) {
            return new ArrayList<>();
        }
        // The activations the logbook lists, one per activity session.
        if (!service.logViewStale) {
            return new ArrayList<>(service.logView.excludedItems);
        }
        QsoLogRepository store = service.database;
        if (store == null) {
            return new ArrayList<>();
        }
        return new ArrayList<>(store.snapshot().activations);
    }

    // Reads the settings snapshot, runs edit and reads it again, then asks the SettingsStore to
    // commit under key and returns the before-and-after change at once. A RuntimeException or
    // LinkageError from the edit or from either read goes to callback as a SettingsFailure; in
    // that case nothing is committed and null is returned. The outcome of the commit itself
    // reaches callback through the two adapters passed to commit.
    public SettingsChange applySettingsChange(String key, Runnable edit, Consumer callback) {
        PolicySnapshot before;
        PolicySnapshot after;
        try {
            before = readSettings();
            edit.run();
            after = readSettings();
        } catch (RuntimeException | LinkageError e) {
            callback.accept(new SettingsFailure(e));
            return null;
        }
        SettingsChange change = new SettingsChange(before, after);
        ((SettingsStore) collaborator).commit(key, new SettingsCommitCallback(this, callback, change), new ConsumerAdapter(callback, 6));
        return change;
    }

    // Milliseconds since timeObservation was taken, or -1 when it is null, invalid, from another
    // boot (its clockId differs from the Holder's bootCount), or later than elapsedRealtimeNanos.
    // Nanoseconds are truncated: an observation at 5,000,000,000 ns read at 7,500,400,000 ns is
    // 2500 ms old.
    public long elapsedMillisSince(TimeObservation timeObservation, long elapsedRealtimeNanos) {
        if (timeObservation != null && timeObservation.isValid() && timeObservation.clockId == ((Holder) this.collaborator).bootCount) {
            long observationElapsedNanos = timeObservation.elapsedNanos;
            if (elapsedRealtimeNanos >= observationElapsedNanos) {
                return (elapsedRealtimeNanos - observationElapsedNanos) / 1000000L;
            }
        }
        return -1L;
    }

    // Shows the QSO queue in a dialog: the active callsign line, then either an empty note or a
    // seven-column table of the queued stations with the priority reference time. The table sits
    // in a horizontal scroller as wide as the column widths summed in dp. The list height is the
    // screen height minus 250 dp, kept between 180 and 440 dp; a 2000 px screen at density 2 gives
    // 1500 px, capped at 880 px. The skip button is offered only when the snapshot can transmit.
    public void showQsoQueueDialog() {
        int[] columnWidths = ActivationUtils.INSTANCE.getCOLUMN_WIDTHS_DP();
        MainActivity activity = ((MainActivityBridge) this.target).activity;
        QueueSnapshot snapshot = QueueSnapshot.create(activity.queue, activity.qsoSession);
        // The skip button hands the snapshot's selection id to skipStation (kind 3 = this hub).
        TaggedLongConsumer actions = new TaggedLongConsumer(3, this);
        DialogManager dialogs = activity.views.dialogs;

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        int pad = DisplayUtils.dp(activity, 16);
        content.setPadding(pad, pad, pad, pad);
        String activeCallsign = snapshot.callsign;
        content.addView(ActivationUtils.createLabel(activity, activeCallsign.isEmpty() ? activity.getString(R.string.qso_queue_no_active) : activity.getString(R.string.qso_queue_active, activeCallsign), true));
        boolean empty = snapshot.queue.isEmpty();
        int column = 0;
        if (empty) {
            content.addView(ActivationUtils.createLabel(activity, activity.getString(R.string.qso_queue_empty), false));
        } else {
            content.addView(ActivationUtils.createLabel(activity, activity.getString(R.string.workspace_priority_reference, DateFormatters.formatShort(snapshot.timeMillis)), false));
            ThemeColors palette = ThemeColors.from(activity);
            LinearLayout innerTable = new LinearLayout(activity);
            innerTable.setOrientation(LinearLayout.VERTICAL);
            TableRow row = ActivationUtils.createHeaderRow(activity, palette);
            String[] labels = {"Order", "Station", "Plan", "Fox", "Reason", "Score", "Wait"};

            // Assumes the header row from createHeaderRow has at least seven TextView children,
            // one per label.
            for (int i = 0; i < 7; i++) {
                TextView labelView = (TextView) row.getChildAt(i);
                labelView.setText(labels[i]);
                labelView.setTypeface(null, Typeface.BOLD);
            }

            row.setBackgroundColor(palette.headerBackground);
            innerTable.addView(row);
            ListView list = new ListView(activity);
            list.setAdapter(new MultiViewAdapter(activity, palette, snapshot));
            list.setDividerHeight(DisplayUtils.dp(activity, 1));
            int availableHeight = activity.getResources().getDisplayMetrics().heightPixels - DisplayUtils.dp(activity, 250);
            int desiredHeight = Math.max(DisplayUtils.dp(activity, 180), Math.min(DisplayUtils.dp(activity, 440), availableHeight));
            int listWidth = 0;
            for (int i = 0; i < 7; i++) {
                listWidth += columnWidths[i];
            }
            int paramsWidth = DisplayUtils.dp(activity, listWidth);
            innerTable.addView(list, new LinearLayout.LayoutParams(paramsWidth, desiredHeight));
            HorizontalScrollView scroller = new HorizontalScrollView(activity);
            scroller.setFillViewport(true);
            int scrollWidth = 0;
            for (; column < 7; column++) {
                scrollWidth += columnWidths[column];
            }
            int scrollParamsWidth = DisplayUtils.dp(activity, scrollWidth);
            scroller.addView(innerTable, new ViewGroup.LayoutParams(scrollParamsWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            content.addView(scroller);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.qso_queue)
                .setView(content)
                .setPositiveButton(R.string.action_close, null);
        if (snapshot.canTransmit) {
            builder.setNegativeButton(R.string.qso_skip_station, new DialogClickListener2(10, actions, snapshot));
        }

        dialogs.showDialog(builder.create(), null, null);
    }

    // Looks up local QSOs near the time in fields and lets resolver choose among them. Only an
    // eight-digit QSO_DATE with a four- or six-digit TIME_ON is used; four digits get 00 seconds,
    // so 1234 becomes 123400. The search runs from 120000 ms before that instant to 120001 ms
    // after it, and the candidates are converted to records before resolver sees them. Fields that
    // do not parse, or that give a negative time, are returned unchanged.
    public Map resolveAgainstLocal(Map fields, Function resolver) {
        String qsoDate = (String) fields.getOrDefault("QSO_DATE", "");
        String timeOn = (String) fields.getOrDefault("TIME_ON", "");
        if (qsoDate.matches("\\d{8}") && timeOn.matches("\\d{4}(\\d{2})?")) {
            long millis = DateUtils.parseUtcMillis(-1L, "", qsoDate, timeOn.length() == 4 ? timeOn.concat("00") : timeOn);
            if (millis >= 0L) {
                ArrayList candidates = new ArrayList<>();
                for (StoredQso qso : (List<StoredQso>) ((OperatorDao) target).findBetween(millis - 120000L, millis + 120001L)) {
                    candidates.add(qso.toRecord());
                }
                return (Map) resolver.apply(candidates);
            }
        }
        return fields;
    }

    // Skips the station the operator selected, identified by selectedStationIdentity. Nothing
    // happens unless the mode guard is free and that identity is still the recorder's active,
    // untransmitted, unfinished selection. If another queued station replied, it is selected and
    // the skipped call leaves the queue. With no other caller the whole QSO is torn down: the
    // attempt is aborted, pending TX cancelled, Auto CQ and the operator stopped, and the TX slot
    // cleared. Outcome 1 means nothing changed, 2 that a new QSO was selected, and 3 that the skip
    // completed otherwise.
    public void skipStation(long selectedStationIdentity) {
        MainActivityBridge host = (MainActivityBridge) this.target;
        MainActivity activity = host.activity;
        QsoSelector selector = activity.qsoSelector;
        CycleController cqState = selector.cycleController;
        QsoQueueManager queue = selector.contactStore;
        // The operator's TX side: the activity's TxController (cancelPending, log, stop).
        TxController operator = activity.txController;
        QsoRecorder recorder = activity.qsoRecorder;
        ActivitySession session = activity.session;
        int outcome;
        if (!session.activity.modeGuard.isHeld() && recorder.isSelected(selectedStationIdentity) && recorder.isActive() && !recorder.isTransmitting() && !recorder.isFinished()) {
            session.beginUpdate();
            String selected = recorder.getCallsign();
            FtMode mode = session.currentMode();
            long timeMs = session.nowMillis();
            SpotRecord channel = null;
            // A failure to build the message leaves channel null, and the outcome report below is
            // still made with it.
            try {
                // The skipped QSO's outgoing message, as QsoSelector builds it for the stats.
                channel = selector.qsoState.buildMessage(timeMs, mode);
            } catch (RuntimeException | LinkageError ignored) {
            }
            // When no usable other reply is found, the last-station branch below runs.
            CqMessage next = CqMessage.fromRadioQso(queue.findOtherReply(selected));
            if (next != null) {
                String nextCall = next.call;
                boolean selectedNext = selector.selectByOperator(next, CallDirection.THEY_CALLED_US, false);
                // The recorder is checked after the selection attempt: if it is not on the next
                // call, the skip is not applied and the skipped station stays queued.
                if (!BelletoUtils.sameCall(recorder.getCallsign(), nextCall)) {
                    outcome = 1;
                } else {
                    selector.reportSelectionOutcome(channel, 4);
                    queue.remove(selected);
                    session.status("Skipped " + selected + "; continuing with " + nextCall + ".");
                    session.refreshQueue();
                    if (selectedNext) {
                        outcome = 2;
                    } else {
                        outcome = 3;
                    }
                }
            } else {
                // The skip counter is raised only in this last-station branch.
                selector.skippedCount += 1L;
                recorder.clearSelection();
                recorder.abort(session.nowMillis(), "operator skipped station");
                queue.remove(selected);
                operator.cancelPending();
                recorder.reset();
                cqState.stop();
                if (!cqState.isRunning()) {
                    operator.log("Operator skipped last queued station");
                }
                operator.stop("Operator skipped last queued station", true);
                operator.log("Operator skipped station");
                // The operator's state is reset: no active or retained draft and no claim.
                operator.coordinator.clearSlot();
                selector.reportSelectionOutcome(channel, 4);
                session.status("Skipped " + selected + ". No eligible callers remain.");
                session.resetTx();
                session.refreshUi();
                session.refreshQueue();
                outcome = 3;
            }
        } else {
            outcome = 1;
        }
        // Auto CQ is updated only when the next station was selected by the operator call above:
        // the automatic calling cycle of the skipped station is closed, so work begun in it gives
        // way to the new QSO.
        if (outcome != 1) {
            if (outcome == 2) {
                cqState.resetCycle();
            }
            activity.statusBar.refresh();
        }
    }

    // Returns AUTOMATIC only when exactly that name is stored. Any other or unknown name, a
    // missing value, or a ClassCastException gives SHOW_ONLY; the exception can come from the cast
    // or from a non-string value under the key.
    public ApDecodeMode loadDecodePolicy() {
        ApDecodeMode policy = ApDecodeMode.SHOW_ONLY;

        try {
            String raw = ((SharedPreferences) target).getString("ap_decode_policy", "SHOW_ONLY");
            ApDecodeMode parsed;
            if (raw != null) {
                try {
                    parsed = ApDecodeMode.valueOf(raw);
                } catch (IllegalArgumentException ignored) {
                    parsed = policy;
                }
            } else {
                parsed = policy;
            }
            return parsed == ApDecodeMode.AUTOMATIC ? ApDecodeMode.AUTOMATIC : ApDecodeMode.SHOW_ONLY;
        } catch (ClassCastException ignored) {
            return policy;
        }
    }

    // The current best time source, with both clocks read now; synchronized on this hub like
    // reading and readingAt.
    public synchronized TimeCandidate currentFix() {
        long now = SystemClock.elapsedRealtimeNanos();
        return pickBestTimeSource(now, System.currentTimeMillis());
    }

    // The same age rule as elapsedMillisSince, under the name the network clock sync uses.
    public long ageMillis(TimeObservation timeObservation, long elapsedRealtimeNanos) {
        return elapsedMillisSince(timeObservation, elapsedRealtimeNanos);
    }

    // The leading source now and how far its time is from the wall clock.
    public synchronized ClockReading reading() {
        return readingAt(SystemClock.elapsedRealtimeNanos(), System.currentTimeMillis());
    }

    // Readings taken with the same nowNanos and nowMillis differ only when the recorded samples
    // changed, so comparing two of them tells whether the source or offset really moved.
    public synchronized ClockReading readingAt(long nowNanos, long nowMillis) {
        TimeCandidate best = pickBestTimeSource(nowNanos, nowMillis);
        // The offset is the chosen source's UTC time minus the wall clock: a source 1500 ms ahead
        // gives +1500, and the SYSTEM fallback always gives 0.
        return new ClockReading(best.authority, best.utcMillis - nowMillis);
    }

    // Hands one block of received samples to the waterfall's analysis thread through a fixed ring
    // of segments. A missing waterfall, a stopped loop, a null buffer, a bad offset or a
    // non-positive length drops the block silently. A length that runs past the array end is cut,
    // so offset 4000 with length 1000 in a 4800-sample buffer gives 800 samples. The segment keeps
    // the caller's array itself, not a copy, and is always marked 48000 Hz.
    public void enqueueAudio(short[] buffer, int offset, int length) {
        WaterfallView waterfallHolder = ((MainActivityBridge) this.target).activity.views.waterfall;
        if (waterfallHolder == null) {
            return;
        }
        WaterfallThread producerGate = waterfallHolder.analysisLoop;
        if (producerGate.stopped || buffer == null || offset < 0 || offset >= buffer.length || length <= 0) {
            return;
        }
        int safeCount = Math.min(length, buffer.length - offset);
        if (safeCount <= 0) {
            return;
        }
        long readIndex = producerGate.readIndex.get();
        // With 8 slots, writeIndex 13 and readIndex 5, the ring is full and the block is counted
        // as dropped; otherwise the slot used is writeIndex modulo the ring size, here 13 % 8 = 5.
        if (producerGate.writeIndex - readIndex >= producerGate.segments.length) {
            producerGate.dropped.incrementAndGet();
            return;
        }
        WaterfallSegment shadowSegment = producerGate.segments[(int) (producerGate.writeIndex % producerGate.segments.length)];
        shadowSegment.samples = buffer;
        shadowSegment.offset = offset;
        shadowSegment.length = safeCount;
        shadowSegment.sampleRate = 48000;
        // The first block after a discontinuity carries the flag, and the flag is then cleared so
        // later blocks do not.
        shadowSegment.discontinuity = producerGate.discontinuity;
        if (producerGate.discontinuity) {
            producerGate.discontinuity = false;
        }
        // The stop state is checked again. A running loop gets the segment published: writeIndex
        // is advanced with lazySet and the consumer thread is unparked. A stopped loop gets the
        // segment released unpublished.
        if (!producerGate.stopped) {
            producerGate.published.lazySet(++producerGate.writeIndex);
            LockSupport.unpark(producerGate.consumer);
            return;
        }
        shadowSegment.release();
    }

    // Builds the PolicySnapshot from the settings. Callsign, grid and jurisdiction are trimmed and
    // upper-cased, an unknown mode name falls back to FT8, and the TX offset is taken as stored
    // (default 1500 Hz). The CQ watchdog is clamped to 1 to 100 (default 20) and message retries
    // to 1 to 20 (default 7); a stored watchdog of 0 becomes 1.
    public PolicySnapshot readSettings() {
        SharedPreferences prefs = (SharedPreferences) target;
        String callsign = normalizeUpper(prefs.getString("callsign", ""));
        String grid = normalizeUpper(prefs.getString("grid", ""));
        String jurisdiction = normalizeUpper(prefs.getString("operating_jurisdiction", ""));
        normalizeUpper(prefs.getString("cq_message", "CQ {CALL} {GRID}"));

        FtMode mode;
        try {
            mode = FtMode.valueOf(prefs.getString("mode", "FT8"));
        } catch (IllegalArgumentException ex) {
            mode = FtMode.FT8;
        }

        int txOffset = prefs.getInt("tx_offset_hz", 1500);

        boolean txOffsetLocked = isTxOffsetLocked();
        int cqWatchdog = clamp(prefs.getInt("cq_watchdog", 20), 1, 100);
        int messageRetry = clamp(prefs.getInt("message_retry", 7), 1, 20);
        clamp(prefs.getInt("swr_protection_tenths", 25), 10, 100);
        clamp(prefs.getInt("dt_warning_millis", 500), 100, 2500);

        loadDecodePolicy();
        loadDecodeEffort();
        loadAutomationLevel();
        boolean backgroundReceive = prefs.getBoolean("background_receive", false);
        prefs.getBoolean("activation_final_73", false);

        honorFreshRReport();

        return new PolicySnapshot(callsign, grid, jurisdiction, mode, txOffset, txOffsetLocked, cqWatchdog, messageRetry, backgroundReceive);
    }

    // A null stored value is treated as the empty name, which valueOf rejects, so it stays NONE
    // like any unknown name.
    public OperatingMode loadAutomationLevel() {
        OperatingMode level = OperatingMode.NONE;
        try {
            String raw = ((SharedPreferences) target).getString("qso_automation_level", "NONE");
            try {
                level = OperatingMode.valueOf(raw == null ? "" : raw);
            } catch (IllegalArgumentException ignored) {
            }
        } catch (ClassCastException ignored) {
        }
        return level;
    }

    // Picks the best UTC time and the age of the observation behind it, in this order. First GNSS,
    // while the bound controller's GNSS status reports hasFix and the sample is at most 6 hours
    // old. Then network time up to 12 hours old, then GNSS holdover up to 6 hours without that
    // status. Then the latest manual-decode and manual samples at any age, and finally the wall
    // clock with age -1. The time is the sample's epoch plus its age: a sample 90000 ms old reads
    // its epoch plus 90000.
    public TimeCandidate pickBestTimeSource(long elapsedNanos, long wallClockMillis) {
        TimeObservation gnss = ((ClockState) target).getPrimary();
        long gnssAge = elapsedMillisSince(gnss, elapsedNanos);
        // The receiver's fix state comes from the controller currently bound to the process clock.
        ClockController controller = (ClockController) ((Holder) collaborator).cache;
        // Having no bound controller skips only this first step; the same GNSS sample can still
        // win later as holdover.
        if (controller != null && ((GnssState) controller.gnssTracker.status).hasFix() && isWithinRange(gnssAge, 21600000L)) {
            return new TimeCandidate(gnss.epochMillis + gnssAge, ClockSource.GNSS, gnssAge);
        }
        TimeObservation network = ((ClockState) target).getFallback();
        long networkAge = elapsedMillisSince(network, elapsedNanos);
        if (isWithinRange(networkAge, 43200000L)) {
            return new TimeCandidate(network.epochMillis + networkAge, ClockSource.NETWORK, networkAge);
        }
        if (isWithinRange(gnssAge, 21600000L)) {
            return new TimeCandidate(gnss.epochMillis + gnssAge, ClockSource.GNSS_HOLDOVER, gnssAge);
        }
        TimeObservation manualDecode = ((ClockState) target).getLatest();
        long manualDecodeAge = elapsedMillisSince(manualDecode, elapsedNanos);
        if (manualDecodeAge >= 0L) {
            return new TimeCandidate(manualDecode.epochMillis + manualDecodeAge, ClockSource.MANUAL_DECODE, manualDecodeAge);
        }
        TimeObservation manual = ((ClockState) target).getSecondary();
        long manualAge = elapsedMillisSince(manual, elapsedNanos);
        if (manualAge >= 0L) {
            return new TimeCandidate(manual.epochMillis + manualAge, ClockSource.MANUAL, manualAge);
        }
        return new TimeCandidate(wallClockMillis, ClockSource.SYSTEM, -1L);
    }

    // Records the start of work: the active count rises and the version moves, so a snapshot taken
    // before differs from any snapshot taken after.
    public void markActive() {
        ((AtomicInteger) collaborator).incrementAndGet();
        ((AtomicLong) target).incrementAndGet();
    }

    // Validates the QRZ key with a STATUS request and returns the logbook it belongs to. A failure
    // result raises through checkResult with the key-validation prefix. A DATA field is itself
    // form-encoded, and its pairs are merged over the top-level ones, so a name present in both
    // takes the DATA value. Each book field is the first non-empty value among several alternative
    // names, and a book without a valid identity raises kind 5.
    public DecoderCore fetchBookStatus(String credential) throws UnsupportedEncodingException, ImportException {
        SessionAdapter response = sendRequest(credential, "STATUS", Collections.EMPTY_MAP);
        checkResult(response, "QRZ key validation failed");
        LinkedHashMap values = new LinkedHashMap<>((Map) response.target);
        String data = (String) values.get("DATA");
        if (data != null) {
            values.putAll(parseFormResponse(data));
        }
        DecoderCore book = new DecoderCore(firstNonEmpty(values, "BOOKID", "BOOK_ID"),
                firstNonEmpty(values, "CALLSIGN", "BOOKCALL", "BOOK_CALLSIGN", "OWNER_CALLSIGN", "BOOKOWNER", "OWNER", "CALL"),
                firstNonEmpty(values, "BOOKNAME", "BOOK_NAME", "NAME"), firstNonEmpty(values, "START_DATE", "STARTDATE", "BOOKSTART", "DATE_START"),
                firstNonEmpty(values, "END_DATE", "ENDDATE", "BOOKEND", "DATE_END"));
        if (!book.hasValidIdentity()) {
            throw new ImportException(5, "QRZ STATUS did not return a valid book ID and owner callsign.");
        }
        return book;
    }

    // The same request and checks as fetchBookStatus.
    public DecoderCore fetchQrzLogbookStatus(String credential) throws UnsupportedEncodingException, ImportException {
        return fetchBookStatus(credential);
    }

    public void showDialog(AlertDialog dialog) {
        ((MainActivityBridge) target).activity.views.dialogs.showDialog(dialog, null, null);
    }

    // CAT work at normal priority; requestTransmitCat does the same at TRANSMIT priority.
    public <T> T openCat(UsbDevice device, ThrowingFunction criticalWork) {
        return (T) submitCat(SessionMode.NORMAL, device, criticalWork);
    }

    // Queues the work on the session's transport thread, which opens (or reuses) the CAT port of
    // the device, and waits for its result. The work's own failure is rethrown as it was thrown;
    // an interrupted wait cancels the request, which interrupts the transport thread.
    public Object submitCat(SessionMode priority, UsbDevice device, ThrowingFunction criticalWork) {
        RadioSession session = (RadioSession) this.target;
        if (device != null) {
            UsbManager manager = (UsbManager) this.collaborator;
            String key = ActivityBinding.deviceKey(device);
            RadioSessionTask task = new RadioSessionTask(session, manager, device, key, criticalWork);
            QueuedTask2 queued = session.core.cache.transportThread.submit(priority, task);
            try {
                return queued.get();
            } catch (ExecutionException failed) {
                throw sneakyThrow(failed.getCause() == null ? failed : failed.getCause());
            } catch (InterruptedException interrupted) {
                queued.cancel(true);
                // Catching InterruptedException cleared the thread's interrupt flag, so it is set
                // again after cancelling, and the interruption is then rethrown.
                Thread.currentThread().interrupt();
                throw sneakyThrow(interrupted);
            }
        }
        // A null device is reported through SpotClient, and null is returned after the report.
        SpotClient.fail("No CAT USB device selected.");
        return null;
    }

    // The names the radio features use: work on an opened CAT device at normal priority, at
    // transmit priority, or inside the session's exclusive lock.
    public <T> T requestDevice(UsbDevice device, ThrowingFunction work) {
        return openCat(device, work);
    }

    public <T> T requestTransmitDevice(UsbDevice device, ThrowingFunction work) {
        return requestTransmitCat(device, work);
    }

    public <T> T requestDeviceSync(UsbDevice device, ThrowingFunction work) {
        return (T) runWithinLock(device, work);
    }

    // The sweep planner's view of the selected radio: the parameter is read on the opened CAT
    // device like any other radio parameter.
    public Object resolveHardwareProfile(UsbDevice device, ParamSet params) {
        return requestDevice(device, radio -> radio.readParameter(params));
    }

    // Mode 12: reads one parameter from the radio this hub hands to device work. RF_POWER gives
    // the power setting together with the power source and the band maximum the setting scales;
    // SWEEP_PROFILE opens the radio's sweep session (tune kind 3) on the band only to read its
    // emission profile, and closing it restores the radio; any other kind cannot be read back.
    public Object readParameter(ParamSet params) throws IOException {
        RadioControl2 radio = (RadioControl2) target;
        if (params.kind == ParamSet.SWEEP_PROFILE) {
            RadioSession4 sweep = radio.startTune(3, params.band);
            if (sweep == null) {
                throw new IOException("SWR sweep is unavailable on " + radio.getModel().label + ".");
            }
            // try-with-resources closes the sweep session even when reading the profile throws.
            try (sweep) {
                return sweep.getSwrSweepProfile();
            }
        }
        if (params.kind != ParamSet.RF_POWER) {
            throw new IOException("Parameter " + params.kind + " cannot be read from " + radio.getModel().label + ".");
        }
        PowerSource source = radio.readPowerSource();
        int value = radio.readRfPower();
        return new RfReading(value, source, radio.maxPowerForBand(source, params.band));
    }

    // Device work runs on the session's transport thread, and cancelling a request interrupts
    // that thread: from then on no further command may reach the radio.
    public void ensureActive() {
        // isInterrupted leaves the flag set, so every later check on the same thread fails the
        // same way.
        if (Thread.currentThread().isInterrupted()) {
            throw new CancellationException("Radio request was cancelled.");
        }
    }

    public void styleButton(Button button) {
        ((ThemedWidgetStyler) ((ReceiveHostAdapter) target).activity.components.theme).styleButton(button, 2);
    }

    public <T> T requestTransmitCat(UsbDevice usbDevice, ThrowingFunction criticalWork) {
        return (T) submitCat(SessionMode.TRANSMIT, usbDevice, criticalWork);
    }

    // Reads the version before the active count; isSameCounter compares two of these snapshots.
    public CounterSnapshot snapshotCounters() {
        long versionSnapshot = ((AtomicLong) target).get();
        int activeSnapshot = ((AtomicInteger) collaborator).get();
        return new CounterSnapshot(activeSnapshot, versionSnapshot);
    }

    // peekEntry, hasEntry and obtainEntry all lock the collaborator object, which a mode 29 hub
    // creates for itself, so their registry accesses on one hub never overlap each other.
    public MultiviewEntry peekEntry(WorkGenerationalId id) {
        MultiviewEntry entry;
        synchronized (collaborator) {
            entry = ((ActivationCatalogRegistry) target).peek(id);
        }
        return entry;
    }

    // Searches the attached devices for the one whose device key equals targetKey. No USB manager
    // or no match gives null, and targetKey must not be null.
    public UsbDevice findUsbDeviceByKey(String targetKey) {
        UsbManager manager = ((MainActivityBridge) this.target).activity.usbManager;
        if (manager != null) {
            for (UsbDevice device : manager.getDeviceList().values()) {
                if (targetKey.equals(ActivityBinding.deviceKey(device))) {
                    return device;
                }
            }
        }
        return null;
    }

    // Settings mode: the station callsign and grid as the SettingsStore reads them (upper-cased),
    // and the PSK Reporter window (1 to 60 minutes, 15 by default).
    public String callsign() {
        return ((SettingsStore) collaborator).getCallsign();
    }

    public String grid() {
        return ((SettingsStore) collaborator).getGrid();
    }

    public int getPskWindowMinutes() {
        return clamp(((SharedPreferences) target).getInt("psk_window_minutes", 15), 1, 60);
    }

    // An unset preference means locked.
    public boolean isTxOffsetLocked() {
        return ((SharedPreferences) target).getBoolean("tx_offset_locked", true);
    }

    // UI hub (target is the MainActivityBridge): after the CQ candidate overrides or the queue
    // changed, the queue panels and the status line are redrawn.
    public void refreshCandidateList() {
        ((MainActivityBridge) target).refreshPanels();
    }

    public void refreshCandidateSummary() {
        ((MainActivityBridge) target).refreshStatus();
    }

    public void refreshCandidates() {
        refreshCandidateList();
        refreshCandidateSummary();
    }

    public void refreshQueue() {
        ((MainActivityBridge) target).refreshPending();
    }

    // Receive clipping marked the audio calibration as required: the radio readiness (its Level
    // part) is read again.
    public void invalidateAudioStatus() {
        ((MainActivityBridge) target).refreshRadioState();
    }

    // The clipping warning is shown with the RX audio level in the main panel, so that panel is
    // redrawn.
    public void refreshAudioWarning() {
        ((MainActivityBridge) target).getAudioMeter().refresh();
    }

    // An automatic answer was turned down: the candidates are redrawn so the list shows the
    // decision.
    public void notifyRejected() {
        refreshCandidates();
    }

    // A USB device arrived or went: the radio state is read again, and unless a transmission is
    // still current the controls are redrawn too.
    public void refreshRadio(boolean transmitting) {
        MainActivityBridge host = (MainActivityBridge) target;
        host.refreshRadioState();
        if (!transmitting) {
            host.refreshControls();
        }
    }

    // Settings hub: the automation settings in one line, for the operating diagnostics.
    public String describe() {
        return "automation=" + loadAutomationLevel().name() + ",apDecode=" + loadDecodePolicy().name()
                + ",pskWindow=" + getPskWindowMinutes() + ",txOffsetLocked=" + isTxOffsetLocked();
    }

    // After the spot database was reloaded the spots panel and status are redrawn.
    public void refreshSpots() {
        ((MainActivityBridge) target).refreshSpotStatus();
    }

    // Returns the saved Bundle for key once and removes it, so a second call with the same key
    // returns null. This is allowed only after the holder was restored; before that, failState
    // reports it. When the last key has been taken, the whole restored state is dropped, and with
    // no restored state at all the result is null.
    public Bundle consumeRestoredState(String key) {
        SavedStateHolder saveState = (SavedStateHolder) this.target;
        if (saveState.restored) {
            Bundle restoredState = saveState.restoredState;
            if (restoredState == null) {
                return null;
            }
            Bundle result = restoredState.containsKey(key) ? BundleFactory.getBundle(restoredState, key) : null;
            restoredState.remove(key);
            if (restoredState.isEmpty()) {
                saveState.restoredState = null;
            }
            return result;
        }
        SpotClient.failState("You can 'consumeRestoredStateForKey' only after the corresponding component has moved to the 'CREATED' state");
        return null;
    }

    public boolean hasEntry(WorkGenerationalId id) {
        boolean present;
        synchronized (collaborator) {
            present = ((ActivationCatalogRegistry) target).entries.containsKey(id);
        }
        return present;
    }

    // Finds the local QSO that a just-merged remote entry became, searching the whole second that
    // contains its start; 12,345,678 ms searches 12,345,000 to 12,346,000. Status 2 returns the
    // matched record. Status 3 or 4 means more than one local entry fits and goes through
    // requireFailed. Any other status means none was found and goes through failState.
    public QsoRecord2 mergeWithRemote(QsoRecord2 entry) {
        long millis = entry.startMillis;
        long start = millis - millis % 1000L;
        ArrayList candidates = new ArrayList<>();

        for (StoredQso qso : (List<StoredQso>) ((OperatorDao) this.target).findBetween(start, 1000L + start)) {
            candidates.add(qso.toRecord());
        }

        QsoLoadResult match = OperatorUtils.classifyMatch(entry, candidates);
        int type = match.status;
        if (type != 3 && type != 4) {
            if (type == 2) {
                return (QsoRecord2) match.value;
            }

            SpotClient.failState("Remote QSO was not found after the local merge.");
            return null;
        }

        RemoteDataLoader.requireFailed("Remote QSO matches multiple local entries; review required.");
        return null;
    }

    // The sort works on the fresh copy that findEntriesByCall returns; a null activation looks up
    // the empty call.
    public ArrayList listEntriesFor(Activation activation) {
        ArrayList entries = findEntriesByCall(activation == null ? "" : activation.call);
        entries.sort(new EntryComparator(11));
        return entries;
    }

    // An unknown or missing name, or a ClassCastException, leaves NORMAL.
    public PortSettings loadDecodeEffort() {
        PortSettings effort = PortSettings.NORMAL;
        try {
            String raw = ((SharedPreferences) target).getString("decode_effort", "NORMAL");
            if (raw != null) {
                try {
                    effort = PortSettings.valueOf(raw);
                } catch (IllegalArgumentException ignored) {
                }
            }
        } catch (ClassCastException ignored) {
        }
        return effort;
    }

    // A mode 6 hub forwards to the hub in target, which may itself forward again; any other mode
    // logs through the ActivationSession2's settings binding.
    public void logMessage(String message) {
        int selector = this.serviceMode;
        Object target = this.target;
        switch (selector) {
            case 6:
                ((RuntimeServiceHub) target).logMessage(message);
                return;
            default:
                ((ActivityBinding) ((ActivationSession2) target).settings).log(message);
                return;
        }
    }

    // Loads the pending-QSO recovery journal into a map from record id to DeferredPending, in file
    // order. No file gives an empty map, and a path that is not a regular file raises. The file is
    // read whole as UTF-8 and must be a JSON array of objects, each with a valid entry and an
    // optional reason and origin. One bad row, an invalid entry or a repeated record id rejects
    // the whole journal through SpotClient.failWith, and the method returns null after that.
    public LinkedHashMap readPendingJournal() {
        try {
            LinkedHashMap entries = new LinkedHashMap<>();
            if (journalFileExists()) {
                StringBuilder json = new StringBuilder();
                File journalFile = (File) this.target;
                FileInputStream stream = new FileInputStream(journalFile);
                InputStreamReader inputReader = new InputStreamReader(stream, StandardCharsets.UTF_8);
                int index;
                try (BufferedReader reader = new BufferedReader(inputReader)) {
                    char[] buffer = new char[4096];
                    while (true) {
                        int read = reader.read(buffer);
                        index = 0;
                        if (read < 0) {
                            break;
                        }
                        json.append(buffer, 0, read);
                    }
                }
                try {
                    JSONArray rows = new JSONArray(json.toString());
                    for (; index < rows.length(); index++) {
                        JSONObject row = rows.optJSONObject(index);
                        if (row == null) {
                            throw new IOException("Pending contact row is not an object.");
                        }
                        QsoRecord2 entry = QsoRecord2.fromJson(row.optJSONObject("entry"));
                        if (entry == null) {
                            throw new IOException("Pending contact entry is invalid.");
                        }
                        // A row without a reason gets the generic write-failure text. Origin goes
                        // through CallDirection.parse, as an empty string when the row has none.
                        String reason = row.optString("reason", "persistent log write failed");
                        CallDirection origin = CallDirection.parse(row.optString("origin", ""));
                        DeferredPending pending = new DeferredPending(entry, origin, reason);
                        // putIfAbsent returns the earlier value for a repeated id, which is how
                        // duplicates are found.
                        if (entries.putIfAbsent(entry.recordId, pending) != null) {
                            throw new IOException("Pending contact identity appears more than once.");
                        }
                    }
                } catch (Exception exception) {
                    SpotClient.failWith("Pending-QSO recovery journal is malformed.", exception);
                    return null;
                }
            }
            return entries;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public RigModel getModel() {
        return ((RadioControl2) target).getModel();
    }

    // Scales value through the widget styler's theme: mode 7 takes the theme from an
    // ActivityHolder, any other mode from the receive host's activity components.
    public int dp(int value) {
        int selector = this.serviceMode;
        Object target = this.target;
        switch (selector) {
            case 7:
                return ((ThemedWidgetStyler) ((ActivityHolder) target).theme).scale(value);
            default:
                return ((ThemedWidgetStyler) ((ReceiveHostAdapter) target).activity.components.theme).scale(value);
        }
    }

    // Mode 11 (QsoTransmitter's playback): the receive capture that a transmission takes the USB
    // audio path from. collaborator is the QsoTransmitter, target the PreparedQso.
    private RigPoller transmitCapture() {
        QsoTransmitter transmitter = (QsoTransmitter) collaborator;
        return ((LaunchGate) transmitter.qsoContext.secondary).console.activity.rigPoller;
    }

    // Returns a short text saying whether an RX capture existed to give up its USB audio path for
    // the transmission.
    @Override
    public String release() {
        RigPoller capture = transmitCapture();
        if (capture == null) {
            return "no RX capture";
        }
        capture.releaseForTransmit();
        return "RX capture released";
    }

    // Without a capture there is nothing to resume.
    @Override
    public void restore() {
        RigPoller capture = transmitCapture();
        if (capture != null) {
            capture.resumeAfterTransmit();
        }
    }

    /** The station profile (callsign, grid, jurisdiction) as the activity keeps it now. */
    public OperatorProfileStore currentProfile() {
        return ((MainActivityBridge) this.target).activity.stationProfile;
    }

    // Only interrupts the receive loop's worker and does not wait for the thread to end; a missing
    // loop or worker is ignored.
    public void interruptWorker() {
        ReceiveLoop receiver = ((MainActivityBridge) target).activity.receiver;
        if (receiver != null) {
            Thread thread = receiver.worker;
            if (thread != null) {
                thread.interrupt();
            }
        }
    }

    // Records the end of work: the version moves first, then the active count drops.
    public void markIdle() {
        ((AtomicLong) target).incrementAndGet();
        ((AtomicInteger) collaborator).decrementAndGet();
    }

    // Writes the pending map back to the journal file in map order. Each entry becomes one JSON
    // object with the entry, reason and origin name that readPendingJournal reads. An empty map
    // deletes the file instead, and a failed deletion is reported. A serialisation error is
    // reported and leaves the file as it was; otherwise the text is written through the
    // JsonlBackupStore.
    public void writePendingJournal(LinkedHashMap pendingEntries) {
        File journalFile = (File) this.target;
        if (pendingEntries.isEmpty()) {
            if (journalFile.exists() && !journalFile.delete()) {
                SpotClient.fail("Could not remove recovered pending-QSO journal.");
            }
            return;
        }

        JSONArray rows = new JSONArray();
        try {
            for (DeferredPending pending : (Collection<DeferredPending>) pendingEntries.values()) {
                JSONObject row = new JSONObject();
                row.put("entry", pending.entry.toJson());
                row.put("reason", pending.reason);
                row.put("origin", pending.origin.name());
                rows.put(row);
            }
        } catch (Exception exception) {
            SpotClient.failWith("Could not serialize pending-QSO recovery journal.", exception);
            return;
        }

        ((JsonlBackupStore) this.collaborator).writeTextFile(journalFile, rows.toString());
    }

    // Fetches ADIF records with FETCH and the given OPTION, checking that the count matches. A
    // FAIL with COUNT 0 means nothing matched, and it gives an empty list before checkResult could
    // raise. After a successful result, an unparsable COUNT counts as 0, and 0 with a blank ADIF
    // gives an empty list. Malformed ADIF raises kind 5, and so does a count that differs from the
    // records parsed: COUNT=2 with three records raises.
    public List fetchAdifEntries(String credential, String selector) throws ImportException {
        Map params = new LinkedHashMap<>();
        params.put("OPTION", selector);
        SessionAdapter response = sendRequest(credential, "FETCH", params);
        Map values = (Map) response.target;
        if ("FAIL".equalsIgnoreCase((String) values.get("RESULT")) && values.containsKey("COUNT")) {
            String failCountText = (String) values.get("COUNT");
            int failCount = -1;
            try {
                failCount = Integer.parseInt(trimOrEmpty(failCountText));
            } catch (NumberFormatException ignored) {
            }
            if (failCount == 0) {
                return Collections.EMPTY_LIST;
            }
        }

        checkResult(response, "QRZ FETCH failed");
        String adif = (String) values.get("ADIF");
        String countText = (String) values.get("COUNT");
        int count = 0;
        try {
            count = Integer.parseInt(trimOrEmpty(countText));
        } catch (NumberFormatException ignored) {
        }

        if (count == 0 && (adif == null || adif.trim().isEmpty())) {
            return Collections.EMPTY_LIST;
        }

        List records;
        try {
            records = QrzAdifUtil.parseRecords(adif);
        } catch (IOException exception) {
            throw new ImportException(5, "QRZ FETCH returned malformed ADIF data.", exception);
        }

        // A negative count skips the comparison. An unparsable count, read as 0, fails it when the
        // ADIF is non-empty, unless no record was parsed.
        if (count >= 0 && count != records.size()) {
            throw new ImportException(5, "QRZ FETCH record count did not match its ADIF payload.");
        }
        return records;
    }

    // Passes the change to the radio only while the collaborator's state supplier says RX. In any
    // other state SpotClient.fail reports the block, and null is returned after it.
    @Override
    public String setFrequency(long newHz) throws IOException {
        if (((Supplier) collaborator).get() == ConnectionState.RX) {
            return ((RadioControl2) target).setFrequency(newHz);
        }
        SpotClient.fail("Frequency change blocked: radio is owned by a transmit or recovery operation.");
        return null;
    }

    // Returns the QSOs grouped under targetCall; every path returns a fresh copy. Without a
    // logbook service the entry cache is used. There the key is trimmed and upper-cased, and an
    // empty key gives an empty list. The matches for a key are computed once from the cache source
    // and stored in byCall as an unmodifiable list, which later calls for that key reuse while it
    // stays there. With a service, the published view is searched while it is fresh, and a store
    // snapshot otherwise.
    public ArrayList findEntriesByCall(String targetCall) {
        LogbookManager service = (LogbookManager) this.target;
        if (service == null) {
            EntryCache cache = (EntryCache) this.collaborator;
            LinkedHashMap byCall = (LinkedHashMap) cache.byCall;
            String key;
            if (targetCall == null) {
                key = "";
            } else {
                key = targetCall.trim().toUpperCase(Locale.US);
            }
            List matches;
            if (key.isEmpty()) {
                matches = Collections.EMPTY_LIST;
            } else {
                cache.ensureLoaded();
                // A stored list is returned as it was computed, without scanning the source again.
                matches = (List) byCall.get(key);
                if (matches == null) {
                    ArrayList found = new ArrayList<>();
                    // The journal's QSOs are grouped by their activity session id, as the
                    // logbook groups them below.
                    for (QsoRecord2 entry : cache.source.snapshotEntries()) {
                        String groupCall = entry.activitySessionId;
                        if (key.equals(groupCall == null ? "" : groupCall.trim().toUpperCase(Locale.US))) {
                            found.add(entry);
                        }
                    }
                    found.sort(new EntryComparator(2));
                    matches = Collections.unmodifiableList(found);
                    byCall.put(key, matches);
                }
            }
            return new ArrayList<>(matches);
        }
        // The logbook groups an activation's QSOs by its activity session id, which is the key
        // used exactly as given, without trimming or upper-casing.
        Map bySession;
        if (!service.logViewStale) {
            bySession = service.logView.itemsByName;
        } else {
            QsoLogRepository store = service.database;
            if (store == null) {
                return new ArrayList<>();
            }
            bySession = store.snapshot().qsosBySession;
        }
        List matches = (List) bySession.get(targetCall == null ? "" : targetCall);
        if (matches == null) {
            return new ArrayList<>();
        }
        return new ArrayList<>(matches);
    }

    // Only the sample's age decides here, up to 6 hours; unlike pickBestTimeSource, the
    // controller's GNSS status is not consulted.
    public boolean hasFreshGpsFix() {
        TimeObservation gnss = ((ClockState) this.target).getPrimary();
        return isWithinRange(elapsedMillisSince(gnss, SystemClock.elapsedRealtimeNanos()), 21600000L);
    }

    @Override
    public RadioStatus2 readState(boolean includeSide) throws IOException {
        return ((RadioControl2) target).readState(includeSide);
    }

    @Override
    public String verifyRxState() throws IOException {
        return ((RadioControl2) target).verifyRxState();
    }

    // Off unless set; a ClassCastException also reads as off.
    public boolean honorFreshRReport() {
        try {
            return ((SharedPreferences) target).getBoolean("honor_fresh_inbound_r_report", false);
        } catch (ClassCastException ignored) {
            return false;
        }
    }

    @Override
    public String applyExplicitState(RadioStatus2 state) throws IOException {
        return ((RadioControl2) target).applyExplicitState(state);
    }

    // True when the journal path is a regular file, false when nothing is there. Links are not
    // followed, so a symbolic link counts as not regular and raises IOException. Other attribute
    // read failures raise too, and both leave undeclared through sneakyThrow.
    public boolean journalFileExists() {
        try {
            try {
                Path path = ((File) target).toPath();
                if (!Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS).isRegularFile()) {
                    throw new IOException("Pending-QSO recovery journal path is not a regular file.");
                }
                return true;
            } catch (NoSuchFileException missing) {
                return false;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Restores the saved spots map camera; nothing is restored until a zoom has been stored.
    // Latitude, longitude and zoom are kept as the raw long bits of doubles, and a missing
    // latitude or longitude reads as 0.0. Non-finite values give null with a report to the status
    // log. Runtime or linkage errors do too, and their report uses the error's class name when its
    // message is blank.
    public MapCamera loadMapViewport() {
        StatusLog statusLog = (StatusLog) this.collaborator;
        SharedPreferences prefs = (SharedPreferences) this.target;
        Throwable error;
        try {
            if (!prefs.contains("zoom")) {
                return null;
            }
            double latitude = Double.longBitsToDouble(prefs.getLong("lat", 0L));
            double longitude = Double.longBitsToDouble(prefs.getLong("lon", 0L));
            double zoom = Double.longBitsToDouble(prefs.getLong("zoom", Double.doubleToRawLongBits(2.0d)));
            if (!Double.isFinite(latitude) || !Double.isFinite(longitude) || !Double.isFinite(zoom)) {
                statusLog.report("Spots map viewport unavailable: stored values are invalid.");
                return null;
            }
            return new MapCamera(latitude, longitude, zoom, prefs.getBoolean("user", false));
        } catch (RuntimeException | LinkageError caught) {
            error = caught;
        }
        String detail = error.getMessage();
        if (detail == null || detail.trim().isEmpty()) {
            detail = error.getClass().getSimpleName();
        }
        statusLog.report("Spots map viewport unavailable: " + detail);
        return null;
    }

    // Walks from the peak holder's frame logger to its activity bridge, then to that activity's
    // hub and its bridge, and refreshes the QSO log there.
    @Override
    public void refresh() {
        FrameContext frame = ((PeakHolder) collaborator).frame;
        ((MainActivityBridge) ((RuntimeServiceHub) ((MainActivityBridge) ((AppLogger) frame.logger).bridge).activity.components.hub).target).activity.qsoLog.refresh();
    }

    // Queues an upload of rows as a ContactQueue on the collaborator's controller. Each row is
    // copied into its own unmodifiable map and the list is frozen, so later changes the caller
    // makes to rows or to the row maps do not reach the queued work. The values themselves are
    // shared. callback goes both to the work and to enqueue.
    public void uploadRows(List rows, String operation, String label, Function responseMapper, UploadProgress progress, Consumer callback) {
        ArrayList copies = new ArrayList<>(rows.size());
        for (Map row : (List<Map>) rows) {
            copies.add(Collections.unmodifiableMap(new LinkedHashMap<>(row)));
        }
        RadioOperatingController owner = (RadioOperatingController) this.collaborator;
        List frozen = Collections.unmodifiableList(copies);
        owner.enqueue(new ContactQueue(owner, frozen, responseMapper, operation, label, progress, callback, 3), callback);
    }

    // Remote history (ClubLog, LoTW): the batch is mapped, parsed and imported on the log
    // executor (DispatchRunnable kind 3). A clean import goes to onReady; a batch that needs review,
    // or failed, goes to onReview, as does a batch the executor refused.
    public void submitRemoteBatch(List records, String stationCallsign, String batchId, Function rowMapper, ResultCallback2 onReady, Consumer onReview) {
        RadioOperatingController owner = (RadioOperatingController) this.collaborator;
        // The records list is copied before it is frozen, so the caller may change it afterwards.
        List frozen = Collections.unmodifiableList(new ArrayList(records));
        owner.enqueue(new DispatchRunnable(owner, frozen, rowMapper, stationCallsign, batchId, onReady, onReview, 3), onReview);
    }

    // Network time counts as fresh for up to 12 hours, twice the GNSS limit.
    public boolean hasFreshNetworkFix() {
        TimeObservation network = ((ClockState) this.target).getFallback();
        return isWithinRange(elapsedMillisSince(network, SystemClock.elapsedRealtimeNanos()), 43200000L);
    }

    @Override
    public boolean isSupportedModel() {
        return ((RadioControl2) target).isSupportedModel();
    }

    public ArrayList listNonPendingEntries() {
        LogbookManager service = (LogbookManager) this.target;
        if (service == null) {
            EntryCache cache = (EntryCache) this.collaborator;
            cache.ensureLoaded();
            List otherEntries = (List) cache.otherEntries;
            return new ArrayList<>(otherEntries);
        }
        // Non-pending entries are the QSOs logged under an activation (the view's sent list).
        if (!service.logViewStale) {
            List otherEntries = service.logView.tertiaryItems;
            return new ArrayList<>(otherEntries);
        }
        QsoLogRepository store = service.database;
        if (store == null) {
            return new ArrayList<>();
        }
        return new ArrayList<>(store.snapshot().sent);
    }

    // Returns target as text, such as the label the default constructor stores.
    @Override
    public String getLabel() {
        return (String) target;
    }

    // The dispatcher (an ActivityBinding, as the activity's services hold it) keeps no clock of
    // its own: elapsed time is the process's monotonic clock.
    public long elapsedMillis() {
        return Clock.elapsedMillis();
    }

    @Override
    public String startTx() throws IOException {
        return ((RadioControl2) target).startTx();
    }

    // Binds the arguments a mode 21 hub keeps in collaborator; target holds the query they belong
    // to.
    @Override
    public void setHandler(CatalogWriter writer) {
        bindArgs(writer, (Object[]) collaborator);
    }

    // Decides, on each attempt, what to do with a QSO start deferred while Auto CQ stops; an empty
    // pending call needs nothing. While the transmitter is keyed, busy or still reserved by Auto
    // CQ, the check is retried until attempt 120 gives up with a warning. Once the transmitter is
    // free, the selection is cleared and one plan is chosen. Plan 4 releases the waiting QSO, 7
    // drops the start because another QSO is active, 6 warns that the station left the queue, and
    // 3 selects the queued station.
    public void scheduleDeferredStart(int attempts) {
        IntervalBinding binding = (IntervalBinding) this.target;
        PendingStart pending = ((QsoRecorder) binding.recorder).getPendingStart();
        StartPlan plan;
        if (pending.call.isEmpty()) {
            plan = new StartPlan(1, null, pending.origin, pending.interactive, pending.source);
        } else {
            // The operator session is the TxController; its running task is the coordinator's
            // current reservation, whose token names the owner (Auto CQ or QSO).
            TxController tx = (TxController) binding.operator;
            CachedValue stateHolder = tx.coordinator.reservations;
            Owner2 taskKind;
            synchronized (stateHolder) {
                ReleaseToken task = (ReleaseToken) stateHolder.value;
                taskKind = task == null ? null : task.kind;
            }
            boolean autoCqActive = taskKind == Owner2.AUTO_CQ;
            if (!tx.keying.isKeyed() && !tx.isBusy() && !autoCqActive) {
                ((QsoRecorder) binding.recorder).clearSelection();
                long selectionId = pending.selectionId;
                QsoRecorder recorder = (QsoRecorder) binding.recorder;
                if (selectionId >= 0L) {
                    boolean released = recorder.isSelected(selectionId) && ((QsoRecorder) binding.recorder).isActive() && BelletoUtils.sameCall(pending.call, ((QsoRecorder) binding.recorder).getCallsign());
                    // Plan 4 needs the recorder to still hold selectionId, be active and be on the
                    // pending call; otherwise another QSO is taken to have replaced it.
                    plan = new StartPlan(released ? 4 : 7, null, pending.origin, pending.interactive, pending.source);
                } else if (recorder.isActive()) {
                    plan = new StartPlan(7, null, pending.origin, pending.interactive, pending.source);
                } else {
                    CqMessage station = ((QsoQueueManager) binding.queue).getCallTarget(pending.call);
                    plan = new StartPlan(station == null ? 6 : 3, station, pending.origin, pending.interactive, pending.source);
                }
            } else {
                CallDirection origin = pending.origin;
                boolean interactive = pending.interactive;
                SelectionSource source = pending.source;
                if (attempts >= 120) {
                    plan = new StartPlan(5, null, origin, interactive, source);
                } else {
                    plan = new StartPlan(2, null, origin, interactive, source);
                }
            }
        }
        int action = plan.kind;
        if (action != 1) {
            if (action == 2) {
                ActivitySession session = (ActivitySession) this.collaborator;
                // The same attempts count is handed to the retry task; the delay is 25 ms for the
                // first 20 attempts and 100 ms from attempt 20 on.
                DeferredStart retry = new DeferredStart(this, attempts, 2);
                long delay = attempts < 20 ? 25L : 100L;
                session.activity.scheduler.postDelayed(retry, delay);
                return;
            }
            // Plan 5 leaves the station selected but unarmed, warns, and traces the pending call
            // and the current TX owner.
            if (action == 5) {
                ((ActivityBinding) ((ActivitySession) this.collaborator).host)
                        .showWarning("CQ is still stopping; the selected station remains selected but TX was not armed.");
                ((ActivitySession) this.collaborator)
                        .trace("QSO deferred start timed out after Auto CQ: call=" + ((ActivitySession) this.collaborator).activity.qsoRecorder.getPendingStart().call
                        + " txOwner=" + ((ActivitySession) this.collaborator).activity.txCoordinator.currentReservationLabel());
                return;
            }
            if (action == 7) {
                ((ActivitySession) this.collaborator).trace("Deferred QSO start canceled: another QSO became active");
                return;
            }
            ActivitySession session = (ActivitySession) this.collaborator;
            if (action == 6) {
                ((ActivityBinding) session.host).showWarning("Station no longer available after CQ stopped.");
                return;
            }
            if (action == 4) {
                session.trace("Selected QSO transmitter released after Auto CQ: cleanupAttempts=" + attempts);
                // Transmission starts only while the TX coordinator still holds a slot.
                if (((ActivitySession) this.collaborator).activity.txCoordinator.slot.getValue() != null) {
                    ((TxAudioHost) ((ActivitySession) this.collaborator).activity.components.txHost).startTransmit();
                    return;
                }
            } else {
                session.trace("Deferred QSO start complete: Auto CQ -> QSO call=" + plan.station.call + " cleanupAttempts=" + attempts);
                ActivitySession current = (ActivitySession) this.collaborator;
                CqMessage station = plan.station;
                CallDirection origin = plan.origin;
                boolean interactive = plan.interactive;
                SelectionSource source = plan.source;
                QsoSelector selector = current.activity.qsoSelector;
                // The station is selected the way the start was asked for, by the operator or
                // automatically. TX starts only if that selection succeeded and a slot is held.
                if ((source == SelectionSource.OPERATOR_SELECTION ? selector.selectByOperator(station, origin, interactive) : selector.selectAutomatically(station, origin, interactive))
                        && ((ActivitySession) this.collaborator).activity.txCoordinator.slot.getValue() != null) {
                    ((TxAudioHost) ((ActivitySession) this.collaborator).activity.components.txHost).startTransmit();
                }
            }
        }
    }

    // Starts the prepared transmission once the earlier transmission's cleanup has disarmed TX. It
    // acts only while prepared is still the coordinator's slot, compared by identity, and a QSO is
    // active, so a newer preparation silently ends the retries. While TX is still armed it retries
    // after 50 ms for the first 20 attempts and 250 ms after that. At attempt 80 it stops with a
    // trace.
    public void startDeferredTx(int attempts, PreparedQso prepared) {
        long slotMillis = prepared.startTime;
        String message = prepared.message;
        ActivitySession session = (ActivitySession) this.collaborator;
        MainActivity activity = session.activity;
        if (activity.txCoordinator.slot.getValue() == prepared && activity.qsoRecorder.isActive()) {
            if (((TxAudioHost) activity.components.txHost).isTransmitArmed()) {
                if (attempts >= 80) {
                    session.trace("Deferred QSO TX remains armed after cleanup wait: message='" + message + "' slot=" + DateFormatters.formatShort(slotMillis));
                    return;
                }
                DeferredTxRetry retry = new DeferredTxRetry(this, prepared, attempts, 10);
                long delay = attempts < 20 ? 50L : 250L;
                activity.scheduler.postDelayed(retry, delay);
                return;
            }
            session.trace("Deferred QSO TX starting automatically: message='" + message + "' slot=" + DateFormatters.formatShort(slotMillis) + " cleanupAttempts=" + attempts);
            ((TxAudioHost) activity.components.txHost).startTransmit();
        }
    }

    // Runs criticalWork through the session's exclusive lock and returns what the task stored in
    // the reference. The value is read as soon as runExclusive returns, and it is null if nothing
    // was stored.
    public Object runWithinLock(UsbDevice device, ThrowingFunction criticalWork) {
        AtomicReference result = new AtomicReference<>();
        ((RadioSession) this.target).runExclusive(new BackgroundTask(this, result, device, criticalWork, 3));
        return result.get();
    }

    @Override
    public int setAudioOutputLevel(int level) throws IOException {
        return ((RadioControl2) target).setAudioOutputLevel(level);
    }

    // Sets the CAT lock, then redraws the radio state when there is a radio refresh, the grid
    // field and the logger's controls.
    public void applyTxLock(boolean locked) {
        RuntimeServiceHub instance = this;
        ((MainActivityBridge) instance.target).activity.usbDevices.catControl.setLocked(locked, true);
        MainActivityBridge host = (MainActivityBridge) instance.target;
        host.activity.usbDevices.catControl.setLocked(locked, true);
        RadioRefresh radioRefresh = host.activity.radioRefresh;
        if (radioRefresh != null) {
            radioRefresh.refresh();
        }
        instance.refreshGridField();
        ((AppLogger) host.activity.components.logger).refreshControls();
    }

    @Override
    public String getSummary() {
        FrameContext frame = ((PeakHolder) this.collaborator).frame;
        long slotMillis = ((PreparedQso) this.target).startTime;
        return ((MainActivityBridge) ((RuntimeServiceHub) ((MainActivityBridge) ((AppLogger) frame.logger).bridge).activity.components.hub).target).activity.qsoLog.formatEntry(1, slotMillis);
    }

    // Enables the grid field only for a manual grid. The hint then asks for 6 characters when
    // grid_length is 6 or more and 4 otherwise. The grid label is coloured by quality: 1 success,
    // 2 warning, anything else neutral.
    public void refreshGridField() {
        MainActivity activity = ((MainActivityBridge) this.target).activity;
        GridState state = activity.gridSource.currentState();
        boolean manual = state.manual;
        activity.views.gridInput.setEnabled(manual);
        activity.views.gridInput.setFocusable(manual);
        activity.views.gridInput.setFocusableInTouchMode(manual);
        activity.views.gridInput.setHint(manual
                ? activity.getString(R.string.manual_grid_hint,
                Integer.valueOf(activity.preferences.getInt("grid_length", 4) >= 6 ? 6 : 4))
                : activity.getString(R.string.gps_grid_hint));
        activity.views.gridLabel.setText(state.text);
        MainViewHolder views = activity.views;
        TextView gridLabel = views.gridLabel;
        int quality = state.quality;
        int color;
        if (quality == 1) {
            color = views.colorPalette.success;
        } else {
            ThemeColors palette = views.colorPalette;
            color = quality == 2 ? palette.warning : palette.neutral;
        }
        gridLabel.setTextColor(color);
        activity.gridSource.refreshDisplay();
    }

    @Override
    public int readAudioOutputLevel() throws IOException {
        return ((RadioControl2) target).readAudioOutputLevel();
    }

    // The check and the registration happen under the holder's lock, so a key can be registered
    // once; a second registration throws IllegalArgumentException.
    public void registerSavedStateProvider(String key, BundleProvider provider) {
        SavedStateHolder registry = (SavedStateHolder) this.target;
        synchronized (registry.lock) {
            if (registry.providers.containsKey(key)) {
                throw new IllegalArgumentException("SavedStateProvider with the given key is already registered");
            }
            registry.providers.put(key, provider);
        }
    }

    public MultiviewEntry obtainEntry(WorkGenerationalId id) {
        MultiviewEntry entry;
        synchronized (collaborator) {
            entry = ((ActivationCatalogRegistry) this.target).obtain(id);
        }
        return entry;
    }

    @Override
    public RadioSession4 startTune(int kind, Band band) throws IOException {
        return ((RadioControl2) target).startTune(kind, band);
    }

    // Rewrites the journal without entryId; synchronized so two removals on this hub do not
    // interleave their read and write. Removing the last entry deletes the file through
    // writePendingJournal. A null or empty id, or no file, changes nothing.
    public synchronized void removePendingEntry(String entryId) {
        if (entryId != null && !entryId.isEmpty() && journalFileExists()) {
            LinkedHashMap entries = readPendingJournal();
            entries.remove(entryId);
            writePendingJournal(entries);
        }
    }

    // Argument order is crossed: the left argument is stored in collaborator and the right
    // argument in target. Callers must pass them in that swapped sense.
    public RuntimeServiceHub(int serviceMode, Object left, Object right, boolean boundRadioDelegateEnabled) {
        this.serviceMode = serviceMode;
        this.collaborator = left;
        this.target = right;
    }

    // Mode 18: target is the mailbox and collaborator a new empty list.
    public RuntimeServiceHub(MailboxHolder mailbox) {
        this.serviceMode = 18;
        this.collaborator = new ArrayList<>();
        this.target = mailbox;
    }

    // Mode 24, the map viewport hub that loadMapViewport reads; missing preferences are reported
    // and construction does not complete.
    public RuntimeServiceHub(SharedPreferences prefs, StatusLog statusLog) {
        this.serviceMode = 24;
        if (prefs == null) {
            RemoteDataLoader.requireFailed("Map preferences are required.");
            throw null;
        }
        this.target = prefs;
        this.collaborator = statusLog;
    }

    public RuntimeServiceHub(MainActivityBridge host) {
        this.serviceMode = 4;
        this.target = host;
        // The TX lock binds back to this hub itself (applyTxLock), so no collaborator is kept.
        this.collaborator = null;
    }

    // Mode 20 also builds a mode 19 hub over the same registry as its collaborator; any other mode
    // keeps only the registry.
    public RuntimeServiceHub(SavedStateHolder registry, int serviceMode) {
        this.serviceMode = serviceMode;
        switch (serviceMode) {
            case 20:
                this.target = registry;
                this.collaborator = new RuntimeServiceHub(registry, 19);
                return;
            default:
                this.target = registry;
                return;
        }
    }

    // Mode 21: a query and its bind arguments, which setHandler binds.
    public RuntimeServiceHub(String query, Object[] args) {
        this.serviceMode = 21;
        this.target = query;
        this.collaborator = args;
    }

    // Mode 3, the pending-QSO journal: the file pending-qso-recovery.json inside directory,
    // written through a JsonlBackupStore for the same directory.
    public RuntimeServiceHub(File directory) {
        this.serviceMode = 3;
        JsonlBackupStore store = new JsonlBackupStore(directory, null, 1);
        this.target = new File(directory, "pending-qso-recovery.json");
        this.collaborator = store;
    }

    // Mode 10, deferred starts: binding is required, and session is the ActivitySession that the
    // retries and messages go through.
    public RuntimeServiceHub(IntervalBinding binding, ActivitySession session) {
        this.serviceMode = 10;
        if (binding == null) {
            RemoteDataLoader.requireFailed("Deferred QSO scheduling dependencies are required.");
            throw null;
        }
        this.target = binding;
        this.collaborator = session;
    }

    // Mode 17: the DAO of database is the local log that resolveAgainstLocal and mergeWithRemote
    // search. owner is the required RadioOperatingController that uploadRows and submitRemoteBatch
    // enqueue on.
    public RuntimeServiceHub(OperatorDataDatabase database, RadioOperatingController owner) {
        this.serviceMode = 17;
        if (owner == null) {
            RemoteDataLoader.requireFailed("Remote history requires the local log and persistence owner.");
            throw null;
        }
        this.target = database.operatorDao();
        this.collaborator = owner;
    }

    // Mode 13: the radio session whose transport thread runs CAT work, and the USB manager handed
    // to each task; session is required.
    public RuntimeServiceHub(RadioSession session, UsbManager manager, KindedTask keyResolver) {
        this.serviceMode = 13;
        if (session == null) {
            RemoteDataLoader.requireFailed("Radio runtime and device-key resolver are required.");
            throw null;
        }
        this.target = session;
        this.collaborator = manager;
    }

    // Generic form: left goes to target and right to collaborator, and for mode 28 they are also
    // kept as networkClock and systemClock.
    public RuntimeServiceHub(int serviceMode, Object left, Object right) {
        this.serviceMode = serviceMode;
        this.target = left;
        this.collaborator = right;
        if (serviceMode == 28) {
            // The process clock: the ClockState keeps the network slot, the Holder the boot count.
            this.networkClock = left;
            this.systemClock = right;
        }
    }

    // Mode 29: the registry, plus a private object that the entry accessors lock on.
    public RuntimeServiceHub(ActivationCatalogRegistry cache) {
        this.serviceMode = 29;
        this.target = cache;
        this.collaborator = new Object();
    }

    // Mode 16: a null text is stored as the empty string.
    public RuntimeServiceHub(SweepPlan source, String text) {
        this.serviceMode = 16;
        this.target = source;
        this.collaborator = text == null ? "" : text;
    }

    /**
     * Settings hub: runs save on a worker thread named name and hands done the Outcome on the main
     * thread; a save that throws, or that cannot start, is a failed Outcome.
     */
    public void runSave(String name, Runnable save, Consumer<Outcome> done) {
        Handler main = new Handler(Looper.getMainLooper());
        Runnable work = () -> {
            Outcome outcome;
            try {
                save.run();
                outcome = new Outcome();
            } catch (RuntimeException | LinkageError e) {
                outcome = new Outcome(e);
            }
            Outcome result = outcome;
            // The result is posted to the main looper, so after a started save done always runs
            // there.
            main.post(() -> done.accept(result));
        };
        // When the thread cannot be started, done runs at once on the caller's thread instead of
        // the main thread.
        try {
            new Thread(work, name).start();
        } catch (RuntimeException | OutOfMemoryError e) {
            done.accept(new Outcome(e));
        }
    }

    // Mode 0, the settings hub: both arguments are required, and the preferences are kept both as
    // target and in preferences.
    public RuntimeServiceHub(SharedPreferences prefs, SettingsStore persistence) {
        this.serviceMode = 0;
        if (prefs == null || persistence == null) {
            RemoteDataLoader.requireFailed("Settings storage dependencies are required.");
            throw null;
        }
        this.target = prefs;
        this.collaborator = persistence;
        this.preferences = prefs;
    }

    /** The settings as they stand now, as the hunter's start reads them. */
    public HunterSettings current() {
        // Only whether a callsign is set is passed on.
        return new HunterSettings(!((SettingsStore) collaborator).getCallsign().isEmpty());
    }

    /**
     * Settings hub: the station settings as they are saved now. Callsign, grid and the operating
     * jurisdiction (the location text) come from the settings store, the park from the saved
     * activation reference. No setting keeps a transmit power, antenna name, rig name or notes:
     * the power is unknown (NaN, which a backup leaves out) and those texts stay empty.
     */
    public SessionSettings sessionSettings() {
        SettingsStore store = (SettingsStore) collaborator;
        String park = preferences == null ? "" : preferences.getString("activity_reference", "");
        return new SessionSettings(store.getCallsign(), store.getGrid(), Double.NaN, null, null,
                store.getOperatingJurisdiction(), park, null);
    }

    @Override
    public String transmit(FrameCallback keepKeying) throws IOException {
        return ((RadioControl2) target).transmit(keepKeying);
    }

    @Override
    public int maxPowerForBand(PowerSource source, Band band) {
        return ((RadioControl2) target).maxPowerForBand(source, band);
    }

    @Override
    public List getBandsForFrequency(long frequencyHz) {
        return ((RadioControl2) target).getBandsForFrequency(frequencyHz);
    }

    @Override
    public int setAudioInputLevel(int level) throws IOException {
        return ((RadioControl2) target).setAudioInputLevel(level);
    }

    @Override
    public int readAudioInputLevel() throws IOException {
        return ((RadioControl2) target).readAudioInputLevel();
    }

    @Override
    public int rxAudioMax() {
        return ((RadioControl2) target).rxAudioMax();
    }

    @Override
    public MeterReadings readRadioSnapshot() throws IOException {
        return ((RadioControl2) target).readRadioSnapshot();
    }

    @Override
    public PowerSource readPowerSource() throws IOException {
        return ((RadioControl2) target).readPowerSource();
    }

    // Binds each argument at its 1-based position by its type; a boolean binds as 1 or 0. Any
    // other type cannot be bound and is rejected.
    public static void bindArgs(CatalogWriter writer, Object[] args) {
        // A null array binds nothing.
        if (args == null) {
            return;
        }
        for (int index = 0; index < args.length; index++) {
            Object arg = args[index];
            int position = index + 1;
            if (arg == null) {
                writer.bindNull(position);
            } else if (arg instanceof byte[]) {
                writer.bindBlob(position, (byte[]) arg);
            } else if (arg instanceof Float || arg instanceof Double) {
                // Floats are widened to double and every integer type to long; bindDouble takes
                // the value before the position.
                writer.bindDouble(((Number) arg).doubleValue(), position);
            } else if (arg instanceof Long || arg instanceof Integer || arg instanceof Short || arg instanceof Byte) {
                writer.bindLong(position, ((Number) arg).longValue());
            } else if (arg instanceof String) {
                writer.bindString(position, (String) arg);
            } else if (arg instanceof Boolean) {
                writer.bindLong(position, ((Boolean) arg) ? 1L : 0L);
            } else {
                throw new IllegalArgumentException("Cannot bind " + arg + " at index " + position
                        + " Supported types: Null, ByteArray, Float, Double, Long, Int, Short, Byte, String");
            }
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Declared to return RuntimeException so callers can write throw sneakyThrow(x) and the
        // compiler treats the branch as ended. The method itself always throws, because the cast
        // to T is erased and not checked.
        throw (T) thrown;
    }
}
