package unnamed;

import android.content.SharedPreferences;

import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/** The persisted current activity. Invalid or partially written state is ignored and never
 * trusted. */
public final class ActivityStateStore {
    public static final ReentrantLock LOCK = new ReentrantLock();
    public final SharedPreferences preferences;
    public final SessionHolder diagnostics;
    public final LocalCacheStore stateHolder;
    public final String commentKey;
    public final String revisionKey;
    public final String programIdKey;
    public final String referencesJsonKey;
    public long revision;
    public volatile TimedKey2 snapshot;

    public final TimedKey2 getSnapshot() {
        ReentrantLock lock = LOCK;
        if (!lock.tryLock()) return snapshot; // lock busy: return the last snapshot
        try {
            reloadRevision();
            snapshot = new TimedKey2((Activation) stateHolder.delegate, revision);
            return snapshot;
        } finally {
            lock.unlock();
        }
    }

    public final Activation loadState() {
        SharedPreferences preferences = this.preferences;
        try {
            if (!preferences.contains("activity_kind")) {
                return Activation.empty(); // nothing saved, not an error
            }
            String storedProgramId = preferences.getString(programIdKey, "");
            ProgramId storedProgram;
            try {
                storedProgram = ProgramId.of(storedProgramId);
            } catch (IllegalArgumentException unknownProgram) {
                storedProgram = null;
            }
            List references =
                    AdifParser.parseReferences(preferences.getString(referencesJsonKey, ""));
            String commentKey = this.commentKey;
            if (storedProgram != null && !references.isEmpty()) {
                return Activation.fromProgram(
                        storedProgram,
                        references,
                        preferences.getLong("activity_start_ms", 0L),
                        preferences.getString("activity_session_id", ""),
                        preferences.getBoolean(commentKey, false),
                        new StatusFlags(
                                preferences.getBoolean("activity_reference_qrz_logbook", false),
                                preferences.getBoolean("activity_reference_clublog", true),
                                preferences.getBoolean("activity_reference_lotw", false)),
                        preferences.getBoolean("activity_reference_qrz_logbook_set", false));
            }
            MessageMode kind = MessageMode.parse(preferences.getString("activity_kind", "NORMAL"));
            if (kind == MessageMode.NORMAL) {
                return Activation.empty();
            }
            return Activation.fromKind(
                    kind,
                    preferences.getString("activity_reference", ""),
                    preferences.getLong("activity_start_ms", 0L),
                    preferences.getString("activity_session_id", ""),
                    preferences.getBoolean(commentKey, false),
                    preferences.getBoolean("activity_reference_qrz_logbook", false),
                    preferences.getBoolean("activity_reference_qrz_logbook_set", false));
        } catch (RuntimeException | LinkageError invalid) {
            // Unreadable saved state is discarded rather than partially restored.
            logWarning("Invalid saved activity ignored: " + invalid.getMessage());
            return Activation.empty();
        }
    }

    public final boolean saveState(Activation next) {
        if (next == null) {
            next = Activation.empty();
        }
        // Written with commit() so the result of the write is known.
        try {
            boolean committed = preferences.edit()
                    .putString("activity_kind", next.kind.name())
                    .putString(
                            programIdKey,
                            next.program != null ? next.program.id : "")
                    .putString(referencesJsonKey, AdifParser.formatReferences(next.references))
                    .putString("activity_session_id", next.sessionId)
                    .putString("activity_reference", next.reference)
                    .putLong("activity_start_ms", next.startMs)
                    .putBoolean(commentKey, next.commentEnabled)
                    .putBoolean("activity_reference_qrz_logbook", next.qrzLogbook)
                    .putBoolean("activity_reference_qrz_logbook_set", next.qrzLogbookSet)
                    .putBoolean(
                            "activity_reference_clublog", next.clublog)
                    .putBoolean("activity_reference_lotw", next.lotw)
                    .putLong(revisionKey, revision)
                    .commit();
            if (!committed) {
                logWarning("Activity state could not be saved durably; the prior state was retained.");
            }
            return committed;
        } catch (RuntimeException | LinkageError storageError) {
            logWarning("Activity state storage is unavailable; the prior state was retained.");
            return false;
        }
    }

    public final void logWarning(String message) {
        try {
            diagnostics.session.warn(message);
        } catch (RuntimeException | LinkageError ignored) {
            // Logging is best-effort.
        }
    }

    public final void reloadRevision() {
        // An unreadable revision keeps the current state.
        long revision;
        try {
            revision = Math.max(0L, preferences.getLong(revisionKey, 0L));
        } catch (RuntimeException | LinkageError preferenceUnavailable) {
            logWarning("Saved activity revision is unavailable; retaining current state.");
            return;
        }
        if (revision == this.revision) return; // unchanged revision: nothing to reload
        this.revision = revision;
        stateHolder.restoreActivation(loadState());
    }

    public final void restore(Activation state, long previousRevision) {
        revision = previousRevision;
        stateHolder.restoreActivation(state);
        if (!saveState(state)) {
            // The in-memory state stays in effect even when the write fails.
            logWarning("Activity state rollback could not be confirmed durably; retaining it in memory.");
        }
    }

    public ActivityStateStore(SharedPreferences preferences, SessionHolder diagnostics) {
        String commentKey = "activity_reference_adif_comment";
        String revisionKey = "activity_session_id_revision";
        String programIdKey = "activity_reference_program_id";
        String referencesJsonKey = "activity_reference_references_json";
        this.preferences = preferences;
        this.diagnostics = diagnostics;
        this.commentKey = commentKey;
        this.revisionKey = revisionKey;
        this.programIdKey = programIdKey;
        this.referencesJsonKey = referencesJsonKey;
        Activation initial = Activation.empty();
        LocalCacheStore holder = new LocalCacheStore(1, '\u0000');
        holder.delegate = !initial.isValid() ? Activation.empty() : initial;
        stateHolder = holder;
        // Revision and state are loaded under the lock so the first snapshot pairs them consistently.
        LOCK.lock();
        try {
            long storedRevision;
            try {
                storedRevision = Math.max(0L, preferences.getLong(revisionKey, 0L));
            } catch (RuntimeException | LinkageError preferenceUnavailable) {
                logWarning("Saved activity revision is unavailable; retaining current state.");
                storedRevision = revision;
            }
            revision = storedRevision;
            stateHolder.restoreActivation(loadState());
        } finally {
            snapshot = new TimedKey2((Activation) stateHolder.delegate, revision);
            LOCK.unlock();
        }
    }
}
