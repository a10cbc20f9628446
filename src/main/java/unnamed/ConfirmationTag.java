package unnamed;

import java.util.Collections;
import java.util.List;

/**
 * Outcome of a step that may or may not be confirmed. A save carries its outcome and a label (the
 * reason when unconfirmed); a watch alert carries the rare entities heard and the bands they are
 * still needed on. EMPTY is the alert with nothing to report.
 */
public final class ConfirmationTag {
    public static final ConfirmationTag EMPTY = new ConfirmationTag(Collections.emptyList(), Collections.emptyList());

    public final SaveOutcome status;
    public final String label;
    public final List rare;
    public final List workedBand;

    public ConfirmationTag(SaveOutcome status, String label) {
        this.status = status;
        this.label = label;
        this.rare = Collections.emptyList();
        this.workedBand = Collections.emptyList();
    }

    public ConfirmationTag(List rare, List workedBand) {
        this.status = SaveOutcome.SAVED;
        this.label = "";
        this.rare = Collections.unmodifiableList(rare);
        this.workedBand = Collections.unmodifiableList(workedBand);
    }

    /** A save that was not confirmed, with the reason. */
    public static ConfirmationTag unconfirmed(String reason) {
        return new ConfirmationTag(SaveOutcome.UNCONFIRMED, reason);
    }
}
