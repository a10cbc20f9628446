/*
 * Lets only one finite operating operation run, gating each start on the radio session, the band
 * state, an operation filter and the current USB radio. startOperation runs the checks, stops the
 * Hunter when asked, marks the handler busy and hands a TaskRunnable6 to the background queue.
 * busy is reset here only when that hand-off fails. close marks the handler unusable.
 */
package unnamed;

import android.hardware.usb.UsbDevice;

/**
 * Starts one finite operating operation at a time and hands it to a
 * background queue.
 */
public final class ThrottleHandler implements AutoCloseable {

    public final TxCoordinator radioSession;
    public final QsoSession bandState;
    public final FtModeController hunterControl;
    public final OperatorPanel logger;

    /**
     * Volatile so checks from other threads see the current values without locking.
     */
    public volatile boolean busy;
    public volatile boolean closed;

    public ThrottleHandler(
            TxCoordinator radioSession,
            QsoSession bandState,
            FtModeController hunterControl,
            OperatorPanel logger) {
        this.radioSession = radioSession;
        this.bandState = bandState;
        this.logger = logger;
        this.hunterControl = hunterControl;
    }

    @Override
    public void close() {
        // After close, startOperation returns false silently.
        closed = true;
        busy = false;
    }

    /** Reports whether a new finite operating operation may start. */
    public boolean canStart() {
        // Requires all of: not closed, neither this handler nor the radio session busy, band state
        // inactive, and the session worker reporting not available.
        return !closed && !busy && !radioSession.isBusy()
                && !bandState.isActive()
                && !radioSession.worker.isAvailable();
    }

    public boolean startWithBandMode(FtMode mode, Band band, String operation) {
        // A missing band or mode is reported to the operator, and nothing starts.
        if (band == null || mode == null) {
            logger.emitMessage(operation
                    + " blocked: select a band and digital mode first.");
            return false;
        }
        // The frequency comes from the band for that mode, and the Hunter is not stopped.
        return startOperation(
                band.frequencyFor(mode), operation, false);
    }

    /**
     * Starts the requested operating operation on the background queue.
     *
     * @param frequencyHz requested frequency; nothing starts unless it is positive
     * @param operation   operation name used in messages
     * @param stopHunter  stops the Hunter worker before the operation starts
     */
    public  boolean startOperation(
            long frequencyHz,
            String operation,
            boolean stopHunter) {
        if (closed) {
            return false;
        }
        // For a Hunter-stopping start, the full canStart check also applies. A plain start only
        // checks the busy flags.
        if (busy || radioSession.isBusy()
                || stopHunter && !canStart()) {
            logger.emitMessage(operation
                    + " blocked: another operating operation is active.");
            return false;
        }
        Config hunter;
        // A non-positive frequency or an operation refused by the filter ends silently, without a
        // message.
        if (frequencyHz <= 0L || !((ModeChangeGuard)
                ((DecodeMatcher) logger.theme).filter).isAllowed(
                operation)) {
            return false;
        }

        // Binds the operation to the USB device attached now. A missing device or a non-current
        // identity blocks it as a changed connection.
        UsbDevice device = ((UsbHost) logger.context).owner
                .getUsbDevice();
        ReferenceCache expected = device == null ? null
                : new ReferenceCache(
                (RadioSession) logger.dimens,
                (RuntimeServiceHub) logger.controller,
                device,
                ActivityBinding.deviceIdentity(device));
        if (expected == null || !expected.isCurrent()) {
            logger.emitMessage(operation
                    + " blocked: radio connection changed.");
            return false;
        }

        // The Hunter is stopped only after all checks pass, so a blocked start leaves it running.
        if (stopHunter) {
            try {
                hunter = (Config) logger.txSession;
                hunter.run();
            } catch (RuntimeException | LinkageError exception) {
                logger.emitMessage(operation
                        + " blocked: Hunter could not be stopped.");
                return false;
            }
        }
        // The event is recorded before the hand-off, even if queueing later fails.
        radioSession.recordEvent(operation, true);
        // Set before submitting, so calls made while the task is being queued see the handler
        // busy.
        busy = true;
        try {
            ReferenceCache expectedDevice = expected;
            // The task carries the device snapshot, frequency and operation name. A false result
            // means the queue rejected it.
            boolean accepted = ((DecodeMatcher) logger.gpsState).test(
                    new TaskRunnable6(
                            this,
                            expectedDevice,
                            frequencyHz,
                            operation,
                            10));
            if (accepted) {
                return true;
            }
            // A rejected hand-off releases busy so another operation can start.
            busy = false;
            logger.emitMessage(operation
                    + " failed: background queue unavailable.");
            return false;
        } catch (RuntimeException | LinkageError exception) {
            // An exception during the hand-off also releases busy and reports the exception
            // message.
            busy = false;
            logger.emitMessage(operation + " failed: "
                    + exception.getMessage());
            return false;
        }
    }

}
