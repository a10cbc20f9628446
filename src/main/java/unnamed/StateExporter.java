/*
 * Moves logbook and session state between a LogbookManager's QsoLogRepository and its callers, and
 * flattens a saved configuration into JSON. Each method that touches the repository holds the
 * repository's monitor for its whole read, delete or write, so these operations do not interleave
 * on one repository. When the repository is null, listEntries and snapshot return empty results,
 * and subscribe and save do nothing. toJson builds its string from the ConfigSnapshot it is given.
 */
package unnamed;

import app.belleto.app.OperatorDataDatabase_Impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the queued logbook records and serialises the saved session state to JSON.
 */
public final class StateExporter {

    /**
     * listEntries accepts a null host and returns an empty list; snapshot, subscribe, save and
     * toJson read from host directly.
     */
    public final LogbookManager host;

    public StateExporter(LogbookManager host) {
        this.host = host;
    }

    /**
     * Decodes every queued log record; records that fail to decode are skipped.
     */
    public List listEntries() {
        LogbookManager snapshot = this.host;
        if (snapshot == null) {
            return Collections.EMPTY_LIST;
        }
        QsoLogRepository repository = snapshot.database;
        if (repository == null) {
            return Collections.EMPTY_LIST;
        }
        List list;
        // The query runs inside the lock, so a concurrent snapshot call on the same repository
        // cannot delete records while these rows are read.
        synchronized (repository) {
            ArrayList decoded = new ArrayList<>();
            OperatorDataDatabase_Impl database = repository.qsoDao.database;
            DatabaseQuery3 query = new DatabaseQuery3(2);
            int i = 0;
            for (Row record : (List<Row>) DatabaseExecutor.perform(database, true, false, query)) {
                try {
                    // decode throws IllegalArgumentException from RelationType.valueOf when a
                    // stored relationship name is unknown; the catch drops that row and keeps
                    // going, so one bad row does not empty the list.
                    decoded.add(decode(record));
                } catch (RuntimeException e) {
                    // a record that cannot be decoded is left out
                }
            }
            ArrayList entries = new ArrayList<>(decoded.size());
            int size = decoded.size();
            while (i < size) {
                Object entry = decoded.get(i);
                i++;
                Objects.requireNonNull(entry);
                entries.add(entry);
            }
            // Callers get a read-only view; adding to it throws UnsupportedOperationException.
            list = Collections.unmodifiableList(entries);
        }
        return list;
    }

    /**
     * A stored confirmation row as the location link it holds, in the form RadioTask writes it
     * (program code, relationship name); a null relationship is left to ProgramLink's default.
     */
    private static ProgramLink decode(Row row) {
        // A stored relationship string must match a RelationType constant name exactly; a row
        // whose name matches none throws here and is skipped by listEntries.
        RelationType relationship = row.relationship == null ? null : RelationType.valueOf(row.relationship);
        return new ProgramLink(row.locationId, ProgramId.of(row.programId), row.reference, relationship,
                row.confirmedAtMillis);
    }

    /**
     * Collects the pending entries keyed by id; records the DAO finds a match for are deleted instead.
     */
    public Snapshot snapshot() {
        QsoLogRepository repository = this.host.database;
        if (repository == null) {
            // With no repository, the result is a Snapshot over an empty JSONArray and an empty
            // string, and the database is not touched.
            return new Snapshot(new JSONArray(), "");
        }
        Snapshot result;
        synchronized (repository) {
            // LinkedHashMap keeps records in query order; a later record with the same recordId
            // replaces the earlier value but keeps the earlier position.
            LinkedHashMap entriesById = new LinkedHashMap<>();
            for (PendingQsoRecord record : (List<PendingQsoRecord>) DatabaseExecutor.perform(repository.qsoDao.database, true, false, new ReadOperatorQueries(17))) {
                // A record whose identity the DAO's lookup finds is deleted through the DAO and
                // left out of the result, so calling snapshot also changes the stored data.
                if (repository.qsoDao.lookup(record.identity) != null) {
                    repository.qsoDao.delete(record.identity);
                    continue;
                }
                // Only records that pass the check are deserialized, keyed by the recordId of
                // their inner record.
                Descriptor entry = record.deserialize();
                entriesById.put(entry.record.recordId, entry);
            }
            // The Snapshot is built while the lock is still held, from the collected entries, the
            // repository's legacy journal and a dispatcher bound to this repository.
            result = Snapshot.fromEntries(entriesById, repository.legacyJournal, new ActionDispatcher(20, repository));
        }
        return result;
    }

