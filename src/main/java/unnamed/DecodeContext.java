package unnamed;

/**
 * State shared through this object by the code that reads and writes its fields; the code that
 * builds and fills it is not part of this tree yet, so every field starts unset.
 */
public class DecodeContext {
    public Object frequencies;

    /** The post-TX recovery the job was captured with; a window not watched for it counts as clean. */
    public PostTxRecovery recoveryFor(DecodeJob job) {
        return job.recovery != null ? job.recovery : PostTxRecovery.NOT_TRACKED;
    }
}
