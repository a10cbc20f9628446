/*
 * Groups helpers that each cast the untyped settings, session and cache slots to their own types,
 * so an instance works only with the methods that match what it was filled with. The main path
 * builds a QSO record. It reads the call sign, start time, note, grids and report from the shared
 * session under the session's lock, and takes exchange values and activation status from the QSO
 * queue under the queue's lock. It then derives a deterministic record id and hands the record to
 * the decode queue. The other helpers cover stored credentials, readiness text, cached
 * activations, final-stage decode notification, result-launcher dispatch and guarded task runs.
 */
package unnamed;

import android.content.SharedPreferences;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.RejectedExecutionException;

public final class ExchangeBuilder {
    /**
     * Depending on the method, this holds a QsoSession, a user-name string, an error list or a
     * ComponentState.
     */
    public Object settings;
    public Object session;
    public Object cache;
    /** As the WWBOTA catalog DAO: the catalog database and its two statement caches. */
    public Object database;
    public LruCache2 referenceCache;
    public LruCache2 stateCache;

    public ExchangeBuilder() { }

    public ExchangeBuilder(Object settings, Object session, Object cache) {
        this.settings = settings;
        this.session = session;
        this.cache = cache;
    }

    /**
     * firstOnly wins over secondOnly. Kind 1 carries first, while kinds 2 and 3 carry second; for
     * example, (false, false) gives kind 3 with second's text.
     */
    public static ExchangeRequest createRequest(int index, boolean firstOnly, boolean secondOnly, String first, String second) {
        int kind = firstOnly ? 1 : secondOnly ? 2 : 3;
        String text = firstOnly ? first : second;
        return new ExchangeRequest(index, kind, text);
    }

    /**
     * Puts the user name, password ciphertext and IV, but does not commit; the caller must apply
     * or commit the returned editor.
     */
    public SharedPreferences.Editor saveCredentials(SharedPreferences prefs) {
        return prefs.edit().putString("qrz_xml_username", (String) settings)
                .putString("qrz_xml_password_ciphertext", (String) session)
                .putString("qrz_xml_password_iv", (String) cache);
    }

    /**
     * Returns a cached activation only when the session has a non-empty rule for this call and
     * mode, and the queue entry's active transmission matches both that mode and the rule as its
     * id. Otherwise it returns value, or an empty activation when value is null.
     */
    public Activation resolveCached(Activation value, String callSign, FtMode mode) {
        QsoQueueManager queue = (QsoQueueManager) this.cache;
        String rulePrefix = ((QsoSession) this.settings).formatFor(callSign, mode);
        Activation cached;
        // lock queue while resolving cached exchange values
        synchronized (queue) {
            cached = null;
            if (rulePrefix != null && !rulePrefix.isEmpty()) {
                RadioQso record = queue.getOrCreateEntry(mode, queue.mode, callSign, false);
                QsoSession2 history = record == null ? null : record.activeTransmission();
                if (history != null && history.mode == mode && rulePrefix.equals(history.id)) {
                    cached = new Activation(history.label, history.activation, history.tags, history.minTime, 0L, history.fromDefault, false, false);
                }
            }
        }
        if (cached != null) {
            return cached;
        }
        return value == null ? Activation.empty() : value;
    }

    /**
     * Errors come from settings and warnings from session, and the first error wins over any
     * warning. For example, no errors and warnings ["x"] give "Ready with warning · x".
     */
    public String readinessMessage() {
        List warnings = (List) this.session;
        List errors = (List) this.settings;
        if (!errors.isEmpty()) {
            return "Not ready \u00b7 " + (String) errors.get(0);
        }
        if (!warnings.isEmpty()) {
            return "Ready with warning \u00b7 " + (String) warnings.get(0);
        }
        return "Ready \u00b7 radio, time, reference, and logging checked";
    }

