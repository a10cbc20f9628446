package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Immutable snapshot of a QsoSession2, taken at construction. List fields are copied, so later
 * changes to the session do not show through here.
 */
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
    public final JobState phaseInfo;
    public final QsoRecord report;
    public final boolean finished;
    public final String json;
    public final List history;
    public final long retryDeadline;

    public QsoControllerState(QsoSession2 session) {
        this.controller = session.controller;
        this.session = session.session;
        this.startedAt = session.startedAt;
        this.slot = session.slot;
        this.callsign = session.callsign;
        this.grid = session.grid;
        // The list is copied first and then wrapped, so neither the session nor a caller can
        // change the snapshot's steps.
        this.steps = Collections.unmodifiableList(new ArrayList<>(session.steps));
        this.active = session.active;
        this.timeoutMillis = session.timeoutMillis;
        this.lastUpdate = session.lastUpdate;
        this.retryDeadline = session.retryDeadline;
        this.phaseInfo = session.phaseInfo;
        this.report = session.report;
        this.finished = session.finished;
        OperatorProfile qsoProfile = session.controllerState;
        // Stays empty when the session has no controller state. Readers must treat "" as "no
        // profile", not as malformed JSON.
        String json = "";
        if (qsoProfile != null) {
            try {
                JSONObject object = new JSONObject();
                object.put("signalEpoch", qsoProfile.signalEpoch);
                object.put("directedEpoch", qsoProfile.directedEpoch);
                object.put("reportEpoch", qsoProfile.reportEpoch);
                object.put("myCallsign", qsoProfile.myCallsign);
                object.put("myGrid", qsoProfile.myGrid);
                object.put("targetCallsign", qsoProfile.targetCallsign);
                object.put("targetGrid", qsoProfile.targetGrid);
                object.put("contactGrid", qsoProfile.contactGrid);
                object.put("contactDxcc", qsoProfile.contactDxcc);
                object.put("receivedReport", qsoProfile.receivedReport);
                object.put("remoteReport", qsoProfile.remoteReport);
                object.put("transmittedReport", qsoProfile.transmittedReport);
                object.put("targetAudioFrequency", qsoProfile.targetAudioFrequency);
                ReceiveSlot targetReceiveSlot = qsoProfile.targetReceiveSlot;
                // A null receive slot is stored as an empty string, not as JSON null, so decoders
                // must map "" back to null.
                object.put("targetReceiveSlot", targetReceiveSlot == null ? "" : targetReceiveSlot.name());
                // phase, origin and gridExchange are read without a null check. A null here
                // throws, and the catch below turns that into IllegalStateException.
                object.put("phase", qsoProfile.phase.name());
                object.put("origin", qsoProfile.origin.name());
                object.put("receivedRr73", qsoProfile.receivedRr73);
                object.put("honorFreshInboundRReport", qsoProfile.honorFreshInboundRReport);
                object.put("operatorMessage", qsoProfile.operatorMessage);
                object.put("gridExchange", qsoProfile.gridExchange.name());
                object.put("retryMessage", qsoProfile.retryMessage);
                QsoState retryAwaitingPhase = qsoProfile.retryAwaitingPhase;
                // The same empty-string convention as targetReceiveSlot applies to a null awaiting
                // phase.
                object.put("retryAwaitingPhase", retryAwaitingPhase == null ? "" : retryAwaitingPhase.name());
                object.put("retrySentCount", qsoProfile.retrySentCount);
                Iterable completedSteps = qsoProfile.completedSteps;
                JSONArray completedArray = new JSONArray();
                // A null step collection encodes as an empty array, so null and empty read back
                // the same.
                if (completedSteps != null) {
                    for (Object step : completedSteps) {
                        // Every element must be an Enum, or the cast throws and construction
                        // fails.
                        completedArray.put(((Enum) step).name());
                    }
                }
                object.put("completedSteps", completedArray);
                Iterable skippedSteps = qsoProfile.skippedSteps;
                JSONArray skippedArray = new JSONArray();
                if (skippedSteps != null) {
                    for (Object step : skippedSteps) {
                        skippedArray.put(((Enum) step).name());
                    }
                }
                object.put("skippedSteps", skippedArray);
                json = object.toString();
            } catch (Exception e) {
                // Any encoding failure aborts construction instead of leaving a half-built json
                // value.
                throw new IllegalStateException("QSO controller state could not be encoded.", e);
            }
        }
        this.json = json;
        // The history is copied here as well, so it is a snapshot rather than a live view.
        this.history = Collections.unmodifiableList(new ArrayList<>(Collections.unmodifiableList(session.history)));
    }
}
