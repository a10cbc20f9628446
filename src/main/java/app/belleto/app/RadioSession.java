/*
 * Keeps one USB radio controller and its control transport open for the selected device, confines
 * their use to a RadioStateThread worker, and layers configuration and validation flags on top.
 * Callers route work through call, run or runUninterruptibly so that controller(),
 * commitInitialization and connection teardown run on that worker, and owner-thread checks reject
 * any other thread. Volatile fields (controller, model, status, flags and keys) let other threads
 * read snapshots. Initialization results are published only while the validation generation they
 * observed is still current, and invalidate clears everything derived from validation. Closing
 * disconnects first and then shuts the worker down.
 */
package app.belleto.app;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.io.IOException;

/** Owns the radio controller, its control transport and validation state on the radio state thread. */
final class RadioSession implements AutoCloseable {
    interface EventSink {
        void log(String message);
    }

    /**
     * Single worker that performs every mutation below; transport and deviceKey are not volatile
     * because only that thread touches them.
     */
    private final RadioStateThread owner = new RadioStateThread();
    private final RadioConnectionValidation validation = new RadioConnectionValidation();
    private final EventSink events;

    private RadioControlTransport transport;
    private volatile RadioController controller;
    private String deviceKey;
    private volatile RadioModel model = RadioModel.UNKNOWN;
    private volatile RadioStatus status;
    private volatile boolean controlReady;
    private volatile String configuredDeviceKey;
    private volatile String validatedDeviceKey;

    RadioSession(EventSink events) {
        // A null sink is replaced by a no-op, so logging never needs a null check.
        this.events = events != null ? events : message -> {};
    }

    <T> T call(RadioStateThread.Operation<T> operation) throws Exception { return owner.call(operation); }
    void run(RadioStateThread.Command command) throws Exception { owner.run(command); }
    void runUninterruptibly(RadioStateThread.Command command) throws Exception { owner.runUninterruptibly(command); }
    boolean isOwnerThread() { return owner.isOwnerThread(); }
    boolean isClosed() { return owner.isClosed(); }
    RadioStateThread.State state() { return owner.state(); }
    String summary() { return owner.summary(); }
    void transition(RadioStateThread.State next, String reason) throws Exception {
        owner.transition(next, reason);
    }

    /**
     * The check and the set run as one task on the worker, so two racing callers cannot both
     * reserve; the result is false unless the state is exactly RX.
     */
    boolean reserveTransmit(String reason) throws Exception {
        return owner.transitionIf(RadioStateThread.State.RX,
                RadioStateThread.State.TX_RESERVED, reason);
    }



    /**
     * An open controller is reused when the selected key matches the key it was opened for. Any
     * other key closes the current connection first, so at most one transport is open at a time.
     * Must run on the worker thread.
     */
    RadioController controller(UsbManager usbManager, UsbDevice device,
                               String selectedKey, RadioModel knownModel)
            throws IOException {
        requireOwnerThread("acquired");
        if (device == null || selectedKey == null || selectedKey.isEmpty()) {
            throw new IOException("No radio USB control device is selected.");
        }
        if (controller != null && selectedKey.equals(deviceKey)) {
            return controller;
        }

        // This also clears the configured key and the ready flag, so a newly opened device starts
        // unconfigured.
        closeConnectionOnOwnerThread();

        RadioDriverDescriptor descriptor =
                RadioControllerRegistry.descriptorFor(device, knownModel);
        RadioControlTransport opened = descriptor.openTransport(usbManager, device);
        // Fields are assigned only after the controller is built; if creation throws, the fresh
        // transport is closed and the session keeps no connection.
        try {
            RadioController created = descriptor.createController(opened);
            transport = opened;
            controller = created;
            deviceKey = selectedKey;
            model = created.model();
            events.log("Radio session opened persistent "
                    + model.label + " controller and control transport: " + selectedKey);
            return created;
        } catch (IOException | RuntimeException e) {
            opened.close();
            throw e;
        }
    }

    RadioCapabilities capabilities() {
        RadioController active = controller;
        // With no open controller, capabilities come from the last known model, which is UNKNOWN
        // after invalidate.
        return active != null ? active.capabilities() : RadioCapabilities.forModel(model);
    }

    RadioModel model() { return model; }
    RadioStatus status() { return status; }

