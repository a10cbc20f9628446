/*
 * Keeps a PSKReporter MQTT spot stream and a periodic status refresh in step with internet
 * connectivity and the host's callsign and mode. startInternetMonitor reads the current online
 * state and registers a default-network callback whose events are posted through the host to
 * updateInternetState. That method resumes or pauses polling only when the state flips.
 * ensureStream builds one client per callsign and mode key, and posted listener events are dropped
 * once that key changes. A failure clears the client and schedules a delayed retry back into
 * ensureStream while online, and stopInternetMonitor unregisters the callback and cancels both
 * timers.
 */
package app.belleto.app;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.util.Locale;

final class SpotMonitorCoordinator {
  /**
   * Network and client listener events reach the coordinator only through post, so their state
   * changes run wherever the host executes posted runnables.
   */
  interface Host {
    String callsign();
    DigitalMode mode();
    boolean monitorReady();
    boolean internetAvailable();
    void observeSpot(PskReporterSpot spot);
    void availabilityChanged(boolean detected, String status);
    void refreshStatus();
    void diagnostic(String message);
    void post(Runnable runnable);
    void postDelayed(Runnable runnable, long delayMillis);
    void removeCallback(Runnable runnable);
    void pauseActivityPolling();
    void resumeActivityPolling();
  }

  private final Activity activity;
  private final Host host;
  private final long retryMillis;
  private final long refreshMillis;

  /**
   * Holds the callsign, a bar, then the mode label of the current stream, or empty when none; for
   * example " k1abc " becomes "K1ABC|" followed by the label.
   */
  private volatile String key = "";
  private volatile PskReporterMqttClient client;
  private volatile boolean mqttAvailable;
  private volatile boolean online;
  private volatile String status = "Spots 0";
  /**
   * Kept so a pending task can be handed back to removeCallback when cancelled.
   */
  private Runnable retryTask;
  private Runnable refreshTask;
  private ConnectivityManager.NetworkCallback networkCallback;

  SpotMonitorCoordinator(
      Activity activity,
      Host host,
      long retryMillis,
      long refreshMillis) {
    this.activity = activity;
    this.host = host;
    this.retryMillis = retryMillis;
    this.refreshMillis = refreshMillis;
  }

