package unnamed;

/**
 * Receive audio paused while the screen is away: the cleanup pauses it, the return resumes it.
 * Audio work asks isPaused() before it handles a block.
 */
public final class AudioPauseGate {
    private volatile boolean paused;

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public boolean isPaused() {
        return paused;
    }
}
