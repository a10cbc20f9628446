/*
 * Sends saved QSOs to ClubLog and tracks a per-QSO receipt whose status is PENDING, SUBMITTED,
 * VERIFIED or BLOCKED. Receipts are queued one at a time or in bulk, uploadPending sends pending
 * ADIF in size-capped batches, and verifyReadback downloads the remote log to match what was sent.
 * Upload, readback, credential saving and manual queueing all take the one static fair lock, so
 * they never run at the same time. refreshStatus rebuilds two volatile snapshots, the counts
 * summary and the per-QSO labels, which the read-only accessors serve. Worker entry points return
 * 1 for done, 2 for retry later, 3 for stopped and 4 for lock busy.
 */
package unnamed;

import app.belleto.app.OperatorDataDatabase;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public final class ClubLogUploader {

    /**
     * Static, so every instance in the process shares this lock. uploadPending and verifyReadback
     * use tryLock and return 4 at once when it is held. saveCredentials and queueManualQso call
     * lock() and wait instead. Because the lock is reentrant, checkAccount can run inside
     * saveCredentials without blocking itself.
     */
    public static final ReentrantLock uploadLock = new ReentrantLock(true);

    /**
     * Null until the first refreshStatus, and statusFor shows that as "Checking status". Each
     * refresh replaces it with an immutable copy rather than changing it in place, so a reader
     * that grabbed the old map keeps a consistent view.
     */
    public volatile Map statusByCall;
    /**
     * Starts with an empty callsign and zero counts, so getRecentReceipts and accountName return
     * empty results until refreshStatus has run with saved credentials.
     */
    public volatile ClubLogStatus uploadStatus =
            new ClubLogStatus(false, "", "", 0, 0, 0, 0, "");

    public final SettingsStore settingsStore;
    /**
     * Used only for the batch pacing claim in uploadPending; credentials and delivery failures go
     * through settingsStore.
     */
    public final SettingsStore secondaryStore;
    public final OperatorDataDatabase database;
    /**
     * Taken from database once in the constructor, so it stays tied to that database for the life
     * of the uploader.
     */
    public final OperatorDao qsoDao;

    public final ClubLogClient clubLogApi;
    public final DrainWorkScheduler jobScheduler;
    public final CommandQueue appLogger;

    /**
     * Fixed at construction. isConfigured only tests that it is non-empty, and redact strips it
     * from response bodies along with the password and e-mail.
     */
    public final String apiKey;

    public ClubLogUploader(final SettingsStore settingsStore,
            final SettingsStore secondaryStore, OperatorDataDatabase database,
            final ClubLogClient clubLogApi,
            final DrainWorkScheduler jobScheduler,
            final CommandQueue appLogger) {
        this.settingsStore = settingsStore;
        this.secondaryStore = secondaryStore;
        this.database = database;
        qsoDao = database.operatorDao();
        this.clubLogApi = clubLogApi;
        this.jobScheduler = jobScheduler;
        this.appLogger = appLogger;
        apiKey = "CLUBLOG_API_KEY_PLACEHOLDER";
    }

    /**
     * Rewrites the reason only when it is exactly the review text and there is saved ADIF. The
     * ADIF is parsed again: if it still parses, the text is returned unchanged, and if parsing
     * fails, the parser's message replaces it. Any other reason, or empty ADIF, passes through as
     * given. refreshStatus and getRecentReceipts both route their reasons through here.
     */
    public static String identityMessage(String status,
            final String adif) {
        if ("Saved ClubLog upload identity needs review.".equals(status) && !adif.isEmpty()) {
            try {
                AdifUploadValidator.parseUpload(adif);
                return status;
            } catch (final IOException e) {
                status = "Saved upload identity: " + e.getMessage();
                return status;
            }
        }
        return status;
    }

    /** Redacts the saved password, e-mail and API key from ClubLog response bodies. */
    public static String redact(
            final String text, final Credentials credentials,
            final String apiKey) {
        String redacted = text;
        // Replacements run in order: password, then e-mail, then API key. Every literal occurrence
        // of each is replaced, with no case folding.
        for (final String value
                : new String[] {credentials.password,
                credentials.email, apiKey}) {
            // Skipping empty values is required, because String.replace with an empty target puts
            // the marker between every character: "ab".replace("", "[redacted]") gives
            // "[redacted]a[redacted]b[redacted]".
            if (value != null && !value.isEmpty()) {
                redacted = redacted.replace(value, "[redacted]");
            }
        }
        return redacted;
    }

    /**
     * Compares the identifying ADIF fields; a six-digit time is cut to
     * minutes when the remote side only has four digits.
     */
    public static boolean matchesQso(
            final CaseInsensitiveFields expected,
            final CaseInsensitiveFields remote) {
        // All six fields must agree, ignoring case, and the first field that differs ends the
        // check with false.
        for (final String field
                : new String[] {"CALL", "QSO_DATE", "TIME_ON", "TIME_OFF",
                        "BAND", "MODE"}) {
            String left = expected.getValueIgnoreCase(field);
            String right = remote.getValueIgnoreCase(field);
            // The cut is one-way. A local "143025" against a remote "1430" becomes "1430" and
            // matches. A local "1430" against a remote "143025" is left alone and fails.
            if (("TIME_ON".equals(field) || "TIME_OFF".equals(field))
                    && left.length() == 6 && right.length() == 4) {
                left = left.substring(0, 4);
            }
            if (!left.equalsIgnoreCase(right)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Stops uploads when the saved credentials cannot be decrypted or read. Only the exception
     * class name goes into the status line, never its message.
     */
    public final void handleCredentialFailure(final GeneralSecurityException cause) {
        try {
            // Queued work is cancelled only when recordDeliveryFailure reports true.
            if (settingsStore.recordDeliveryFailure(
                    "ClubLog credentials cannot be read. Uploads stopped; "
                            + "review or forget the saved credentials.")) {
                cancelWork();
            }
            refreshStatus();
        } catch (final GeneralSecurityException | RuntimeException
                | LinkageError e) {
            appLogger.setStatus(
                    "CLUBLOG|event=CREDENTIAL_STOP_FAILED|error="
                            + e.getClass().getSimpleName());
        }
        appLogger.scanAndWait(
                "ClubLog credentials cannot be read. Uploads stopped; "
                        + "review or forget the saved credentials.");
        appLogger.setStatus(
                "CLUBLOG|event=CREDENTIAL_UNAVAILABLE|error="
                        + cause.getClass().getSimpleName());
    }

    /**
     * Downloads the ClubLog log and matches submitted and imported receipts
     * against it. Returns 1 when nothing is left, 2 to retry later, 3 when
     * uploads are off or the station differs, 4 when another run holds the lock.
     */
    public final int verifyReadback(final long readbackStartedMs) {
        // This return comes before the try, so the finally never unlocks a lock this call did not
        // obtain.
        if (!uploadLock.tryLock()) {
            return 4;
        }
        try {
            final Credentials credentials = settingsStore.loadClublogCredentials();
            final String entryKey = credentials.callsign;
            // The saved station must equal the normalized current callsign exactly. A station
            // change therefore stops readback with 3 and touches no receipts.
            if (!credentials.enabled || !isConfigured()
                    || !entryKey.equals(currentCallsign())) {
                return 3;
            }
            if (!appLogger.isBusy()) {
                return 2;
            }
            // Two receipt lists are read: records submitted for this station and the imported list
            // from query 23. hasRecords checks the same pair.
            final List submitted = qsoDao.findSubmittedRecords(entryKey);
            final List imported = (List) DatabaseExecutor.execute(
                    qsoDao.db, true, false, new SyncQueryTask(23, entryKey));
            // With nothing to match, this returns 1 before any network call.
            if (submitted.isEmpty() && imported.isEmpty()) {
                return 1;
            }
            final ArrayList reviewable = new ArrayList<>();
            // An imported receipt whose saved ADIF no longer parses is stored as BLOCKED with the
            // parser's message and left out of matching. Only parseable ones go into reviewable.
            for (final ContactRecord record : (List<ContactRecord>) imported) {
                try {
                    AdifUploadValidator.parseUpload(record.adif);
                } catch (final IOException e) {
                    qsoDao.insertRecord(record.withStatus(
                            readbackStartedMs, "BLOCKED",
                            "Saved upload identity: " + e.getMessage()));
                    continue;
                }
                reviewable.add(record);
            }
            // Everything imported may have just been blocked, with nothing submitted. In that case
            // no download is needed, and hasRecords decides between retry and done.
            if (submitted.isEmpty() && reviewable.isEmpty()) {
                refreshStatus();
                return hasRecords(credentials.callsign) ? 2 : 1;
            }
            final String remoteLog;
            try {
                // On both errors below, every submitted receipt is marked BLOCKED rather than left
                // to retry. The return value is 1 once the submitted list reads empty afterward,
                // otherwise 2.
                remoteLog = clubLogApi.fetchAdifLog(credentials);
            } catch (final ClubLogAccessDeniedException e) {
                for (final ContactRecord record : (List<ContactRecord>) submitted) {
                    qsoDao.insertRecord(record.withStatus(
                            readbackStartedMs, "BLOCKED",
                            "ClubLog denied log readback; review account access."));
                }
                refreshStatus();
                appLogger.scanAndWait(
                        "ClubLog denied log readback. Submitted QSOs need review.");
                return qsoDao.findSubmittedRecords(credentials.callsign).isEmpty()
                        ? 1 : 2;
            } catch (final ClubLogLogTooLargeException e) {
                for (final ContactRecord record : (List<ContactRecord>) submitted) {
                    qsoDao.insertRecord(record.withStatus(
                            readbackStartedMs, "BLOCKED",
                            "ClubLog log is too large for automatic readback; review this QSO."));
                }
                refreshStatus();
                appLogger.scanAndWait(READBACK_TOO_LARGE);
                return qsoDao.findSubmittedRecords(credentials.callsign).isEmpty()
                        ? 1 : 2;
            }
            // The header check ignores case, since the log is uppercased with a fixed locale. A
            // body without <EOH> throws an IOException, which the outer catch turns into
            // READBACK_RETRY and 2.
            if (!remoteLog.toUpperCase(Locale.US).contains("<EOH>")) {
                throw new IOException(
                        "ClubLog readback has no ADIF header.");
            }
            final List remote =
                    AdifParser.parseRecords(remoteLog);
            // Each submitted receipt is compared against every remote record. If one record
            // matches, it is VERIFIED. If two remote records carry the same six fields, there are
            // 2 matches and it is BLOCKED as a duplicate. If none match, it stays SUBMITTED with a
            // fresh timestamp, so a later readback can try again.
            for (final ContactRecord record : (List<ContactRecord>) submitted) {
                final CaseInsensitiveFields local;
                try {
                    // ADIF that fails to parse here is blocked and skipped, while the other
                    // receipts are still matched.
                    local = AdifUploadValidator.parseUpload(record.adif);
                } catch (final IOException e) {
                    qsoDao.insertRecord(record.withStatus(
                            readbackStartedMs, "BLOCKED",
                            "Saved upload identity: " + e.getMessage()));
                    continue;
                }
                int matches = 0;
                for (final CaseInsensitiveFields remoteQso
                        : (List<CaseInsensitiveFields>) remote) {
                    if (matchesQso(local, remoteQso)) {
                        matches++;
                    }
                }
                if (matches == 1) {
                    qsoDao.insertRecord(record.withStatus(
                            readbackStartedMs, "VERIFIED",
                            REMOTE_RECEIPT_VERIFIED));
                } else if (matches > 1) {
                    qsoDao.insertRecord(record.withStatus(
                            readbackStartedMs, "BLOCKED", DUPLICATE_SUBMITTED_RECEIPT));
                } else {
                    qsoDao.insertRecord(record.withStatus(
                            readbackStartedMs, "SUBMITTED", STATUS_SUBMITTED_REASON));
                }
            }
            // These already parsed in the filter above. Unlike submitted receipts, an imported one
            // with zero matches is BLOCKED and not kept for another try.
            for (final ContactRecord record : (List<ContactRecord>) reviewable) {
                final CaseInsensitiveFields local =
                        AdifUploadValidator.parseUpload(record.adif);
                int matches = 0;
                for (final CaseInsensitiveFields candidate
                        : (List<CaseInsensitiveFields>) remote) {
                    if (matchesQso(local, candidate)) {
                        matches++;
                    }
                }
                if (matches == 1) {
                    qsoDao.insertRecord(record.withStatus(
                            readbackStartedMs, "VERIFIED",
                            "Remote QSO read back from prior receipt."));
                } else if (matches > 1) {
                    qsoDao.insertRecord(record.withStatus(
                            readbackStartedMs, "BLOCKED", DUPLICATE_SUBMITTED_RECEIPT));
                } else {
                    qsoDao.insertRecord(record.withStatus(
                            readbackStartedMs, "BLOCKED",
                            "No exact QSO match in ClubLog readback; review before resubmitting."));
                }
            }
            refreshStatus();
            return hasRecords(credentials.callsign) ? 2 : 1;
        } catch (final IOException | GeneralSecurityException
                | RuntimeException | LinkageError e) {
            appLogger.setStatus("CLUBLOG|event=READBACK_RETRY|error="
                    + e.getClass().getSimpleName());
            return 2;
        } finally {
            uploadLock.unlock();
        }
    }

    /**
     * isUploadEligible delegates here unchanged, so both give the same answer for any QSO.
     */
    public final boolean isUploadTarget(final StoredQso qso) {
        final String target = qso.dxcc;
        // The target is the QSO's activity session: its row keeps the Club Log upload choice
        // (flagK) and whether the session was imported (flagM).
        final ConfigSnapshot2 entity = qsoDao.findSessionByKey(target);
        // && binds tighter than ||, so "NORMAL" qualifies without a session row. Any other
        // target needs a session with Club Log uploads on that was not imported.
        return "NORMAL".equals(target) || entity != null && !entity.flagM && entity.flagK;
    }

    public final boolean isUploadEligible(final StoredQso qso) {
        return isUploadTarget(qso);
    }

    /**
     * Queues a receipt only when uploads are enabled and the saved callsign equals the QSO's
     * normalized station callsign. Otherwise it returns silently and queues nothing. The work
     * itself runs later as a database task.
     */
    public final void queueSavedQso(final QsoRecord2 qso, final long updatedAtMs) {
        final Credentials credentials = settingsStore.loadClublogCredentials();
        if (credentials.enabled
                && credentials.callsign.equals(BelletoUtils.normalizeUpper(qso.stationCallsign))) {
            database.submit(new WorkTask(7,
                    new QsoReceiptTask(this, qso, credentials, updatedAtMs, 2)));
        }
    }

    public final ContactRecord buildQsoRecord(final QsoRecord2 qso,
            final String entryKey, final long updatedAtMs) {
        // Checks run in order, and the first failure becomes the reason. Local validation failures
        // come first, and only the first message is used. Then comes the upload parser, then the
        // size limit. A record that passes all three is PENDING with an empty reason.
        final ArrayList localFailures =
                AdifParser.validateQso(qso, 0L);
        final String adif = Clock.buildAdifRecord(qso);
        String reason = localFailures.isEmpty() ? ""
                : "Saved QSO is invalid: " + (String) localFailures.get(0);
        if (reason.isEmpty()) {
            try {
                AdifUploadValidator.parseUpload(adif);
            } catch (final IOException e) {
                reason = e.getMessage();
            }
        }
        // Size is counted in UTF-8 bytes, so non-ASCII text counts more than one byte per
        // character. A 300,000-byte record that is otherwise valid is built as BLOCKED with the
        // too-large reason.
        if (reason.isEmpty() && adif.getBytes(StandardCharsets.UTF_8).length
                > MAX_PAYLOAD_BYTES) {
            reason = PAYLOAD_ENTRY_TOO_LARGE;
        }
        return new ContactRecord(
                qso.key, entryKey,
                reason.isEmpty() ? "PENDING" : "BLOCKED", reason, qso.startMillis,
                updatedAtMs, adif, "");
    }

    /** Most recent ClubLog receipts. */
    public final List getRecentReceipts() {
        // Reads the cached summary callsign, not the saved credentials, so this stays empty until
        // refreshStatus has run.
        final String entryKey = uploadStatus.callsign;
        if (entryKey.isEmpty()) {
            return Collections.emptyList();
        }
        final List results = new ArrayList<>();
        for (final ContactRecord record
                : (List<ContactRecord>) DatabaseExecutor.execute(
                        qsoDao.db, true, false, new SyncQueryTask(11, entryKey))) {
            // A receipt whose QSO is gone still appears, with a placeholder summary in place of
            // the QSO's own.
            final StoredQso qso =
                    qsoDao.findEntityByKey(record.qsoKey);
            results.add(new CacheEntryKey(
                    record.updatedAtMs,
                    qso == null ? "Saved QSO unavailable" : qso.summary,
                    identityMessage(record.statusReason, record.adif)));
        }
        // Callers get a read-only copy that later changes to results cannot affect.
        return Collections.unmodifiableList(new ArrayList<>(results));
    }

    /** Cancels queued upload and readback work. */
    public final void cancelWork() {
        // The two cancels are tried separately, so a failure on the upload work still lets the
        // readback work be cancelled. Each failure is logged under its own event.
        try {
            jobScheduler.workManager.cancelUniqueWork("clublog-drain-v1");
        } catch (final RuntimeException | LinkageError e) {
            appLogger.setStatus("CLUBLOG|event=UPLOAD_CANCEL_FAILED|error="
                    + e.getClass().getSimpleName());
        }
        try {
            jobScheduler.workManager.cancelUniqueWork("clublog-readback-v1");
        } catch (final RuntimeException | LinkageError e) {
            appLogger.setStatus("CLUBLOG|event=READBACK_CANCEL_FAILED|error="
                    + e.getClass().getSimpleName());
        }
    }

    /** Tests an entered application password without persisting it. */
    public final void checkAccount(final long attemptedAtMs,
            final String email, final String password)
            throws IOException, GeneralSecurityException {
        // The static credential validation runs first. The local emptiness checks below then cover
        // the key, e-mail, password, station and time.
        SettingsStore.validateClublogCredentials(email, password, currentCallsign());
        final String entryKey = currentCallsign();
        final String key = apiKey;
        if (key.isEmpty() || email.trim().isEmpty() || password.isEmpty()
                || entryKey.isEmpty() || attemptedAtMs <= 0L) {
            SpotClient.fail(
                    "ClubLog check needs the account, station, "
                            + "API key, and app time.");
            return;
        }
        // The attempt time is split in UTC. For example, 86,400,000 ms gives year 1970, month 1,
        // day 2, hour 0 and minute 0.
        final ZonedDateTime instant = Instant.ofEpochMilli(attemptedAtMs)
                .atZone(ZoneOffset.UTC);
        // The e-mail is trimmed but the password is sent exactly as entered. The second callsign
        // and band are fixed values, and the whole form is URL-encoded pair by pair as UTF-8.
        final byte[] body = (ClubLogClient.urlEncodePair("email", email.trim())
                + "&" + ClubLogClient.urlEncodePair("password", password)
                + "&" + ClubLogClient.urlEncodePair("api", key)
                + "&" + ClubLogClient.urlEncodePair("call1", entryKey)
                + "&" + ClubLogClient.urlEncodePair("call2", "W1AW")
                + "&" + ClubLogClient.urlEncodePair("band", "20")
                + "&" + ClubLogClient.urlEncodePair(
                        "year", Integer.toString(instant.getYear()))
                + "&" + ClubLogClient.urlEncodePair(
                        "month", Integer.toString(instant.getMonthValue()))
                + "&" + ClubLogClient.urlEncodePair(
                        "day", Integer.toString(instant.getDayOfMonth()))
                + "&" + ClubLogClient.urlEncodePair(
                        "hour", Integer.toString(instant.getHour()))
                + "&" + ClubLogClient.urlEncodePair(
                        "minute", Integer.toString(instant.getMinute())))
                .getBytes(StandardCharsets.UTF_8);
        final HttpResult result = SpotClient.postClubLog(
                "https://clublog.org/checklog.php",
                "application/x-www-form-urlencoded", body);
        final String reply = result.body;
        // The check passes only with HTTP 200 and a body that is exactly one of the three strings.
        // Nothing is trimmed, so "1" followed by a newline is rejected.
        if (result.code != 200 || (!"1".equals(reply)
                && !"0".equals(reply) && !"-1".equals(reply))) {
            SpotClient.fail("ClubLog rejected the account check (HTTP "
                    + result.code + "). Review the email, "
                    + "application password, and API key.");
        }
    }

    /** Checks the saved credentials against ClubLog. */
    public final void checkSavedAccount(final long attemptedAtMs)
            throws IOException, GeneralSecurityException {
        // The checks run in order: e-mail and password must both be saved, then the saved station
        // must equal the current one. Only then is the shared account check reused with the saved
        // values.
        final Credentials credentials = settingsStore.loadClublogCredentials();
        final String password = credentials.password;
        final String email = credentials.email;
        if (email.isEmpty() || password.isEmpty()) {
            SpotClient.fail(
                    "Save ClubLog credentials before checking the saved account.");
            return;
        }
        if (!credentials.callsign.equals(currentCallsign())) {
            SpotClient.fail(
                    "Saved ClubLog station differs from Station Setup.");
            return;
        }
        checkAccount(attemptedAtMs, email, password);
    }

    public final void removeImported(final ExchangeBuilder importRequest) {
        DatabaseExecutor.execute(qsoDao.db, false, true,
                new SyncQueryTask(14, (String) importRequest.settings));
    }

    /** Downloads the account's ClubLog log for history import. */
    public final ExchangeBuilder buildImportRequest()
            throws IOException, GeneralSecurityException {
        // Import needs a saved e-mail and a saved station equal to the current one. Either failure
        // throws a GeneralSecurityException before any download.
        final Credentials credentials = settingsStore.loadClublogCredentials();
        final String entryKey = credentials.callsign;
        final String email = credentials.email;
        if (email.isEmpty() || !entryKey.equals(currentCallsign())) {
            throw new GeneralSecurityException(
                    "ClubLog account must match the current station "
                            + "before import.");
        }
        // The progress key ignores e-mail case and surrounding spaces, because the e-mail is
        // trimmed and lowercased and then joined to the callsign with a newline. The full remote
        // log is downloaded and parsed here, outside the upload lock.
        return new ExchangeBuilder(
                entryKey,
                ClublogHistoryProgress.hashKey(
                        email.trim().toLowerCase(Locale.ROOT)
                                + "\n" + entryKey),
                AdifParser.parseRecords(clubLogApi.fetchAdifLog(credentials)));
    }

    /**
     * Uploads the next batch of pending records. Returns 1 when nothing is
     * left, 2 to retry later, 3 when uploads are stopped, 4 when another run
     * holds the lock.
     */
    public final int uploadPending(final long updatedAtMs) {
        if (!uploadLock.tryLock()) {
            return 4;
        }
        try {
            try {
                final Credentials credentials = settingsStore.loadClublogCredentials();
                final String entryKey = credentials.callsign;
                // When uploads are disabled or unconfigured, this returns 3 without recording a
                // failure or cancelling work.
                if (!credentials.enabled || !isConfigured()) {
                    return 3;
                }
                // A station change is treated as a delivery failure. It is recorded, queued work
                // is cancelled if the store reports the failure as newly recorded, and the user is
                // told.
                if (!entryKey.equals(currentCallsign())) {
                    if (settingsStore.recordDeliveryFailure(
                            "Station Setup callsign changed. Review ClubLog settings before resuming uploads.")) {
                        cancelWork();
                    }
                    refreshStatus();
                    appLogger.scanAndWait(
                            "Station Setup callsign changed. Review ClubLog settings before resuming uploads.");
                    return 3;
                }
                if (!appLogger.isBusy()) {
                    return 2;
                }
                // Schedules the credential sync task before the pending queue is read.
                scheduleUploadSync(updatedAtMs);
                final List records = (List) DatabaseExecutor.execute(
                        qsoDao.db, true, false, new DaoQueryTask(10, entryKey));
                // An empty queue may still leave receipts to verify, so a readback is requested
                // before reporting done.
                if (records.isEmpty()) {
                    markPendingReview(entryKey);
                    return 1;
                }
                final ArrayList ready = new ArrayList<>();
                int payloadSize = 0;
                final StringBuilder upload = new StringBuilder();
                for (ContactRecord record : (List<ContactRecord>) records) {
                    final StoredQso qso = qsoDao.findEntityByKey(record.qsoKey);
                    // A receipt whose QSO no longer exists goes to updateKeys and is skipped
                    // rather than uploaded.
                    if (qso == null) {
                        qsoDao.updateKeys(record.qsoKey, record.sessionKey);
                        continue;
                    }
                    // A deleted QSO, or one whose normalized nr no longer equals the saved
                    // callsign, is blocked instead of sent.
                    if (qso.deleted
                            || !BelletoUtils.normalizeUpper(qso.nr).equals(credentials.callsign)) {
                        qsoDao.insertRecord(record.withStatus(
                                updatedAtMs, "BLOCKED", IDENTITY_CHANGED_REASON));
                        continue;
                    }
                    String adif = record.adif;
                    // A receipt queued without ADIF gets its ADIF built from the current QSO.
                    // Invalid data blocks it with the first validation message.
                    if (adif.isEmpty()) {
                        final ArrayList localFailures =
                                AdifParser.validateQso(qso.toRecord(), 0L);
                        if (!localFailures.isEmpty()) {
                            qsoDao.insertRecord(record.withStatus(
                                    updatedAtMs, "BLOCKED",
                                    "Saved QSO is invalid: " + (String) localFailures.get(0)));
                            continue;
                        }
                        adif = Clock.buildAdifRecord(qso.toRecord());
                    }
                    try {
                        AdifUploadValidator.parseUpload(adif);
                    } catch (final IOException e) {
                        qsoDao.insertRecord(record.withStatus(
                                updatedAtMs, "BLOCKED", e.getMessage()));
                        continue;
                    }
                    final int entryBytes = adif.getBytes(StandardCharsets.UTF_8).length;
                    if (entryBytes > MAX_PAYLOAD_BYTES) {
                        qsoDao.insertRecord(record.withStatus(
                                updatedAtMs, "BLOCKED", PAYLOAD_ENTRY_TOO_LARGE));
                        continue;
                    }
                    // The running total decides the batch. With records of 100,000, 100,000 and
                    // 60,000 bytes, the third brings the total to 260,000, which is over the
                    // limit, so the loop stops. That record stays unchanged and goes in a later
                    // run. Each entry is already within the limit, so the first one always fits.
                    payloadSize += entryBytes;
                    if (payloadSize > MAX_PAYLOAD_BYTES) {
                        break;
                    }
                    // Freshly built ADIF is saved only after the record is accepted into the
                    // batch, so retries send the same text. A record cut off by the break above
                    // keeps its empty ADIF.
                    if (record.adif.isEmpty()) {
                        record = record.withAdif(updatedAtMs, adif);
                        qsoDao.insertRecord(record);
                    }
                    upload.append(adif);
                    ready.add(record);
                }
                // No record made it into the batch: every one was skipped or blocked.
                if (ready.isEmpty()) {
                    refreshStatus();
                    return 1;
                }
                // Pacing applies only to multi-record batches. A result of 2 or 3 defers the whole
                // batch with 2, and any other result lets it proceed.
                if (ready.size() > 1) {
                    final int paceGate = secondaryStore.claimClublogBatch(
                            updatedAtMs, credentials.callsign);
                    if (paceGate == 2) {
                        return 2;
                    }
                    if (paceGate == 3) {
                        appLogger.setStatus("CLUBLOG|event=BATCH_PACING_UNAVAILABLE");
                        return 2;
                    }
                }
                final HttpResult result;
                try {
                    // A single record uses the realtime call, and two or more use the ADIF batch
                    // call.
                    result = ready.size() == 1
                            ? clubLogApi.uploadRealtime(apiKey,
                                    credentials, upload.toString())
                            : clubLogApi.uploadAdif(apiKey,
                                    credentials, upload.toString());
                } catch (final IOException | RuntimeException
                        | LinkageError e) {
                    appLogger.setStatus(
                            "CLUBLOG|event=NETWORK_RETRY|error="
                                    + e.getClass().getSimpleName());
                    return 2;
                }
                // The body is redacted before it is used anywhere, whether in the stop reason, the
                // user message or the receipts.
                final String raw = redact(result.body,
                        credentials, apiKey);
                // Any non-200 reply stops uploads with 3. An empty body gives a reason like
                // "ClubLog rejected the upload (HTTP 403).", and otherwise the redacted body is
                // appended after a colon.
                if (result.code != 200) {
                    final String reason = "ClubLog rejected the upload (HTTP "
                            + result.code + ")"
                            + (raw.isEmpty() ? "." : ": " + raw);
                    if (settingsStore.recordDeliveryFailure(reason)) {
                        cancelWork();
                    }
                    refreshStatus();
                    appLogger.scanAndWait(reason + " Uploads stopped; review ClubLog settings.");
                    appLogger.setStatus(
                            "CLUBLOG|event=UPLOAD_STOPPED|status="
                                    + result.code);
                    return 3;
                }
                // Acceptance is decided only for a single record whose body equals "QSO OK",
                // ignoring case. Batches never count as accepted here, and they queue a readback
                // to confirm delivery.
                final boolean accepted = ready.size() == 1
                        && raw.equalsIgnoreCase("QSO OK");
                database.submit(new WorkTask(7,
                        new UploadReceiptTask(this, ready, accepted, raw, updatedAtMs)));
                refreshStatus();
                if (!accepted) {
                    jobScheduler.enqueueReadback();
                }
                // Returns 1 when the pending query now comes back empty, otherwise 2 so the drain
                // runs again.
                return ((List) DatabaseExecutor.execute(qsoDao.db, true, false,
                        new DaoQueryTask(10, credentials.callsign))).isEmpty()
                        ? 1 : 2;
            } catch (final GeneralSecurityException e) {
                handleCredentialFailure(e);
                return 3;
            } catch (final RuntimeException | LinkageError e) {
                appLogger.setStatus(
                        "CLUBLOG|event=DRAIN_UNAVAILABLE|error="
                                + e.getClass().getSimpleName());
                return 2;
            }
        } finally {
            uploadLock.unlock();
        }
    }

    /**
     * Verifies the supplied application password and persists it only
     * after the account check passed.
     */
    public final void saveCredentials(final long updatedAtMs,
            final String email, final String password)
            throws IOException, GeneralSecurityException {
        // Waits for any running upload or readback to finish, so credentials never change during a
        // run.
        uploadLock.lock();
        try {
            try {
                // A failed check records a failure and cancels queued work whatever the store
                // returns. It then refreshes the status and rethrows the original exception to the
                // caller.
                checkAccount(updatedAtMs, email, password);
            } catch (final GeneralSecurityException
                    | IOException | RuntimeException
                    | LinkageError e) {
                settingsStore.recordDeliveryFailure(
                        "ClubLog account check did not pass. "
                                + "Review setup before uploading.");
                cancelWork();
                refreshStatus();
                throw e;
            }
            // The current station, read from appLogger, is saved together with the new
            // credentials.
            settingsStore.saveClublogCredentials(
                    updatedAtMs, email, password,
                    appLogger.getStatus());
            scheduleUploadSync(updatedAtMs);
            // refreshStatus must come before markPendingReview, because markPendingReview reads
            // the callsign from the summary that refresh rebuilds.
            refreshStatus();
            markPendingReview(uploadStatus.callsign);
        } finally {
            uploadLock.unlock();
        }
        // Draining is scheduled only after the lock is released.
        if (isConfigured()) {
            scheduleDrain();
        }
    }

    /**
     * True when either the submitted list or the query 23 list has any entry for the station.
     */
    public final boolean hasRecords(final String entryKey) {
        return !qsoDao.findSubmittedRecords(entryKey).isEmpty()
                || !((List) DatabaseExecutor.execute(qsoDao.db, true, false,
                        new SyncQueryTask(23, entryKey))).isEmpty();
    }

    public final ImportStatus importStatus(
            final ExchangeBuilder importRequest, final String localSession) {
        // With no saved progress, the import starts at offset 0 and does not report a restart.
        final ClublogHistoryProgress progress =
                (ClublogHistoryProgress) DatabaseExecutor.execute(qsoDao.db, true, false,
                        new SyncQueryTask(29, (String) importRequest.settings));
        if (progress == null) {
            return new ImportStatus(0, false);
        }
        final int offset = progress.nextOffset;
        final String session = (String) importRequest.session;
        final int size = ((List) importRequest.cache).size();
        // Progress is reused only when both sessions match and the saved offset still fits the
        // downloaded log. For example, a saved offset of 40 with a 30-record log restarts at 0 and
        // flags the restart. A mismatch with a saved offset of 0 returns 0 with no flag.
        final boolean sameContract = progress.sourceSession.equals(session)
                && progress.localSession.equals(localSession)
                && offset <= size;
        final int nextOffset = sameContract ? offset : 0;
        return new ImportStatus(
                nextOffset,
                nextOffset == 0 && offset > 0);
    }

    /** True when an API key is present. */
    public final boolean isConfigured() {
        return !apiKey.isEmpty();
    }

    /** Returns non-secret per-QSO ClubLog delivery status. */
    public final String statusFor(final String entryKey) {
        // The volatile map is read once, so the null check and the lookup see the same snapshot. A
        // key missing from the map shows as "Local only".
        final Map snapshot = statusByCall;
        return snapshot == null ? "Checking status"
                : (String) snapshot.getOrDefault(entryKey, "Local only");
    }

    public final String qsoStatus(final String entryKey) {
        return statusFor(entryKey);
    }

    /** The station the account was last checked and summarised for. */
    public final String accountName() {
        // Cached value: it changes only when refreshStatus runs.
        return uploadStatus.callsign;
    }

    /** Queues the local ADIF record of one saved QSO for delivery. */
    public final String queueManualQso(
            final long updatedAtMs, final String qsoKey) {
        // Blocks until no upload or readback is running, so the existing-receipt check and the
        // insert cannot interleave with a drain.
        uploadLock.lock();
        try {
            final Credentials credentials = settingsStore.loadClublogCredentials();
            final String entryKey = credentials.callsign;
            if (!credentials.enabled || !isConfigured()) {
                return "Complete ClubLog setup first.";
            }
            final StoredQso qso = qsoDao.findEntityByKey(qsoKey);
            // Only a QSO whose dxcc is exactly "NORMAL" is accepted here. Unlike isUploadTarget,
            // session QSOs are refused.
            if (qso == null || qso.deleted
                    || !"NORMAL".equals(qso.dxcc)) {
                return "Choose a saved, local normal QSO.";
            }
            if (!entryKey.equals(BelletoUtils.normalizeUpper(qso.nr))) {
                return "This QSO's station callsign differs from ClubLog setup.";
            }
            // A receipt in any status, even BLOCKED, refuses a second manual queue for the same
            // QSO and station.
            final ContactRecord existing = qsoDao.findRecordByKeys(qsoKey, entryKey);
            if (existing != null) {
                return "ClubLog already has a receipt for this QSO: "
                        + existing.status + ".";
            }
            final ContactRecord record = buildQsoRecord(
                    qso.toRecord(), entryKey, updatedAtMs);
            qsoDao.insertRecord(record);
            refreshStatus();
            // A record built as BLOCKED is still stored, and its reason is returned with no drain
            // scheduled.
            if (!"PENDING".equals(record.status)) {
                return record.statusReason;
            }
        } catch (GeneralSecurityException | RuntimeException
                | LinkageError e) {
            appLogger.setStatus("CLUBLOG|event=MANUAL_QUEUE_FAILED|record="
                    + qsoKey + "|error=" + e.getClass().getSimpleName());
            return "ClubLog could not queue this QSO.";
        } finally {
            uploadLock.unlock();
        }
        // Reached only for a PENDING record. The drain starts after the lock is released, since
        // the catch returns earlier on failure.
        scheduleDrain();
        return "ClubLog upload queued for this QSO.";
    }

    /** Schedules a database task for the saved credentials when uploads are enabled. */
    public final void scheduleUploadSync(final long updatedAtMs) throws GeneralSecurityException {
        // Nothing is scheduled while uploads are disabled, and a credential read failure
        // propagates to the caller.
        final Credentials credentials = settingsStore.loadClublogCredentials();
        if (!credentials.enabled) {
            return;
        }
        database.submit(new WorkTask(7,
                new CredentialSyncTask(this, credentials, updatedAtMs, 3)));
    }

    public final void importHistoryQso(final QsoRecord2 qso,
            final CaseInsensitiveFields remote, final String session,
            final String stationCallsign, final long updatedAtMs) {
        // The station must match the QSO's station callsign exactly, without normalization. The
        // QSO's call must equal the remote CALL after normalization. A null QSO or remote record,
        // or any mismatch, fails the check.
        if (qso != null && remote != null && stationCallsign.equals(qso.stationCallsign)
                && qso.call.equals(BelletoUtils.normalizeUpper(remote.getValueIgnoreCase("CALL")))) {
            database.submit(new WorkTask(7,
                    new TaskRunner(this, qso, stationCallsign, session, remote, updatedAtMs)));
            return;
        }
        Checks.fail("ClubLog history QSO identity is invalid.");
    }

    /**
     * The receipts of the saved ClubLog callsign that need attention (BLOCKED), in the order the
     * store returns them, each as the QSO's partner call and start time with the block reason;
     * empty without a callsign.
     */
    public final List blockedDetails() {
        final Credentials credentials = settingsStore.loadClublogCredentials();
        final ArrayList blocked = new ArrayList<>();
        if (credentials.callsign.isEmpty()) {
            return blocked;
        }
        for (final ContactRecord record
                : (List<ContactRecord>) DatabaseExecutor.execute(
                        qsoDao.db, true, false,
                        new SyncQueryTask(15, credentials.callsign))) {
            if ("BLOCKED".equals(record.status)) {
                final StoredQso qso = qsoDao.findEntityByKey(record.qsoKey);
                // When the QSO is gone, the receipt's update time stands in for the start time and
                // a placeholder stands in for the partner. A null reason becomes an empty string.
                blocked.add(new CacheEntryKey(
                        qso == null ? record.updatedAtMs : qso.startMillis,
                        qso == null ? "Saved QSO unavailable" : qso.partner,
                        record.statusReason == null ? "" : record.statusReason));
            }
        }
        return blocked;
    }

    /** Rebuilds the status summary and the per-QSO status labels. */
    public final void refreshStatus() throws GeneralSecurityException {
        final Credentials credentials = settingsStore.loadClublogCredentials();
        final Map snapshot = new LinkedHashMap<>();
        int pending = 0;
        int submitted = 0;
        int verified = 0;
        int blocked = 0;
        String latestBlockedReason = "";
        // Counts come only from receipts of the saved callsign. Without a callsign they all stay
        // zero.
        if (!credentials.callsign.isEmpty()) {
            for (final ContactRecord record
                    : (List<ContactRecord>) DatabaseExecutor.execute(
                            qsoDao.db, true, false,
                            new SyncQueryTask(15, credentials.callsign))) {
                if ("PENDING".equals(record.status)) {
                    pending++;
                }
                if ("SUBMITTED".equals(record.status)) {
                    submitted++;
                }
                if ("VERIFIED".equals(record.status)) {
                    verified++;
                }
                if ("BLOCKED".equals(record.status)) {
                    blocked++;
                    // Keeps the first blocked reason in store order. Later blocked receipts add to
                    // the count but do not replace it.
                    if (latestBlockedReason.isEmpty()) {
                        latestBlockedReason = identityMessage(
                                record.statusReason, record.adif);
                    }
                }
            }
        }
        // Labels come from every sync row query 21 returns, whatever the saved callsign. A later
        // row with the same key overwrites the label but keeps the first row's position in the
        // map.
        for (final ClubLogSyncRecord sync
                : (List<ClubLogSyncRecord>) DatabaseExecutor.execute(
                        qsoDao.db, true, false, new ReadOperatorQueries(21))) {
            // For example, a SUBMITTED row with an empty localSession gets "Submitted ·
            // verification pending". A BLOCKED row with a non-empty one gets "Needs attention · "
            // followed by its identityMessage text.
            final String label = switch (sync.status) {
                case "SUBMITTED" -> sync.localSession.isEmpty()
                        ? "Submitted · verification pending" : "Submitted · verification pending · "
                        + sync.localSession;
                case "VERIFIED" -> sync.imported == 0
                        ? "Verified" : IMPORTED_RECEIPT;
                case "BLOCKED" -> sync.localSession.isEmpty()
                        ? "Needs attention" : "Needs attention · " + identityMessage(
                                sync.localSession, sync.importId);
                case "PENDING" -> "Pending";
                default -> "Local only";
            };
            snapshot.put(sync.entryKey, label);
        }

        // Both snapshots are published as whole new objects, so readers never see a half-built map
        // or mixed counts.
        statusByCall = Map.copyOf(snapshot);
        credentials.email.isEmpty();
        uploadStatus = new ClubLogStatus(credentials.enabled,
                credentials.callsign,
                credentials.uploadFailure,
                pending, submitted, verified, blocked,
                latestBlockedReason);
    }

    /** Schedules review of one downloaded ClubLog record. */
    public final void reviewImported(final ExchangeBuilder importRequest,
            final String localSession, final int offset,
            final String source, final long updatedAtMs) {
        // A negative offset, or one at or past the log size, fails the check. A valid offset
        // builds the ADIF and the review key from the same downloaded record.
        if (offset >= 0) {
            final List records = (List) importRequest.cache;
            if (offset < records.size()) {
                final String adif = AdifLotwUtils.toAdifRecord(
                        ((CaseInsensitiveFields) records.get(offset)).fields);
                final String qsoKey = ClublogHistoryReview.reviewKey(
                        ((CaseInsensitiveFields) records.get(offset)).fields);
                database.submit(new WorkTask(7, new ImportReviewTask(
                        this, importRequest, qsoKey, adif, source, updatedAtMs,
                        localSession, offset)));
                return;
            }
        }
        Checks.fail("ClubLog review offset is outside the downloaded log.");
    }

    public final void requestUpload() {
        scheduleDrain();
    }

    /** True when a manual retry may start: a key is present and no upload run holds the lock. */
    public final boolean isReady() {
        // isLocked is true if any thread holds the lock, and the answer can change as soon as it
        // is returned.
        return isConfigured() && !uploadLock.isLocked();
    }

    /** Drops the queued upload and readback work, so the retry queues it afresh. */
    public final void reset() {
        cancelWork();
    }

    /** Starts a drain for the station the retry names; an empty callsign has no saved credentials. */
    public final void start(final String target) {
        // An empty target does nothing. Any other value starts a drain without checking which
        // station it names.
        if (!target.isEmpty()) {
            requestUpload();
        }
    }

    public final void scheduleDrain() {
        // The drain is always enqueued. When appLogger reports busy, an immediate run is also
        // submitted alongside it.
        jobScheduler.enqueueDrain();
        if (appLogger.isBusy()) {
            appLogger.submit(new UploaderRunnable(12, this), "clublog-drain");
        }
    }

    public final void markPendingReview(final String entryKey) {
        // An empty callsign is skipped before any query runs. A readback is enqueued only when
        // receipts are waiting to be matched.
        if (!entryKey.isEmpty() && hasRecords(entryKey)) {
            jobScheduler.enqueueReadback();
        }
    }

    public final String currentCallsign() {
        // The current station is appLogger's status text, normalized to upper case, and every
        // station comparison in this class uses it.
        return BelletoUtils.normalizeUpper(appLogger.getStatus());
    }

    private static final String PAYLOAD_ENTRY_TOO_LARGE =
            "QSO ADIF record exceeds ClubLog upload limit.";

    private static final String IDENTITY_CHANGED_REASON =
            "QSO station identity changed before upload.";

    private static final String REMOTE_RECEIPT_VERIFIED =
            "Remote QSO read back.";

    private static final String DUPLICATE_SUBMITTED_RECEIPT =
            "ClubLog readback has multiple matching QSOs; review required.";

    private static final String STATUS_SUBMITTED_REASON =
            "Exact QSO not yet present in ClubLog's log.";

    private static final String READBACK_TOO_LARGE =
            "ClubLog log readback exceeded the device limit. Submitted QSOs need review.";

    private static final String IMPORTED_RECEIPT =
            "Present on ClubLog · history imported";

    /** Upper bound for one ADIF record and for one upload payload. */
    private static final int MAX_PAYLOAD_BYTES =
            245_760;
}
