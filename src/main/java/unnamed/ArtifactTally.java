package unnamed;

/**
 * Counts what one pass of legacy-artifact migration did, over every directory it was given:
 * files copied into private storage, files already there, and files that could not be copied.
 */
public class ArtifactTally {
    public int copied;
    public int alreadyPresent;
    public int failed;

    public final synchronized void recordCopied() {
        copied++;
    }

    public final synchronized void recordAlreadyPresent() {
        alreadyPresent++;
    }

    public final synchronized void recordFailed() {
        failed++;
    }

    @Override
    public synchronized String toString() {
        return "copied=" + copied + " present=" + alreadyPresent + " failed=" + failed;
    }
}
