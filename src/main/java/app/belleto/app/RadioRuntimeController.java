/*
 * Puts the radio session, device paths, receive loop and band state behind one object. Session and
 * transport/probe/poll cadence calls delegate to a RadioConnectionCoordinator. Path calls delegate
 * to a RadioPathCoordinator. The tuned frequency and the supported-band list are kept here under
 * this object's monitor: applyStatus and noteFrequency update them, resetConnectionCadence clears
 * them, and snapshot() captures them together with the session and connection flags. The receive
 * loop is optional, and every loop call is a no-op or false while none is attached.
 */
package app.belleto.app;

import android.app.Activity;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Owns the radio session, hardware paths, receive loop and tuned band state. */
final class RadioRuntimeController {
  /**
   * Captures runtime state at one moment. The band is derived from the frequency when the snapshot
   * is built, and the band list is copied into an unmodifiable list.
   */
  static final class Snapshot {
    final RadioStateThread.State state;
    final RadioStatus status;
    final long frequencyHz;
    final RadioBand band;
    final List<RadioBand> supportedBands;
    final boolean controlTransportReady;
    final boolean probeInFlight;
    final boolean statusPollInFlight;
    final int consecutivePollFailures;

    Snapshot(
        RadioStateThread.State state, RadioStatus status, long frequencyHz,
        List<RadioBand> supportedBands, boolean controlTransportReady, boolean probeInFlight,
        boolean statusPollInFlight, int consecutivePollFailures) {
      this.state = state;
      this.status = status;
      this.frequencyHz = frequencyHz;
      band = RadioBand.fromFrequency(frequencyHz);
      // The copy is taken while snapshot() holds the controller's monitor, so later band updates
      // do not change a snapshot already returned.
      this.supportedBands = Collections.unmodifiableList(new ArrayList<>(supportedBands));
      this.controlTransportReady = controlTransportReady;
      this.probeInFlight = probeInFlight;
      this.statusPollInFlight = statusPollInFlight;
      this.consecutivePollFailures = consecutivePollFailures;
    }
  }

  private final RadioConnectionCoordinator connection;
  private final RadioPathCoordinator paths = new RadioPathCoordinator();
  private long frequencyHz;
  /**
   * Only changed while holding this monitor, and kept free of nulls and duplicates by applyStatus
   * and noteFrequency.
   */
  private final java.util.ArrayList<RadioBand> supportedBands = new java.util.ArrayList<>();
  private FtxReceiveLoop receiveLoop;

  RadioRuntimeController(RadioSession.EventSink diagnostic) {
    connection = new RadioConnectionCoordinator(diagnostic);
  }

  /**
   * The session is fetched from the connection on every call instead of being cached here.
   */
  private RadioSession session() { return connection.session(); }
  <T> T call(RadioStateThread.Operation<T> operation) throws Exception { return session().call(operation); }
  void run(RadioStateThread.Command command) throws Exception { session().run(command); }
  void runUninterruptibly(RadioStateThread.Command command) throws Exception {
    session().runUninterruptibly(command);
  }
  RadioController controller(UsbManager usb, UsbDevice device, String key, RadioModel known)
      throws IOException {
    return session().controller(usb, device, key, known);
  }
  RadioStateThread.State state() { return session().state(); }
  String summary() { return session().summary(); }
  RadioCapabilities capabilities() { return session().capabilities(); }
  RadioModel model() { return session().model(); }
  RadioStatus status() { return session().status(); }
  boolean controlReady() { return session().controlReady(); }
  boolean controlConfigured() { return session().controlConfigured(); }
  String configuredDeviceKey() { return session().configuredDeviceKey(); }
  String validatedDeviceKey() { return session().validatedDeviceKey(); }
  long generation() { return session().generation(); }
  boolean isCurrent(long generation) { return session().isCurrent(generation); }
  boolean commitInitialization(
      long generation, String key, RadioStatus before, boolean expected, String detail)
      throws Exception {
    return session().commitInitialization(generation, key, before, expected, detail);
  }
  boolean validated() { return session().validated(); }
  void close() { session().close(); }

  /**
   * The cadence is reset before the session is invalidated, and the value from the session's
   * invalidate() is returned to the caller.
   */
  long invalidateConnection() {
    connection.resetCadence();
    return session().invalidate();
  }
  void disconnect(String summary) throws Exception {
    session().disconnectUninterruptibly(summary);
  }
  /**
   * Control readiness is always cleared. With clearIdentity, the status is also nulled and the
   * configured marker dropped.
   */
  void markControlUnavailable(boolean clearIdentity) {
    session().setControlReady(false);
    if (clearIdentity) { session().updateStatus(null); session().clearConfigured(); }
  }
  void applyControlStatus(RadioStatus status) {
    session().updateStatus(status);
    // A null status, or one that is not operationally configured, leaves control not ready.
    session().setControlReady(status != null && status.isOperationallyConfigured());
  }
  void clearConfiguredControl() { session().clearConfigured(); }
  void markConfiguredControl(String deviceKey) { session().markConfigured(deviceKey); }
  boolean reserveTransmit(String summary) throws Exception {
    return session().reserveTransmit(summary);
  }
  void transition(RadioStateThread.State state, String summary) throws Exception {
    session().transition(state, summary);
  }
  boolean closed() { return session().isClosed(); }

