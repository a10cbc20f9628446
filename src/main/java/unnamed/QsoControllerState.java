/*
 * An immutable snapshot of a QsoSession2, taken entirely in the constructor. It copies the session
 * and activation fields, copies the reference and history lists into unmodifiable lists, and
 * flattens the OperatorProfile progress into one JSON string. When there is no progress, json is
 * an empty string. Any encoding failure surfaces as an IllegalStateException.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class QsoControllerState {
    public final FtMode controller;
    public final CallDirection session;
    public final long startedAt;
    public final ActivityKind slot;
    public final String callsign;
    public final String grid;
    public final List steps;
    public final boolean active;
    public final long timeoutMillis;
    public final long lastUpdate;
    public final ProgressState2 phaseInfo;
    public final QsoRecord2 report;
    public final boolean finished;
    public final String json;
    public final List history;
    public final long retryDeadline;

    public QsoControllerState(QsoSession2 session) {
        // In the order of the saved transaction row: mode, direction, dial frequency, the
        // activity's kind, session id, reference, references, comment flag and start, the
        // exchange's start, its last update, outcome and logged record.
        Activation activity = session.activity;
        this.controller = session.mode;
        this.session = session.role;
        // The field names do not match their contents. startedAt holds the dial frequency,
        // callsign the activity id, grid the reference, active the comment flag, and timeoutMillis
        // the activity's start time.
        this.startedAt = session.frequency;
        this.slot = activity.kind;
        this.callsign = activity.id;
        this.grid = activity.reference;
        // A null reference list becomes an empty list. Copying means later changes to the
        // activity's list do not reach this snapshot.
        this.steps = Collections.unmodifiableList(activity.references == null ? new ArrayList<>() : new ArrayList<>(activity.references));
        this.active = activity.includePotaReferenceInComment;
        this.timeoutMillis = activity.startedAtMillis;
        this.lastUpdate = session.startTime;
        // Takes the later of the two times: latestRxTime 1000 and lastTime 1500 give 1500.
        this.retryDeadline = Math.max(session.latestRxTime, session.lastTime);
        this.phaseInfo = session.state;
        this.report = session.logEntry;
        // Only the COMPLETED state counts as finished.
        this.finished = session.state == ProgressState2.COMPLETED;
        OperatorProfile qsoProfile = session.progress;
        String json = "";
        if (qsoProfile != null) {
            try {
                JSONObject object = new JSONObject();
                object.put("signalEpoch", qsoProfile.startedAt);
                object.put("directedEpoch", qsoProfile.updatedAt);
                object.put("reportEpoch", qsoProfile.expiresAt);
                object.put("myCallsign", qsoProfile.firstLine);
                object.put("myGrid", qsoProfile.secondLine);
                object.put("targetCallsign", qsoProfile.thirdLine);
                object.put("targetGrid", qsoProfile.fourthLine);
                object.put("contactGrid", qsoProfile.footer);
                object.put("contactDxcc", qsoProfile.localeCode);
                object.put("receivedReport", qsoProfile.fifthLine);
                object.put("remoteReport", qsoProfile.sixthLine);
                object.put("transmittedReport", qsoProfile.seventhLine);
                object.put("targetAudioFrequency", qsoProfile.maxLength);
                OperatorId targetReceiveSlot = qsoProfile.channel;
                // A null slot or awaiting phase is written as "" rather than left out, so these
                // keys are present whenever progress exists.
                object.put("targetReceiveSlot", targetReceiveSlot == null ? "" : targetReceiveSlot.name());
                object.put("phase", qsoProfile.status.name());
                object.put("origin", qsoProfile.initiative.name());
                object.put("receivedRr73", qsoProfile.paused);
                object.put("honorFreshInboundRReport", qsoProfile.verbose);
                object.put("operatorMessage", qsoProfile.note);
                object.put("gridExchange", qsoProfile.fallbackStatus.name());
                object.put("retryMessage", qsoProfile.label);
                QsoState retryAwaitingPhase = qsoProfile.fallbackKind;
                object.put("retryAwaitingPhase", retryAwaitingPhase == null ? "" : retryAwaitingPhase.name());
                object.put("retrySentCount", qsoProfile.retries);
                // Each step is stored by its enum constant name. A null step set gives an empty
                // array, so the key is still written.
                Iterable completedSteps = qsoProfile.flagsA;
                JSONArray completedArray = new JSONArray();
                if (completedSteps != null) {
                    for (Object step : completedSteps) {
                        completedArray.put(((Enum) step).name());
                    }
                }
                object.put("completedSteps", completedArray);
                Iterable skippedSteps = qsoProfile.flagsB;
                JSONArray skippedArray = new JSONArray();
                if (skippedSteps != null) {
                    for (Object step : skippedSteps) {
                        skippedArray.put(((Enum) step).name());
                    }
                }
                object.put("skippedSteps", skippedArray);
                json = object.toString();
            } catch (Exception e) {
                // JSON errors are wrapped in an unchecked exception, so the constructor declares
                // no checked exception.
                throw new IllegalStateException("QSO controller state could not be encoded.", e);
            }
        }
        this.json = json;
        // Copied so that later changes to the session's history do not reach the snapshot.
        this.history = Collections.unmodifiableList(new ArrayList<>(Collections.unmodifiableList(session.history)));
    }
}
