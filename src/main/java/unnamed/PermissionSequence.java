package unnamed;

import app.belleto.app.MainActivity;

/**
 * Startup steps that follow the audio permission result. After close() every method does nothing.
 */
public final class PermissionSequence implements AutoCloseable {
    public final ActivitySession host;
    public boolean started;
    public boolean permissionPending;
    public boolean closed;
    /**
     * Set by the one-time startup (ModeChangeAction kind 8) before its steps run. It is kept apart
     * from started, which only guards the radio services that the startup goes on to start.
     */
    public boolean startupRun;

    public PermissionSequence(ActivitySession host) {
        this.host = host;
    }

    public final void handlePermissionDenied() {
        MainActivity activity = host.activity;
        if (!closed) {
            // The denial message shows only while the dispatcher still reports no permission.
            // Recording is disabled either way.
            if (!((ActivityBinding) activity.services.dispatcher).hasRecordPermission()) {
                ((ActivityBinding) activity.services.dispatcher).showMessage(
                        "Record audio permission was denied. Receive and transmit audio remain unavailable."
                );
            }

            // Without the permission nothing can be recorded: the receive audio stays paused.
            ((ActivityBinding) activity.services.dispatcher).bridge.activity.audio.pause();
            // Radio services still start after a denial unless the permission has been granted
            // meanwhile.
            if (!((ActivityBinding) activity.services.dispatcher).hasRecordPermission()) {
                startRadioServices();
            }
        }
    }

    /** The startup's audio step once the record permission is held: the radio services start. */
    public final void startAudio() {
        startRadioServices();
    }

    public final void startRadioServices() {
        // started makes a second call do nothing, so services start at most once.
        if (!closed && !started) {
            started = true;
            ((ActivityBinding) host.activity.services.dispatcher).showStatus(
                    "Startup permission sequence complete; starting radio services."
            );

            DelayedRunner runner = host.activity.delayedRunner;
            if (runner != null) {
                runner.start();
            }

            ReceiveLoop receiveLoop = host.activity.receiver;
            if (receiveLoop != null) {
                synchronized (receiveLoop) {
                    Thread worker = receiveLoop.worker;
                    // Under the loop's lock, running is set first. A missing or dead worker is
                    // then started fresh, and a live one is interrupted.
                    if (worker == null || !worker.isAlive()) {
                        receiveLoop.running = true;
                        receiveLoop.startWorker();
                    } else {
                        receiveLoop.running = true;
                        worker.interrupt();
                    }
                }
            }
            // The startup work is done: the startup gate opens, and the radio refresh that a
            // resume held back meanwhile is made up (ActivityRef kind 25).
            host.activity.startupGate.startup.run();
        }
    }

    @Override
    public final void close() {
        closed = true;
    }
}
