/*
 * Builds the native decode request for one capture window. It first registers the station and
 * target callsigns with the hash store, then asks the station book for a target profile. That
 * profile is built from the workflow's active target, its audio frequency and the receive
 * controller's adaptive timing for the window's mode. The request comes back in a Prepared value
 * together with the normalized inputs it was built from. remember passes each decoded window on to
 * the hash store.
 */
package app.belleto.app;

import java.util.List;

/**
 * Prepares every cycle's decode request and remembers decoded display windows.
 */
final class DecodeCycleController {
    private final CallsignHashStore hashes;
    private final ReceiveDecodeController receive;
    private final StationBook stations;
    private final QsoWorkflowCoordinator workflow;

    DecodeCycleController(CallsignHashStore hashes,
                          ReceiveDecodeController receive,
                          StationBook stations,
                          QsoWorkflowCoordinator workflow) {
        this.hashes = hashes;
        this.receive = receive;
        this.stations = stations;
        this.workflow = workflow;
    }

    Prepared prepare(CapturedWindow window,
                     String stationCallsign,
                     ApDecodePolicy apPolicy,
                     int adaptiveAudioLimit,
                     int wideAudioLimit,
                     long adaptivePttDelayMillis) {
        String safeStation = stationCallsign == null ? "" : stationCallsign;
        ApDecodePolicy policy = apPolicy == null ? ApDecodePolicy.AUTOMATIC : apPolicy;
        // Both callsigns are added before hashes.encoded() is read below, so the request's hash
        // table includes them. The workflow's target is added even when no QSO is active.
        hashes.add(safeStation);
        hashes.add(workflow.targetCallsign());

        // Without an active QSO the target is passed as empty, so the profile lookup gets no
        // callsign even if the workflow still names one.
        String target = workflow.hasActiveQso() ? workflow.targetCallsign() : "";
        DecodeTargetProfile targetProfile = stations.decodeTargetProfile(
                target,
                workflow.targetAudioFrequency(),
                receive.adaptiveCenterMillis(window.mode),
                receive.adaptiveToleranceMillis(window.mode));
        List<String> hypotheses = workflow.apHypotheses();
        // When the policy is OFF, both the joined hypotheses and the station callsign are sent as
        // empty strings. Otherwise the hypotheses are joined one per line.
        FtxDecodeEngine.Request request = new FtxDecodeEngine.Request(
                window,
                adaptiveAudioLimit,
                wideAudioLimit,
                adaptivePttDelayMillis,
                0,
                2500,
                hashes.encoded(),
                policy == ApDecodePolicy.OFF ? "" : String.join("\n", hypotheses),
                policy == ApDecodePolicy.OFF ? "" : safeStation,
                targetProfile.callsign,
                targetProfile.frequencyCenterHz,
                targetProfile.frequencyToleranceHz,
                targetProfile.dtCenterMillis,
                targetProfile.dtToleranceMillis);
        // Prepared carries the normalized station and policy, not the raw arguments, so callers
        // see exactly what went into the request.
        return new Prepared(request, safeStation, target, targetProfile, policy);
    }

    void remember(DecodeWindow decoded) {
        hashes.addDecodeWindow(decoded);
    }

    static final class Prepared {
        final FtxDecodeEngine.Request request;
        final String stationCallsign;
        final String activeTargetCallsign;
        final DecodeTargetProfile targetProfile;
        final ApDecodePolicy apPolicy;

        Prepared(FtxDecodeEngine.Request request,
                 String stationCallsign,
                 String activeTargetCallsign,
                 DecodeTargetProfile targetProfile,
                 ApDecodePolicy apPolicy) {
            this.request = request;
            this.stationCallsign = stationCallsign;
            this.activeTargetCallsign = activeTargetCallsign;
            this.targetProfile = targetProfile;
            this.apPolicy = apPolicy;
        }
    }
}
