package unnamed;

import java.util.function.Consumer;

/**
 * The QRZ logbook sync's error sink (QrzConfigGuard.errors): kind 14 records each skipped or
 * failed upload in the sync's feedback log.
 */
public final class FeedbackHandler implements Consumer<Object> {
    public final int kind;
    public final DensityHolder feedback;

    public FeedbackHandler(int kind, DensityHolder feedback) {
        this.kind = kind;
        this.feedback = feedback;
    }

    @Override
    public void accept(Object message) {
        feedback.record(String.valueOf(message));
    }
}
