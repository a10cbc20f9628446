package unnamed;

/**
 * Failure callback of queued work, picked by kind. Kind 3 belongs to one save of a
 * LikelihoodSaver: the failure goes back to the saver with the save's sequence number, so a
 * late report of an older save cannot release a newer one.
 */
public final class IndexedCallback implements ErrorLogger2 {
    public final int kind;
    public final Object owner;
    public final long sequence;

    public IndexedCallback(LikelihoodSaver saver, long sequence, int kind) {
        this.kind = kind;
        this.owner = saver;
        this.sequence = sequence;
    }

    @Override
    public final void log(String message, Throwable throwable) {
        switch (kind) {
            case 3:
                ((LikelihoodSaver) owner).onSaveFailed(sequence,
                        throwable != null ? throwable : new IllegalStateException(message));
                return;
            default:
                throw new IllegalStateException("Unknown callback kind " + kind);
        }
    }
}
