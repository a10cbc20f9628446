package unnamed;

/**
 * Tags a decode batch with the source it came from before the batch goes into the decode history
 * (DecodeBatch's third value is the batch's label; "late-completion-preview" is one).
 */
public class DecodeAnnotator {
    public final AppSettings settings;

    public DecodeAnnotator(AppSettings settings) {
        this.settings = settings;
    }

    /** A copy of batch labelled with source; the same batch when it already carries that label. */
    public DecodeBatch annotate(DecodeBatch batch, String source) {
        if (batch == null || source == null || source.equals(batch.frequency)) {
            return batch;
        }
        return new DecodeBatch(batch.mode, batch.startedAt, source, batch.messages, batch.origin);
    }
}