  List<UsbDevice> usbDevices() { return paths.usbDevices(); }
  List<AudioDeviceInfo> rxDevices() { return paths.rxDevices(); }
  List<AudioDeviceInfo> txDevices() { return paths.txDevices(); }
  RadioPathSnapshot pathSnapshot() {
    // Each call builds new copies of the current path lists.
    return new RadioPathSnapshot(paths.usbDevices(), paths.rxDevices(), paths.txDevices());
  }
  UsbDevice selectedUsb(int position) { return paths.selectedUsb(position); }
  AudioDeviceInfo selectedRx(int position) { return paths.selectedRx(position); }
  AudioDeviceInfo selectedTx(int position) { return paths.selectedTx(position); }
  DeviceEnumerationGuard.Result<UsbDevice> refreshUsb(UsbManager manager) { return paths.refreshUsb(manager); }
  RadioPathCoordinator.AudioInventory refreshAudio(
      Activity activity, AudioManager audioManager) { return paths.refreshAudio(activity, audioManager); }
  String noteEnumerationResult(boolean usb, String problem) {
    return paths.noteEnumerationResult(usb, problem);
  }
  boolean refreshDue(long now, long interval) { return paths.refreshDue(now, interval); }
  boolean audioCallbackRegistered() { return paths.audioCallbackRegistered(); }
  void setAudioCallbackRegistered(boolean registered) { paths.setAudioCallbackRegistered(registered); }

  void attachReceiveLoop(FtxReceiveLoop loop) {
    // An earlier, different loop is stopped before it is replaced. Attaching the same loop again
    // leaves it running, and attaching null stops and detaches the old one.
    if (receiveLoop != null && receiveLoop != loop) receiveLoop.stop();
    receiveLoop = loop;
  }
  void startReceive() { if (receiveLoop != null) receiveLoop.start(); }
  void stopReceive() { if (receiveLoop != null) receiveLoop.stop(); }
  void wakeReceive() { if (receiveLoop != null) receiveLoop.wake(); }
  boolean receiveRunning() { return receiveLoop != null && receiveLoop.isRunning(); }
  boolean sleepReceiveWhileAllowed(long delay) throws InterruptedException {
    return receiveLoop != null && receiveLoop.sleepWhileAllowed(delay);
  }

  void setControlTransportReady(boolean ready) { connection.setControlTransportReady(ready); }
  boolean controlTransportReady() { return connection.controlTransportReady(); }
  boolean probeInFlight() { return connection.probeInFlight(); }
  boolean statusPollInFlight() { return connection.statusPollInFlight(); }
  boolean beginProbe(long now, long interval) { return connection.beginProbe(now, interval); }
  void finishProbe() { connection.finishProbe(); }
  boolean beginStatusPoll(long now, long interval) { return connection.beginStatusPoll(now, interval); }
  void finishStatusPoll() { connection.finishStatusPoll(); }
  void notePollSuccess() { connection.notePollSuccess(); }
  int notePollFailure() { return connection.notePollFailure(); }
  void resetConnectionCadence() {
    connection.resetCadence();
    // The connection reset happens outside this monitor; only the frequency and band clearing is
    // locked.
    synchronized (this) { frequencyHz = 0; supportedBands.clear(); }
  }
  synchronized Snapshot applyStatus(RadioStatus status, List<RadioBand> discovered) {
    // Only a positive reported frequency overwrites the stored one, so a status without a
    // frequency keeps the last known value.
    if (status != null && status.frequencyHz != null && status.frequencyHz > 0) {
      frequencyHz = status.frequencyHz;
    }
    // A non-null list replaces the bands, dropping nulls and duplicates and keeping first-seen
    // order; null keeps the previous bands. Example: [A, A, null, B] becomes [A, B].
    if (discovered != null) {
      supportedBands.clear();
      for (RadioBand discoveredBand : discovered) {
        if (discoveredBand != null && !supportedBands.contains(discoveredBand)) {
          supportedBands.add(discoveredBand);
        }
      }
    }
    RadioBand band = RadioBand.fromFrequency(frequencyHz);
    // The band of the current frequency is then appended if missing, so the tuned band always
    // appears in the list even when discovery omitted it.
    if (band != null && !supportedBands.contains(band)) supportedBands.add(band);
    return snapshot();
  }
  synchronized void noteFrequency(long hz) {
    // Negative input is clamped to 0. Bands are only ever added here, never removed.
    frequencyHz = Math.max(0, hz);
    RadioBand band = RadioBand.fromFrequency(frequencyHz);
    if (band != null && !supportedBands.contains(band)) supportedBands.add(band);
  }
  /**
   * Holding this monitor keeps the frequency and band list consistent with each other in the
   * result.
   */
  synchronized Snapshot snapshot() {
    return new Snapshot(
        connection.session().state(), connection.session().status(), frequencyHz, supportedBands,
        connection.controlTransportReady(), connection.probeInFlight(),
        connection.statusPollInFlight(), connection.consecutivePollFailures());
  }
}
