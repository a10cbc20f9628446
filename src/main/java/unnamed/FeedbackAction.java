package unnamed;

import java.util.function.Consumer;

/**
 * The QRZ logbook sync's event sink (QrzConfigGuard.events): kind 7 writes each upload event to
 * the sync's feedback log.
 */
public final class FeedbackAction implements Consumer<Object> {
    public final int kind;
    public final DensityHolder feedback;

    public FeedbackAction(int kind, DensityHolder feedback) {
        this.kind = kind;
        this.feedback = feedback;
    }

    @Override
    public void accept(Object message) {
        feedback.log(String.valueOf(message));
    }
}
