/*
 * Holds several kinds of session state in two untyped fields and a version counter, chosen by the
 * constructor. The ring kind keeps the last 32 receive windows by mode and slot start, marks slots
 * the receive loop skipped, and renders them as a text report; every note is cut to 320 characters
 * on one line. The journal kind keeps QSO records deduplicated by key and bumps version on each
 * change, letting readers such as NetworkClockSync cache derived views. Other constructors wrap
 * settings for LoTW report status, copy status maps, or hold upload lists.
 */
package unnamed;

import java.security.GeneralSecurityException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class ReceiveWindowHistory {
    /**
     * List, ring, settings store or policy, depending on the constructor.
     */
    public final Object store;
    /**
     * Dedupe key set, current mode, band, or secondary object, depending on the constructor.
     */
    public Object index;
    /**
     * Change counter for the journal, last observed slot start for the ring, or a count or time
     * passed in.
     */
    public long version;

    // Kind 6 backs the receive-window ring; the default kind also keeps a dedupe index.
    public ReceiveWindowHistory(int kind) {
        switch (kind) {
            // Kind 5 is a bare list with no dedupe index.
            case 5:
                store = new ArrayList<>();
                return;
            case 6:
                store = new ArrayDeque<>();
                return;
            default:
                store = new ArrayList<>();
                index = new LinkedHashSet<>();
                return;
        }
    }

    public ReceiveWindowHistory(HashMap<String, StatusRecord> entries,
                                HashMap<String, StatusRecord> operators, long version) {
        // Each record is copied field by field, so changing these copies leaves the caller's maps
        // untouched.
        this.store = copyEntries(entries);
        this.index = copyEntries(operators);
        this.version = version;
    }

    /**
     * Returns a new map holding a fresh StatusRecord per key, with name, source, timestamp,
     * detail, status and lastHeard taken from the source record.
     */
    public static HashMap<String, StatusRecord> copyEntries(
            HashMap<String, StatusRecord> source) {
        HashMap<String, StatusRecord> target = new HashMap<>();
        for (Map.Entry<String, StatusRecord> entry : source.entrySet()) {
            String key = entry.getKey();
            StatusRecord value = entry.getValue();
            StatusRecord copy = new StatusRecord();
            copy.detail = "";
            copy.status = "New";
            copy.name = value.name;
            copy.source = value.source;
            copy.timestamp = value.timestamp;
            copy.detail = value.detail;
            copy.status = value.status;
            copy.lastHeard = value.lastHeard;
            target.put(key, copy);
        }
        return target;
    }

    public ReceiveWindowHistory(SettingsStore store,
                                PasswordKeys passwordKeys) {
        this.store = store;
        this.index = passwordKeys;
    }

    /** The LoTW report access: the settings store and the LoTW service (TaskRunnable6 kind 4 reads index). */
    public ReceiveWindowHistory(SettingsStore store,
                                AppSupport lotwService) {
        this.store = store;
        this.index = lotwService;
    }

    public ReceiveWindowHistory(UploadState policy,
                                NwsAlertSet state,
                                long initialPendingQsos) {
        this.store = policy;
        this.index = state;
        this.version = initialPendingQsos;
    }

    public ReceiveWindowHistory(long attempts, ArrayList<QsoRecord2> unsent,
                                ArrayList<QsoRecord2> failed) {
        this.version = attempts;
        // Copies are taken before wrapping, so later changes to the caller's lists do not show
        // through.
        this.store = Collections.unmodifiableList(new ArrayList<>(unsent));
        this.index = Collections.unmodifiableList(new ArrayList<>(failed));
    }

    public ReceiveWindowHistory(long version, String uploadedCallsigns, String program) {
        this.version = version;
        this.store = OperatorUtils.parseCalls(uploadedCallsigns);
        // A null program becomes ""; otherwise it is trimmed and upper-cased in Locale.US,
        // independent of the device locale.
        this.index = program == null ? "" : program.trim().toUpperCase(Locale.US);
    }

    public synchronized long getVersion() {
        return version;
    }

    /**
     * Returns the stored band if any, otherwise one derived from version when it is positive,
     * otherwise null.
     */
    public synchronized Band currentLocation() {
        Band band = (Band) index;
        if (band != null) {
            return band;
        }
        long slotMs = version;
        return slotMs <= 0L ? null : Band.of(slotMs);
    }

    /**
     * Records the loop's observation for a slot. When the mode is unchanged and time moved
     * forward, the slots in between are first marked unobserved, at most 31 back. Example: version
     * 30 000, slot 15 000, timestamp 90 000 marks 45 000, 60 000 and 75 000.
     */
    public synchronized void recordObservation(long timestamp, FtMode mode, String detail) {
        if (index == mode && timestamp > version) {
            long firstMissing = Math.max(version + mode.slotMillis,
                    timestamp - 31 * mode.slotMillis);
            for (long missing = firstMissing; missing < timestamp;
                 missing += mode.slotMillis) {
                setWindowNote(mode, missing, null,
                        "unobserved: receive loop did not report this slot; cause unknown");
            }
        }
        // Version only moves forward within a mode; a change of mode resets it to the new
        // timestamp.
        if (index != mode || timestamp >= version) {
            index = mode;
            version = timestamp;
        }
        setWindowNote(mode, timestamp, null, detail);
    }

    public synchronized void recordNote(DecodeJob job, String text) {
        findOrCreateWindow(job.slotStart, job.mode).notes.put(job.slotKind,
                sanitizeLine(text));
    }

    /**
     * Stores a capture summary for the job's slot kind. Sample counts become ms at 48 000 per
     * second, so 24 000 covered samples show as covered=500ms.
     */
    public synchronized void recordCaptureSummary(DecodeJob job) {
        AudioSample buffer = job.captures;
        JsonlRecord result = AdifParser.assess(job);
        String text = String.format(Locale.US,
                "%s covered=%dms padded=%dms missing=%d samples rms=%.4f peak=%.4f",
                result.qualified
                        ? (job.slotKind == SlotKind.FINAL
                        ? "primary capture qualified"
                        : "captured portion qualified")
                        : sanitizeLine(result.reason),
                Long.valueOf(buffer.coveredSamples * 1000L / Math.max(1, 48000)),
                Long.valueOf(buffer.paddedSamples * 1000L / Math.max(1, 48000)),
                Long.valueOf(buffer.missingSamples), Double.valueOf(buffer.rms), Double.valueOf(buffer.peak));
        // The hex hash of the option values lets reports show whether two windows ran with the
        // same options.
        text += " options=" + Integer.toHexString(Arrays.hashCode(job.options.values))
                + " band=" + job.band + " context=" + job.generation;
        findOrCreateWindow(job.slotStart, job.mode).captures.put(job.slotKind, text);
    }

    /**
     * Summarizes a decoder search for its slot. Late kinds use the late pass depth, EARLY shows 0,
     * and others use the normal depth. A late search counts as skipped when it was neither
     * targeted nor exhausted. The targeted range is attempts ± sampleCount clamped to 200–3000 Hz,
     * e.g. 1500 ± 50 gives 1450-1550Hz.
     */
    public synchronized void logSearchResult(CalibrationRequest request,
                                             ClientContext result) {
        boolean late = request.rig.slotKind == SlotKind.LATE
                || request.rig.slotKind == SlotKind.RECEIVE_ONLY_LATE;
        boolean skipped = late && !result.targeted && !result.exhausted;
        String summary = (skipped
                ? "search skipped: no recovery budget"
                : (result.notes.contains(
                "timeout=1") ? "search time-limited" : "search returned"))
                + " configured range=200-3000Hz depth="
                + (late
                ? request.port.latePasses
                : (request.rig.slotKind == SlotKind.EARLY
                ? 0
                : request.port.normalPasses))
                + (result.targeted
                ? " targeted=" + Math.max(200, request.attempts - request.sampleCount)
                + "-" + Math.min(3000, request.attempts + request.sampleCount) + "Hz"
                : "")
                + " messages=" + result.results.messages.size()
                + " native=" + result.nativeMillis + "ms"
                + (result.optionalFailure == null ? "" : " optional pass failed");
        setWindowNote(request.rig.mode, request.rig.slotStart,
                request.rig.slotKind, summary);
    }

    /**
     * A null slot kind writes the window's latest observation; otherwise the note is stored as
     * that kind's outcome.
     */
    public synchronized void setWindowNote(FtMode mode, long timestamp,
                                           SlotKind context, String note) {
        NativeRequest entry = findOrCreateWindow(timestamp, mode);
        if (context == null) {
            entry.latestObservation = sanitizeLine(note);
        } else {
            entry.outcomes.put(context, sanitizeLine(note));
        }
    }

    /**
     * Not synchronized itself; within this class it is called only from synchronized methods. When
     * 32 windows are held, the oldest inserted one is evicted to make room.
     */
    public NativeRequest findOrCreateWindow(long slotStart,
                                            FtMode mode) {
        ArrayDeque<NativeRequest> ring = (ArrayDeque<NativeRequest>) store;
        for (NativeRequest entry : ring) {
            if (entry.mode == mode && entry.timestamp == slotStart) {
                return entry;
            }
        }
        if (ring.size() == 32) ring.removeFirst();
        NativeRequest entry = new NativeRequest(slotStart, mode);
        ring.addLast(entry);
        return entry;
    }

    /**
     * Keeps at most 320 characters and turns newlines into spaces, so each note stays on one
     * report line.
     */
    public static String sanitizeLine(String text) {
        return text.substring(0, Math.min(320, text.length())).replace('\n', ' ');
    }

    /**
     * Lists windows oldest first. A window without a FINAL outcome is flagged, then each slot
     * kind's capture, outcome and bracketed note follow in enum order.
     */
    public synchronized String describeWindowHistory() {
        ArrayDeque<NativeRequest> ring = (ArrayDeque<NativeRequest>) store;
        StringBuilder result = new StringBuilder(
                "Receive-window history (last 32 observed windows; session only):");
        if (ring.isEmpty()) {
            return result.append(" none observed").toString();
        }
        for (NativeRequest entry : ring) {
            result.append("\n  ").append(entry.mode).append('/')
                    .append(entry.timestamp).append(" ");
            if (entry.captures.containsKey(SlotKind.FINAL)) {
                result.append("primary capture recorded; latest loop observation: ");
            } else if (!entry.captures.isEmpty()) {
                result.append("partial capture recorded; latest loop observation: ");
            }
            result.append(entry.latestObservation);
            if (!entry.outcomes.containsKey(SlotKind.FINAL)) {
                result.append("\n    FINAL: no primary decode outcome recorded");
            }
            for (SlotKind context : SlotKind.values()) {
                String capture = (String) entry.captures.get(context);
                if (capture != null) {
                    result.append("\n    ").append(context)
                            .append(" capture: ").append(capture);
                }
                String outcome = (String) entry.outcomes.get(context);
                if (outcome != null) {
                    result.append("\n    ").append(context)
                            .append(": ").append(outcome);
                }
                String note = (String) entry.notes.get(context);
                if (note != null) {
                    result.append(" [").append(note).append(']');
                }
            }
        }
        return result.toString();
    }

    /**
     * Rebuilds the journal from the given list, skipping nulls and keeping only the first entry
     * for each dedupe key. Version bumps even when the content is unchanged.
     */
    public synchronized void replaceEntries(List<QsoRecord2> pending) {
        ArrayList<QsoRecord2> target = (ArrayList<QsoRecord2>) store;
        target.clear();
        LinkedHashSet<String> keys = (LinkedHashSet<String>) index;
        keys.clear();
        if (pending != null) {
            for (QsoRecord2 entry : pending) {
                if (entry != null && keys.add(entry.dedupeKey())) {
                    target.add(entry);
                }
            }
        }
        version++;
    }

    /**
     * Rejects null entries and duplicate keys without touching version; version bumps only when
     * the entry is added.
     */
    public synchronized boolean addEntry(QsoRecord2 entry) {
        if (entry == null) return false;
        String key = entry.dedupeKey();
        LinkedHashSet<String> keys = (LinkedHashSet<String>) index;
        if (!keys.add(key)) return false;
        ((ArrayList<QsoRecord2>) store).add(entry);
        version++;
        return true;
    }

    /**
     * Rebuilds the key set from the stored list and bumps version so cached views rebuild.
     */
    public synchronized void refreshIndex() {
        LinkedHashSet<String> keys = (LinkedHashSet<String>) index;
        keys.clear();
        for (QsoRecord2 entry : (ArrayList<QsoRecord2>) store) {
            keys.add(entry.dedupeKey());
        }
        version++;
    }

    /**
     * Returns a copy, so callers can iterate it without holding this object's lock.
     */
    public synchronized List<QsoRecord2> snapshotEntries() {
        return Collections.unmodifiableList(new ArrayList<>(
                (ArrayList<QsoRecord2>) store));
    }

    /**
     * Collects stations whose record reports isStaleOrQrt and was heard within 5 minutes (300 000
     * ms) of version, which serves as the reference time here.
     */
    public List<ActiveStation> recentEntries(HashMap<String, StatusRecord> source) {
        List<ActiveStation> entries = new ArrayList<ActiveStation>();
        for (StatusRecord entry : source.values()) {
            if (entry.isStaleOrQrt()
                    && version - entry.lastHeard <= 5 * 60L * 1000L) {
                entries.add(new ActiveStation(entry.name));
            }
        }
        List<ActiveStation> result = new ArrayList<>(entries.size());
        for (ActiveStation entry : entries) {
            result.add(entry);
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Matching credentials report when the web login was checked and which login is used.
     * Otherwise, a non-empty client and name mean the station changed since the check. Any failure
     * reading them yields the "unavailable" message.
     */
    public String describeLotwStatus(String credentialPasswordKey) {
        try {
            SessionEntry credentials = ((SettingsStore) store).lotwCredentials();
            if (credentials.matches(credentialPasswordKey)) {
                return "LoTW web login checked at "
                        + DateUtils.format(DateUtils.isoFormatter, credentials.timestamp)
                        + "; QSO searches use "
                        + (String) credentials.key + ".";
            }
            boolean configured = !((String) credentials.client).isEmpty()
                    && !((String) credentials.name).isEmpty();
            return configured
                    ? "Station changed; check LoTW report access again."
                    : "LoTW report access not configured. Signed uploads remain available.";
        } catch (Exception | LinkageError exception) {
            return "Saved LoTW report access is unavailable; check it again.";
        }
    }

    /**
     * Read under the settings lock; a missing or null preference becomes "".
     */
    public String readLotwLogin() {
        SettingsStore settings = (SettingsStore) store;
        String login;
        synchronized (settings) {
            login = settings.preferences.getString("lotw_report_login_v1", "");
            if (login == null) {
                login = "";
            }
        }
        return login;
    }

}