    /**
     * Returns null without enqueueing when the trimmed call sign is empty or the session is
     * stopped. Otherwise it returns the result of the decode queue's enqueue for the built record.
     */
    public QsoRecord2 buildExchange(Activation value, FtMode mode, long requestedFrequencyHz, Band station, String slotTime, String source, long millis, long elapsed) {
        String raw = ((QsoSession) this.settings).getCallSign();
        String callSign = raw == null ? "" : raw.trim();
        if (callSign.isEmpty() || ((QsoSession) this.settings).isStopped()) {
            return null;
        }
        QsoSession session = (QsoSession) this.settings;
        QsoQueueManager queue = (QsoQueueManager) this.cache;
        long startedMillis;
        // read the qso start time under the session lock
        synchronized (session) {
            startedMillis = session.startTime;
        }
        long startTime;
        // A positive session start time is used, read again under the lock. Zero or less means no
        // start was recorded, so millis is used; for example, start 0 and millis 1000 give 1000.
        if (startedMillis > 0L) {
            // qso start time comes from the shared session
            QsoSession session1 = (QsoSession) this.settings;
            synchronized (session1) {
                startTime = session1.startTime;
            }
        } else {
            startTime = millis;
        }
        // The end time is never earlier than the start.
        long latestTime = Math.max(startTime, millis);
        FtMode resolvedMode = mode == null ? FtMode.FT8 : mode;
        // A positive requested frequency wins. Otherwise the band's frequency for the mode is
        // used, or 0 when there is no band.
        long frequencyHz = requestedFrequencyHz > 0L ? requestedFrequencyHz : station == null ? 0L : station.frequencyFor(resolvedMode);
        ReceiveWindowHistory notes;
        // typed qso notes count only while they match the session's current sequence
        synchronized (session) {
            notes = session.pendingNote;
            if (notes != null && notes.version != session.sequence) {
                notes = null;
            }
        }
        String firstExchange = "";
        // read first-window exchange from the qso queue
        if (notes == null) {
            synchronized (queue) {
                RadioQso queued = queue.findEntryByCall(callSign);
                if (queued != null && queued.isInPrimaryWindow(elapsed)) {
                    firstExchange = queued.primaryWindow.reference;
                }
            }
        } else {
            // The note keeps its first exchange split into its references.
            firstExchange = String.join(",", (List<String>) notes.store);
        }
        String secondExchange = "";
        // read second-window exchange from the qso queue
        if (notes == null) {
            synchronized (queue) {
                RadioQso queued = queue.findEntryByCall(callSign);
                if (queued != null && queued.isInSecondaryWindow(elapsed)) {
                    secondExchange = queued.secondaryWindow.getLocationLabel();
                }
            }
        } else {
            // With a note, the second exchange is the note's index text.
            secondExchange = (String) notes.index;
        }
        String adifMode;
        // read adif log mode under the session lock
        synchronized (session) {
            adifMode = session.qsoState.theirGrid;
        }
        String myGrid;
        // read current grid under the session lock
        synchronized (session) {
            myGrid = session.qsoState.sentReport;
        }
        String myGridText = myGrid == null ? "" : myGrid.trim();
        String qsoBand;
        // read logging band under the session lock
        synchronized (session) {
            qsoBand = session.qsoState.theirReport;
        }
        MessageMode messageMode = value.messageMode;
        String programId = value.programId == null ? null : value.programId.id;
        String reference = value.reference;
        // With a note, both activation flags follow whether the corresponding exchange string is
        // non-empty; without one, they follow the queue's status counts for this call at elapsed.
        boolean megaActivation = notes == null ? queue.potaStatus(elapsed, callSign) > 0 : !firstExchange.isEmpty();
        boolean sotaActivation = notes == null ? queue.sotaStatus(elapsed, callSign) > 0 : !secondExchange.isEmpty();
        String firstExchangePreserve = "";
        // try to preserve first-window ack value from existing qso record
        if (notes == null) {
            synchronized (queue) {
                RadioQso queued = queue.findEntryByCall(callSign);
                if (queued != null && queued.isInPrimaryWindow(elapsed)) {
                    SpotInfo2 spotInfo = queued.primaryWindow;
                    if (spotInfo != null) {
                        firstExchangePreserve = spotInfo.location;
                    }
                }
            }
        }
        boolean includeReference = value.includePotaReferenceInComment;
        String qsoUuid = UUID.randomUUID().toString();
        RadioMode radioMode;
        // Only FT4, FT2 and FT8 map to a radio mode; any other mode takes the "Digital mode is
        // required." branch.
        if (resolvedMode == FtMode.FT4) {
            radioMode = RadioMode.FT4;
        } else if (resolvedMode == FtMode.FT2) {
            radioMode = RadioMode.FT2;
        } else if (resolvedMode == FtMode.FT8) {
            radioMode = RadioMode.FT8;
        } else {
            RemoteDataLoader.throwIllegalMessage("Digital mode is required.");
            throw null;
        }
        ProgramId programIdValue = messageMode == null ? null : messageMode.program;
        QsoRecord2 base = new QsoRecord2(qsoUuid, callSign, startTime, latestTime, radioMode, frequencyHz,
                adifMode, myGridText, qsoBand, slotTime, messageMode, programIdValue,
                programId, reference, firstExchange, secondExchange, megaActivation,
                sotaActivation, "", firstExchangePreserve, source, includeReference).withDraft(value);
        QsoRecord2 withRst = base.withContactDetails("", "", session.getReport(), base.contactCounty);
        String rule = session.formatFor(callSign, resolvedMode);
        // The record id is a name-based UUID of this identity string, so the same inputs always
        // give the same id. With no rule, the identity joins the upper-cased slot time, call sign,
        // start time and program id; with a rule, the rule alone decides it.
        String identity = rule == null || rule.isEmpty()
                ? "belleto-exchange-v2|" + BelletoUtils.normalizeUpper(slotTime) + "|"
                        + BelletoUtils.normalizeUpper(callSign) + "|" + startTime + "|" + value.programId
                : "belleto-exchange-v3|" + rule;
        UUID recordHash = UUID.nameUUIDFromBytes(identity.getBytes(StandardCharsets.UTF_8));
        QsoRecord2 normalized = withRst.withRecordId(recordHash.toString())
                .withTimeSource(session.canTransmit() ? 3 : 1, millis);
        return ((DecodeQueue) this.session).enqueue(normalized);
    }

