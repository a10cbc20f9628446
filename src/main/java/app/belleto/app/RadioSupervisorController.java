/*
 * Turns hardware and permission flags, together with runtime state, into a RadioProbePlanner
 * input, and brackets probes and idle status polls with begin and finish calls on the runtime
 * controller. pollSucceeded and pollFailed both release the poll with finishStatusPoll before
 * recording the outcome.
 */
package app.belleto.app;

/** Decides radio probing and idle polling on top of the runtime controller. */
final class RadioSupervisorController {
    private final RadioRuntimeController runtime;
    private final RadioProbePlanner probePlanner = new RadioProbePlanner();

    RadioSupervisorController(RadioRuntimeController runtime) {
        this.runtime = runtime;
    }

    RadioProbePlanner.Action probeAction(boolean hardwareServicesAvailable,
                                         boolean audioReady,
                                         boolean controlDevicePresent,
                                         boolean controlPermissionGranted,
                                         String controlDeviceKey) {
        // A null key becomes "", and the rig counts as configured only when the runtime's
        // validated key equals the selected key and validation still holds.
        String selectedKey = controlDeviceKey != null ? controlDeviceKey : "";
        boolean rigConfigured = controlDevicePresent
                && runtime.controlConfigured()
                && selectedKey.equals(runtime.validatedDeviceKey())
                && runtime.validated();
        return probePlanner.decide(new RadioProbePlanner.Input(
                hardwareServicesAvailable,
                audioReady,
                runtime.controlTransportReady(),
                controlDevicePresent,
                runtime.probeInFlight(),
                controlPermissionGranted,
                rigConfigured));
    }

    boolean beginProbe(long nowMs, long cooldownMs) {
        return runtime.beginProbe(nowMs, cooldownMs);
    }

    boolean beginIdlePoll(long nowMs, boolean transmitBusy,
                          boolean transmitReserved) {
        // Transmit activity short-circuits before beginStatusPoll, so no poll is started; the poll
        // interval comes from the current capabilities' idlePollMillis.
        return !transmitBusy && !transmitReserved
                && runtime.beginStatusPoll(nowMs,
                        runtime.capabilities().idlePollMillis);
    }

    void probeFinished() { runtime.finishProbe(); }

    void pollSucceeded() {
        runtime.finishStatusPoll();
        runtime.notePollSuccess();
    }

    /**
     * Returns the value reported by notePollFailure, after the poll slot has been released.
     */
    int pollFailed() {
        runtime.finishStatusPoll();
        return runtime.notePollFailure();
    }
}