  void startInternetMonitor() {
    // Startup always runs resumePolling or pausePolling, even though no transition happened, so
    // the stream and timers match the initial state.
    online = host.internetAvailable();
    if (online) resumePolling("startup");
    else pausePolling("startup");
    ConnectivityManager manager =
        (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    // Prevents a second registration, but a repeat call still re-runs the startup polling branch
    // above.
    if (manager == null || networkCallback != null) return;
    networkCallback = new ConnectivityManager.NetworkCallback() {
      @Override public void onAvailable(Network network) {
        host.post(() -> updateInternetState(host.internetAvailable(), "network available"));
      }

      @Override public void onCapabilitiesChanged(
          Network network,
          NetworkCapabilities capabilities) {
        // Capability events count as online only when the network is both internet-capable and
        // validated; onAvailable and onLost ask the host instead.
        boolean present = capabilities != null
            && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        host.post(() -> updateInternetState(present, "network capabilities"));
      }

      @Override public void onLost(Network network) {
        host.post(() -> updateInternetState(host.internetAvailable(), "network lost"));
      }
    };
    try {
      manager.registerDefaultNetworkCallback(networkCallback);
    } catch (RuntimeException ex) {
      host.diagnostic("Internet monitor registration failed: " + ex.getMessage());
    }
  }

  void stopInternetMonitor() {
    ConnectivityManager manager =
        (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    // The field is cleared before unregistering, so a later startInternetMonitor can register
    // again even if unregister throws.
    ConnectivityManager.NetworkCallback callback = networkCallback;
    networkCallback = null;
    if (manager != null && callback != null) {
      try {
        manager.unregisterNetworkCallback(callback);
      } catch (RuntimeException ex) {
        host.diagnostic("Internet monitor unregister failed: " + ex.getMessage());
      }
    }
    cancelRetry();
    cancelRefresh();
    host.pauseActivityPolling();
  }

  void ensureStream() {
    if (!host.monitorReady()) return;
    if (!online) {
      stopStream();
      host.refreshStatus();
      return;
    }
    String callsign = host.callsign().trim().toUpperCase(Locale.US);
    if (callsign.isEmpty()) {
      stopStream();
      setAvailability(false, "SPOTS set call");
      return;
    }
    DigitalMode mode = host.mode();
    String requestedKey = callsign + "|" + mode.label;
    // The same key with a live client is a no-op; after handleOffline nulls the client, the same
    // key reconnects.
    if (requestedKey.equals(key) && client != null) return;

    stopStream();
    key = requestedKey;
    cancelRetry();
    setAvailability(false, "SPOTS connecting");
    // A one-element array lets the listener compare against the client object that is created only
    // after the listener; it is filled before start().
    final PskReporterMqttClient[] self = new PskReporterMqttClient[1];
    PskReporterMqttClient newClient = new PskReporterMqttClient(
        callsign,
        mode,
        new PskReporterMqttClient.Listener() {
          @Override public void onConnected(String topic) {
            host.post(() -> {
              // Each listener captures the key it was created for, so events for a call or mode
              // that was since replaced fail this check and are dropped. Error and close events
              // also require their own client to still be the current one.
              if (!requestedKey.equals(key)) return;
              cancelRetry();
              setAvailability(true, "MQTT live");
              host.diagnostic("PSKReporter monitor subscribed: " + topic);
            });
          }

          @Override public void onSpot(PskReporterSpot spot) {
            host.post(() -> {
              if (requestedKey.equals(key)) host.observeSpot(spot);
            });
          }

          @Override public void onError(String message) {
            host.post(() -> {
              if (!requestedKey.equals(key) || client == null || client != self[0]) return;
              handleOffline(requestedKey, client, "SPOTS offline");
              host.diagnostic("PSKReporter monitor offline: " + message);
            });
          }

          @Override public void onClosed() {
            host.post(() -> {
              if (requestedKey.equals(key) && client != null && client == self[0]) {
                handleOffline(requestedKey, client, "SPOTS offline");
              }
            });
          }
        });
    client = newClient;
    self[0] = newClient;
    newClient.start();
  }

  /**
   * Clearing key before stopping the old client makes any late events from it fail the listeners'
   * key checks.
   */
  void stopStream() {
    cancelRetry();
    PskReporterMqttClient old = client;
    client = null;
    key = "";
    mqttAvailable = false;
    if (old != null) old.stop();
  }

  /**
   * A null text is stored and reported as an empty string.
   */
  void setAvailability(boolean available, String text) {
    mqttAvailable = available;
    status = text == null ? "" : text;
    host.availabilityChanged(available, status);
  }

  /**
   * Updates the status text without notifying the host.
   */
  void noteStatus(String value) {
    status = value == null ? "" : value;
  }

  boolean online() {
    return online;
  }

  boolean mqttAvailable() {
    return mqttAvailable;
  }

  String status() {
    return status;
  }

  private void handleOffline(
      String expectedKey,
      PskReporterMqttClient source,
      String nextStatus) {
    // Leaves the key in place so the retry targets the same call and mode, and ensureStream
    // reconnects because the client is now null.
    if (!expectedKey.equals(key)) return;
    if (source != null && client == source) client = null;
    setAvailability(false, nextStatus);
    scheduleRetry(expectedKey);
  }

  private void scheduleRetry(String expectedKey) {
    cancelRetry();
    // No retry is queued while offline; resumePolling calls ensureStream directly when
    // connectivity returns.
    if (!online) return;
    retryTask = () -> {
      // Skips the retry if the call or mode changed, or if a connection went live in the meantime.
      if (!expectedKey.equals(key) || mqttAvailable) return;
      retryTask = null;
      if (!online) return;
      setAvailability(false, "SPOTS retrying");
      ensureStream();
    };
    host.postDelayed(retryTask, retryMillis);
  }

  private void cancelRetry() {
    if (retryTask != null) host.removeCallback(retryTask);
    retryTask = null;
  }

  private void scheduleRefresh() {
    cancelRefresh();
    // Reschedules itself after each run, so the refresh repeats every refreshMillis until
    // cancelRefresh. It runs both online and offline, because both polling paths start it.
    refreshTask = () -> {
      refreshTask = null;
      host.refreshStatus();
      scheduleRefresh();
    };
    host.postDelayed(refreshTask, refreshMillis);
  }

  private void cancelRefresh() {
    if (refreshTask != null) host.removeCallback(refreshTask);
    refreshTask = null;
  }

  void updateInternetState(boolean available, String reason) {
    // A repeated state only refreshes the status, so duplicate network events do not tear down or
    // rebuild the stream.
    if (online == available) {
      host.refreshStatus();
      return;
    }
    online = available;
    if (available) resumePolling(reason);
    else pausePolling(reason);
  }

  private void resumePolling(String reason) {
    // Set here too because startInternetMonitor calls this directly without going through
    // updateInternetState.
    online = true;
    host.diagnostic("Internet available: resuming spot polling (" + reason + ")");
    host.refreshStatus();
    ensureStream();
    scheduleRefresh();
    host.resumeActivityPolling();
  }

  private void pausePolling(String reason) {
    online = false;
    host.diagnostic("Internet unavailable: pausing spot polling (" + reason + ")");
    stopStream();
    cancelRetry();
    host.pauseActivityPolling();
    host.refreshStatus();
    // The status refresh keeps running while offline, so the display keeps updating even with the
    // stream stopped.
    scheduleRefresh();
  }
}
