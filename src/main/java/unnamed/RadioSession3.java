/*
 * Tracks one radio connection: the open USB control port, a committed and pending sequence number,
 * active and last tags, and the rig model taken from the latest profile. Each method that changes
 * state brackets its work with markActive and markIdle on the shared hub. The sequence counter is
 * guarded by its own monitor. Each nextSequence starts a new sequence and wipes the per-sequence
 * state, and claimSequence succeeds only for the number just committed. Closing the session and
 * its controller runs through the RadioCommandQueue's worker thread.
 */
package unnamed;

/** Single-owner radio session whose close is checked against the owner thread. */
public final class RadioSession3 implements AutoCloseable {
    public final SequenceTracker sequence;
    public final LogForwarder logger;
    public final RadioCommandQueue transportThread;
    public UsbCatPort controller;
    public volatile String activeTag, lastTag;
    public final RuntimeServiceHub lock = new RuntimeServiceHub(22);
    public volatile RadioStatus2 profile;
    public volatile RigModel state;
    public volatile boolean ready; public volatile RadioControl2 transport; public String controllerName;
    public RadioSession3(LogForwarder logger) {
        state = RigModel.UNKNOWN;
        SequenceTracker sequence = new SequenceTracker();
        // A pending value of -1 means no sequence is claimed; nextSequence resets it to this
        // value.
        sequence.pending = -1L;
        this.sequence = sequence;
        this.logger = logger;
        transportThread = new RadioCommandQueue(new SessionCloser(this), new ActionConsumer3(19, logger));
    }

    public void applyProfile(RadioStatus2 capabilities) {
        lock.markActive();
        try {
            profile = capabilities;
            // A profile whose mode is UNKNOWN, or a null profile, keeps the rig model already set.
            if (capabilities != null && capabilities.mode != RigModel.UNKNOWN) {
                state = capabilities.mode;
            }
        } finally {
            lock.markIdle();
        }
    }

    @Override
    public void close() {
        RadioCommandQueue thread = transportThread;
        try {
            // Any failure of the recovery run is only logged, and the queue is closed in the
            // finally block either way.
            thread.runRecovery(new SessionCloser(this));
        } catch (Exception e) {
            logger.write("Radio session close failed: " + e.getMessage());
        } finally {
            thread.close();
        }
    }

    public void clearTags() {
        lock.markActive();
        try {
            lastTag = null;
            ready = false;
        } finally {
            lock.markIdle();
        }
    }

    /**
     * The owner-thread check comes before the lock and before any field is cleared.
     */
    public void closeController() {requireOwnerThread("closed");
        lock.markActive();
        try {
            // The port and its name are captured before the fields are nulled, so the close and
            // the log line still have them.
            UsbCatPort controller = this.controller;
            String name = controllerName;
            this.controller = null;
            transport = null;
            controllerName = null;
            lastTag = null;
            ready = false;
            if (controller != null) {
                controller.close();
                logger.write("Radio session closed controller and control transport: " + (name == null ? "unknown" : name));
            }
        } finally {
            lock.markIdle();
        }
    }

    /**
     * Example: with committed at 4, this returns 5 and sets pending back to -1. It then drops both
     * tags and the profile. The model is reset explicitly because applyProfile(null) leaves it
     * unchanged.
     */
    public long nextSequence() {
        lock.markActive();
        try {
            long next;
            SequenceTracker sequence = this.sequence;
            synchronized (sequence) {
                sequence.committed++;
                sequence.pending = -1L;
                next = sequence.committed;
            }
            clearTags();
            activeTag = null;
            applyProfile(null);
            state = RigModel.UNKNOWN;
            return next;
        } finally {
            lock.markIdle();
        }
    }

    /**
     * A claim matches only the latest committed number: after nextSequence returns 5, claiming 5
     * sets pending to 5 and the active tag, while claiming 4 returns false and leaves the tag
     * unchanged.
     */
    public boolean claimSequence(long sequence, String start) {
        lock.markActive();
        try {
            boolean claimed;
            SequenceTracker sequence1 = this.sequence;
            synchronized (sequence1) {
                if (sequence != sequence1.committed) {
                    claimed=false;
                } else {
                    sequence1.pending = sequence;
                    claimed=true;
                }
            }
            if (claimed) {
                // The tag is written after the monitor is released, under the hub bracket only.
                activeTag = start;
            }
            return claimed;
        } finally {
            lock.markIdle();
        }
    }

    public void requireOwnerThread(String action) {
        RadioCommandQueue callback = transportThread;
        if (Thread.currentThread()!=callback.workerThread) {
            SpotClient.raiseStateMessage(CodeUtils.concatThree("Radio session may only be ", action, " by its owner thread."));
        }
    }
}
