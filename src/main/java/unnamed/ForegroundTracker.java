package unnamed;

/**
 * State shared through this object by the code that reads and writes its fields; the code that
 * builds and fills it is not part of this tree yet, so every field starts unset.
 */
public class ForegroundTracker {
    public boolean started;
    public boolean enabled;
    public Object owner;
    /** True while paused; reason says what last paused or resumed it. */
    public boolean paused;
    public String reason;

    /** Pauses the tracked work and keeps the reason. */
    public synchronized void pause(String reason) {
        this.paused = true;
        this.reason = reason;
    }

    /** Resumes the tracked work and keeps the reason. */
    public synchronized void resume(String reason) {
        this.paused = false;
        this.reason = reason;
    }
}