    /**
     * Schedules a task for the subscriber on the repository's scheduler.
     */
    public void subscribe(ActivityLog subscriber) {
        QsoLogRepository repository = this.host.database;
        if (repository != null) {
            synchronized (repository) {
                // Only the hand-off happens under the lock; the RadioTask, wrapped in a WorkTask,
                // runs whenever the scheduler runs it.
                Scheduler scheduler = repository.activityService.scheduler;
                RadioTask task = new RadioTask(24, repository, subscriber);
                scheduler.submit(new WorkTask(7, task));
            }
        }
    }

    /**
     * Writes the operating state now, on the calling thread: the close path, which cannot wait for
     * the scheduler that subscribe hands its task to. Without a database nothing is written.
     */
    public void save(ActivityLog state) {
        QsoLogRepository repository = this.host.database;
        if (repository != null) {
            synchronized (repository) {
                // writeSession runs under the same lock as the reads above, so a save cannot
                // interleave with snapshot or listEntries on this repository.
                repository.writeSession(state);
            }
        }
    }

    /**
     * Serialises the saved station, transmission, activity and active-QSO state (schema 8).
     */
    public String toJson(ConfigSnapshot base) throws JSONException {
        ReferenceFile shutdown = this.host.cache;
        WorkspacePage sessionCopy = base.session;
        JSONObject json = new JSONObject();
        // The fixed schema number 8 is written first, then the save time both as milliseconds and
        // as the label text.
        json.put("schema", 8);
        json.put("savedAtMillis", base.revision);
        json.put("savedAtUtc", base.label);
        ModeSettings config = base.config;
        // org.json's put removes a key when its value is null, so a null callsign, grid or
        // jurisdiction leaves that key out, unlike the transmission fields below, which fall back
        // to empty strings.
        json.put("stationCallsign", config.callsign);
        json.put("stationGrid", config.grid);
        json.put("stationJurisdiction", config.jurisdiction);
        json.put("digitalMode", config.mode.name());
        json.put("txOffsetHz", config.txOffsetHz);
        json.put("txOffsetLocked", config.txOffsetLocked);
        json.put("cqWatchdogLimit", config.cqWatchdog);
        json.put("messageRetryLimit", config.messageRetry);
        json.put("radioFrequencyHz", base.timeoutMillis);
        List transmissions = base.filters;
        JSONArray queueAccess = new JSONArray();
        // A null transmission list still writes localTransmissions as an empty array.
        if (transmissions != null) {
            for (Candidate entry : (Iterable<Candidate>) transmissions) {
                // Null entries and entries not marked active are left out.
                if (entry != null && entry.active) {
                    JSONObject obj = new JSONObject();
                    obj.put("mode", entry.mode.name());
                    obj.put("timestampMillis", entry.timeMillis);
                    obj.put("audioFrequency", entry.frequencyHz);
                    obj.put("message", entry.message);
                    obj.put("txSlotParity", entry.parity.name());
                    String it = entry.callsign;
                    // Null callsigns and a null band are written as empty strings, so each
                    // transmission object always has these keys.
                    if (it == null) {
                        it = "";
                    }

                    obj.put("myCallsign", it);
                    it = entry.to;
                    if (it == null) {
                        it = "";
                    }

                    obj.put("targetCallsign", it);
                    Band band = entry.prediction;
                    if (band == null) {
                        it = "";
                    } else {
                        it = band.name();
                    }

                    obj.put("band", it);
                    queueAccess.put(obj);
                }
            }
        }

        json.put("localTransmissions", queueAccess);
        json.put("pendingQsoLogs", new JSONArray(base.listJson));
        Activation activation = base.activation;
        JSONObject activity = new JSONObject();
        // The activity object is written on every call, whether or not the activation is active; a
        // null program becomes an empty programId.
        activity.put("active", activation.isActive());
        activity.put("kind", activation.kind.name());
        ProgramId program = activation.program;
        activity.put("programId", program == null ? "" : program.id);
        activity.put("activationReferences", new JSONArray(AdifParser.toList(activation.references)));
        activity.put("id", activation.id);
        activity.put("reference", activation.reference);
        activity.put("startMillis", activation.startMillis);
        activity.put("includePotaReferenceInComment", activation.includePotaReferenceInComment);
        activity.put("qrzLogbookEnabled", activation.qrzLogbookEnabled);
        activity.put("qrzLogbookSelectionSet", activation.qrzLogbookSelectionSet);
        activity.put("clubLogEnabled", activation.clubLogEnabled);
        activity.put("lotwEnabled", activation.lotwEnabled);
        json.put("activity", activity);
        // The qso object is present only while a session exists and reports busy; otherwise the
        // JSON has no qso key at all.
        if (sessionCopy != null && sessionCopy.isBusy()) {
            OperatorProfile qso = sessionCopy.profile;
            JSONObject qsoJson = new JSONObject();
            qsoJson.put("activeStartMillis", sessionCopy.startTime);
            // origin comes from the same profile as qso, read again through sessionCopy; a null
            // initiative becomes an empty string.
            CallDirection origin = sessionCopy.profile.initiative;
            qsoJson.put("origin", origin == null ? "" : origin.name());
            qsoJson.put("activeAlreadyWorked", sessionCopy.allowed);
            qsoJson.put("activeCloseoutRetry", sessionCopy.closeout);
            qsoJson.put("activeCloseoutLogIdentity", sessionCopy.draft);
            qsoJson.put("signalEpoch", qso.startedAt);
            qsoJson.put("directedEpoch", qso.updatedAt);
            qsoJson.put("reportEpoch", qso.expiresAt);
            qsoJson.put("myCallsign", qso.firstLine);
            qsoJson.put("myGrid", qso.secondLine);
            qsoJson.put("targetCallsign", qso.thirdLine);
            qsoJson.put("targetGrid", qso.fourthLine);
            qsoJson.put("receivedReport", qso.fifthLine);
            qsoJson.put("remoteReport", qso.sixthLine);
            qsoJson.put("transmittedReport", qso.seventhLine);
            qsoJson.put("foxBaseCallSession", sessionCopy.suppressed);
            qsoJson.put("targetAudioFrequency", qso.maxLength);
            OperatorId channel = qso.channel;
            qsoJson.put("targetReceiveSlot", channel == null ? "" : channel.name());
            qsoJson.put("phase", qso.status.name());
            qsoJson.put("receivedRr73", qso.paused);
            qsoJson.put("honorFreshInboundRReport", qso.verbose);
            qsoJson.put("operatorMessage", qso.note);
            qsoJson.put("gridExchange", qso.fallbackStatus.name());
            qsoJson.put("retryMessage", qso.label);
            QsoState awaitingPhase = qso.fallbackKind;
            // A null retry phase becomes an empty string, so the key stays present.
            qsoJson.put("retryAwaitingPhase", awaitingPhase != null ? awaitingPhase.name() : "");
            qsoJson.put("retrySentCount", qso.retries);
            Iterable completed = qso.flagsA;
            JSONArray completedSteps = new JSONArray();
            // A null step set gives an empty array; otherwise each step is written by its enum
            // name, in the set's iteration order.
            if (completed != null) {
                for (Enum step : (Iterable<Enum>) completed) {
                    completedSteps.put(step.name());
                }
            }

            qsoJson.put("completedSteps", completedSteps);
            Iterable skipped = qso.flagsB;
            JSONArray skippedSteps = new JSONArray();
            if (skipped != null) {
                for (Enum step : (Iterable<Enum>) skipped) {
                    skippedSteps.put(step.name());
                }
            }

            qsoJson.put("skippedSteps", skippedSteps);
            json.put("qso", qsoJson);
        }

        String result = json.toString();
        return result;
    }
}