    void updateStatus(RadioStatus next) {
        status = next;
        // A null status, or one reporting UNKNOWN, leaves the previously learned model in place.
        if (next != null && next.model != RadioModel.UNKNOWN) model = next.model;
    }

    /**
     * Being configured is not enough here: the validation object must also report validated.
     * controlConfigured exposes the raw flag alone.
     */
    boolean controlReady() { return controlReady && validation.validated(); }
    boolean controlConfigured() { return controlReady; }
    void setControlReady(boolean ready) { controlReady = ready; }
    String configuredDeviceKey() { return configuredDeviceKey; }
    String validatedDeviceKey() { return validatedDeviceKey; }

    void markConfigured(String key) {
        configuredDeviceKey = key;
        controlReady = true;
    }

    void clearConfigured() {
        configuredDeviceKey = null;
        controlReady = false;
    }

    long generation() { return validation.generation(); }
    boolean isCurrent(long observedGeneration) {
        return validation.isCurrent(observedGeneration);
    }

    boolean markValidated(long observedGeneration, String key) {
        boolean accepted = validation.markValidated(observedGeneration);
        if (accepted) validatedDeviceKey = key;
        return accepted;
    }

    /**
     * Publishes an initialization candidate only if its validation generation
     * is still current.
     */
    boolean commitInitialization(long observedGeneration, String key,
                                 RadioStatus initializedStatus, boolean settingsValid,
                                 String reason) throws Exception {
        // A stale generation returns false before anything is written. With valid settings the key
        // is marked configured, then validated, then the state moves to RX; if markValidated
        // rejects the generation, false is returned and the configured flag stays set. Invalid
        // settings clear both keys and drop to DISCONNECTED. The transition runs inline because
        // this is already the worker thread.
        requireOwnerThread("initialized");
        if (!validation.isCurrent(observedGeneration)) return false;
        updateStatus(initializedStatus);
        if (settingsValid) {
            markConfigured(key);
            if (!markValidated(observedGeneration, key)) return false;
            // RX is reachable from DISCONNECTED, RECOVERING, TX_RESERVED or RX itself; from
            // TX_ACTIVE this transition throws.
            owner.transition(RadioStateThread.State.RX, reason);
        } else {
            clearConfigured();
            validatedDeviceKey = null;
            owner.transition(RadioStateThread.State.DISCONNECTED, reason);
        }
        return true;
    }

    boolean validated() { return validation.validated(); }

    /**
     * The status is cleared before the model is reset, because updateStatus(null) alone keeps the
     * old model. The returned value is passed through from validation.invalidate.
     */
    long invalidate() {
        clearConfigured();
        validatedDeviceKey = null;
        updateStatus(null);
        model = RadioModel.UNKNOWN;
        return validation.invalidate();
    }

    /**
     * Teardown and the DISCONNECTED transition run as one worker task, and the caller waits for it
     * even when interrupted. DISCONNECTED is legal from every state.
     */
    void disconnectUninterruptibly(String reason) throws Exception {
        owner.runUninterruptibly(() -> {
            closeConnectionOnOwnerThread();
            owner.transition(RadioStateThread.State.DISCONNECTED, reason);
        });
    }

    /**
     * Nulls every connection field before closing the old transport, so the session is already
     * empty when the close is attempted. validatedDeviceKey and the validation generation are left
     * as they are.
     */
    private void closeConnectionOnOwnerThread() {
        requireOwnerThread("closed");
        RadioControlTransport previous = transport;
        String previousKey = deviceKey;
        transport = null;
        controller = null;
        deviceKey = null;
        configuredDeviceKey = null;
        controlReady = false;
        if (previous != null) {
            previous.close();
            events.log("Radio session closed controller and control transport: "
                    + (previousKey != null ? previousKey : "unknown"));
        }
    }

    private void requireOwnerThread(String action) {
        if (!owner.isOwnerThread()) {
            throw new IllegalStateException(
                    "Radio session may only be " + action + " by its owner thread.");
        }
    }

    @Override
    public void close() {
        try {
            // If the worker is already closed, runUninterruptibly throws and the message is
            // logged; the finally block still shuts the executor down.
            disconnectUninterruptibly("session closed");
        } catch (Exception e) {
            events.log("Radio session close failed: " + e.getMessage());
        } finally {
            owner.close();
        }
    }
}
