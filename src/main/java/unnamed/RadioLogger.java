package unnamed;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The PSKReporter live monitor: while enabled it keeps one MQTT subscription for the station's
 * callsign and mode, and hands each received spot to its worker thread. The subscription's
 * handler (a LogbookRepository holding the client reference, the callsign and this monitor) is
 * what the MQTT tasks report back to; a report from a client that is no longer current is
 * dropped through {@link #isAccepted}.
 */
public final class RadioLogger {
    public final StateBridge bridge;
    public final SessionHost dispatcher;
    // Spots are merged into the logbook's spot log on this thread, off the main thread.
    public final Handler worker;
    public final AtomicReference<MqttClient> current = new AtomicReference<>();
    public volatile boolean enabled;
    // "CALL|MODE" of the running subscription; "" when none runs.
    public volatile String lastCallsign = "";
    // The callsign of the subscription started last; null once it has been flushed.
    public volatile String pendingCall;
    // The delayed session check (TaskRunnable5) scheduled after a settings change, or null.
    public volatile TaskRunnable5 pendingTimer;
    // The badge text shown beside the spot counts.
    public volatile String statusText = "";
    // The state line for diagnostics.
    public volatile String status = "stopped";

    public RadioLogger(StateBridge bridge, SessionHost dispatcher) {
        this.bridge = bridge;
        this.dispatcher = dispatcher;
        HandlerThread thread = new HandlerThread("pskreporter-spots");
        thread.start();
        this.worker = new Handler(thread.getLooper());
    }

    /** True while the given callsign and client are those of the running subscription. */
    public boolean isAccepted(String callsign, MqttClient client) {
        MqttClient running = current.get();
        String call = callsign == null ? "" : callsign.trim().toUpperCase(Locale.US);
        return enabled && client != null && client == running && client.clientId.equals(call);
    }

    /**
     * The running subscription's MQTT session ended by itself (its task's cleanup, handed to the
     * main thread while isAccepted still holds): the monitor forgets it, so the next refreshState
     * starts a new one, and the state lines say that it ended. A session replaced meanwhile
     * changes nothing.
     */
    public void commit(String callsign, MqttClient client) {
        if (!current.compareAndSet(client, null)) {
            return;
        }
        lastCallsign = "";
        if (callsign != null && callsign.equals(pendingCall)) {
            pendingCall = null;
        }
        status = "ended " + callsign;
        statusText = "PSK disconnected";
    }

    /**
     * Schedules the session check (TaskRunnable5 kind 28) on the main thread, as its callers ask
     * after a settings change and at the spots badge's periodic refresh: the subscription follows
     * the callsign and mode, and one that ended is started again.
     */
    public void flush() {
        bridge.post(pendingTimer = new TaskRunnable5(28, this));
    }

    /**
     * Ends the running subscription, if any, and forgets the pending one. Its sockets are closed on
     * the worker thread, so a blocked read does not hold the caller.
     */
    private void endSession() {
        MqttClient client = current.getAndSet(null);
        pendingCall = null;
        lastCallsign = "";
        if (client != null) {
            client.running.set(false);
            worker.post(new MqttSessionTask(client, 0));
        }
        status = enabled ? "idle" : "stopped";
    }

    /**
     * The shutdown hook's step: turns the monitor off first, so a refresh racing with it cannot
     * start a new subscription, then ends the running one.
     */
    public void stop() {
        enabled = false;
        endSession();
    }

    /**
     * Brings the subscription in line with the settings: none while disabled or without a
     * callsign, and a new one when the callsign or mode changed since it was started.
     */
    public void refreshState() {
        if (!enabled) {
            endSession();
            return;
        }
        String callsign = dispatcher.ownCallsign().trim().toUpperCase(Locale.US);
        if (callsign.isEmpty()) {
            endSession();
            status = "no callsign";
            statusText = "PSK waiting for callsign";
            return;
        }
        FtMode mode = dispatcher.currentMode();
        String key = callsign + "|" + mode.label;
        MqttClient running = current.get();
        if (running != null && running.running.get() && key.equals(lastCallsign)) {
            return;
        }
        endSession();
        AtomicReference<MqttClient> reference = new AtomicReference<>();
        LogbookRepository handler = new LogbookRepository(reference, callsign, this);
        MqttClient client = new MqttClient(callsign, mode, handler);
        reference.set(client);
        client.running.set(true);
        current.set(client);
        lastCallsign = key;
        pendingCall = callsign;
        status = "connecting " + key;
        Thread session = new Thread(new MqttSessionTask(client, 1), "pskreporter-mqtt");
        session.setDaemon(true);
        session.start();
    }
}
