package unnamed;

/**
 * State shared through this object by the code that reads and writes its fields; the code that
 * builds and fills it is not part of this tree yet, so every field starts unset.
 */
public class DecodeContext {
    public Object frequencies;
    /** The operating context decodes are applied to: mode, band and the receive queue's generation. */
    public FtMode mode;
    public Band band;
    public long generation;

    /** Records a new operating context; jobs captured under the old one are no longer current. */
    public synchronized void update(FtMode mode, Band band, long generation) {
        this.mode = mode;
        this.band = band;
        this.generation = generation;
    }

    /**
     * Whether job was captured under the context that holds now: same mode, same queue generation
     * and, where both are known, the same band.
     */
    public synchronized boolean isCurrent(DecodeJob job) {
        return job.mode == mode && job.generation == generation
                && (band == null || job.band == null || job.band == band);
    }

    /** The post-TX recovery the job was captured with; a window not watched for it counts as clean. */
    public PostTxRecovery recoveryFor(DecodeJob job) {
        return job.recovery != null ? job.recovery : PostTxRecovery.NOT_TRACKED;
    }
}
