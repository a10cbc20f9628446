/*
 * Maps seven readiness flags onto one next step for the control probe, as a pure function of the
 * Input with no stored state.
 */
package app.belleto.app;

/** Decides whether to wait, request USB permission, or start a control probe. */
final class RadioProbePlanner {
  enum Action { WAIT, REQUEST_PERMISSION, PROBE, ALREADY_READY }

  static final class Input {
    final boolean hardwareServicesAvailable;
    final boolean audioReady;
    final boolean controlTransportReady;
    final boolean devicePresent;
    final boolean probeInFlight;
    final boolean permissionGranted;
    final boolean configuredForDevice;

    Input(
        boolean hardwareServicesAvailable, boolean audioReady, boolean controlTransportReady,
        boolean devicePresent, boolean probeInFlight, boolean permissionGranted,
        boolean configuredForDevice) {
      this.hardwareServicesAvailable = hardwareServicesAvailable;
      this.audioReady = audioReady;
      this.controlTransportReady = controlTransportReady;
      this.devicePresent = devicePresent;
      this.probeInFlight = probeInFlight;
      this.permissionGranted = permissionGranted;
      this.configuredForDevice = configuredForDevice;
    }
  }

  /**
   * A null input, any missing service, audio, transport or device, or a probe already running
   * yields WAIT, even if the device is already configured.
   */
  Action decide(Input input) {
    if (input == null || !input.hardwareServicesAvailable || !input.audioReady
        || !input.controlTransportReady || !input.devicePresent || input.probeInFlight) {
      return Action.WAIT;
    }
    // Configured is checked before permission, so a configured device reports ALREADY_READY
    // whatever the permission flag. Example: all preconditions true, not configured and no
    // permission gives REQUEST_PERMISSION; with permission it gives PROBE.
    if (input.configuredForDevice) return Action.ALREADY_READY;
    return input.permissionGranted ? Action.PROBE : Action.REQUEST_PERMISSION;
  }
}