    /**
     * Only accepted jobs at the FINAL stage are kept. Each such job overwrites observation, and a
     * dispatch task is submitted only when none is pending, so a burst of jobs collapses into one
     * task.
     */
    public void onStateChanged(DecodeJob job) {
        ReceiveHostAdapter listener = (ReceiveHostAdapter) this.cache;
        if (!listener.activity.decodeFilter.isAcceptable(job) || job.stage != SlotKind.FINAL) {
            return;
        }
        AudioSlotFinder provider = listener.activity.slotFinder;

        // A quick exit without the lock. closed is checked again inside the lock because close can
        // happen in between.
        if (provider.closed) { return; }

        Object lock = provider.observationLock;

        synchronized (lock) {
            if (provider.closed) {
                return;
            }
            provider.observation = job;
            if (provider.dialogPending) {
                return;
            }
            provider.dialogPending = true;
        }

        try {
            provider.executor.execute(new DispatchRunnable4(7, provider));
        } catch (RejectedExecutionException ignored) {
            // executor rejected the task: release the pending claim and drop the observation
            synchronized (lock) {
                provider.dialogPending = false;
                provider.observation = null;
            }
        }
    }

    /**
     * Adds the launcher key to the delivered list before dispatching, so a result for that key can
     * be delivered, as DeferredAction kind 3 does. If dispatch throws, the key is removed again
     * and the exception is rethrown.
     */
    public void launch(Serializable input) {
        ComponentState mgr = (ComponentState) this.settings;
        LinkedHashMap requestCodes = mgr.requestCodes;
        ArrayList launchedKeys = mgr.delivered;
        String launcherKey = (String) this.session;
        Object code = requestCodes.get(launcherKey);
        Clock contract = (Clock) this.cache;
        // An unregistered key fails before the delivered list is touched.
        if (code == null) {
            String launchType = "Attempting to launch an unregistered ActivityResultLauncher with contract " + contract + " and input " + input + ". You must ensure the ActivityResultLauncher is registered before calling launch().";
            throw new IllegalStateException(launchType.toString());
        }

        int requestCode = ((Number) code).intValue();
        launchedKeys.add(launcherKey);
        try {
            mgr.dispatchLaunch(requestCode, contract, input);
        } catch (Exception ex) {
            launchedKeys.remove(launcherKey);
            throw ex;
        }

    }

    /**
     * Runtime exceptions and linkage errors from task are reported instead of rethrown, and a null
     * or blank message becomes "no detail". Any failure while reporting is swallowed, so those two
     * kinds never escape runSafely.
     */
    public void runSafely(Runnable task, String stage) {
        try {
            task.run();
        } catch (RuntimeException | LinkageError ex) {
            try {
                ReceiveHostAdapter listener = ((ReceiveHostAdapter) this.cache);
                String message = ex.getMessage();

                String detail = message == null || message.trim().isEmpty()
                        ? "no detail" : message;

                String text = "Decode pipeline " + stage + " failed: "
                        + ex.getClass().getSimpleName() + ": " + detail;

                ((ActivityBinding) listener.activity.services.dispatcher).report(text);
            } catch (RuntimeException | LinkageError ignored) {
            }
        }
    }
}
