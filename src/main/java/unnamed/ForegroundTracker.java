package unnamed;

/**
 * State shared through this object by the code that reads and writes its fields; the code that
 * builds and fills it is not part of this tree yet, so every field starts unset.
 */
public class ForegroundTracker {
    public boolean started;
    public boolean enabled;
    public Owner owner;
    /** True while paused; reason says what last paused or resumed it. */
    public boolean paused;
    public String reason;

    /** Pauses the tracked work and keeps the reason. */
    public synchronized void pause(String reason) {
        this.paused = true;
        this.reason = reason;
    }

    /**
     * What the tracker follows: the automatic sequencer, whose setting (automatic replies on)
     * decides on the first foreground whether the tracked work resumes or stays paused.
     */
    public static final class Owner {
        public final AutoSequencer settings;

        public Owner(AutoSequencer settings) {
            this.settings = settings;
        }
    }

    /** Resumes the tracked work and keeps the reason. */
    public synchronized void resume(String reason) {
        this.paused = false;
        this.reason = reason;
    }
}
