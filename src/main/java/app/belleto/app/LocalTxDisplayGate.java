package app.belleto.app;

import java.util.concurrent.atomic.AtomicBoolean;

/** Lets only the first non-empty batch of audio frames claim the local transmit display. */
final class LocalTxDisplayGate {
    private final AtomicBoolean published = new AtomicBoolean();

    boolean claimAudioFrames(int frameCount) {
        // Counts of zero or less never claim. Across all threads, only one call ever returns true
        // for this gate.
        return frameCount > 0 && published.compareAndSet(false, true);
    }
}
