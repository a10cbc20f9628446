package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * The radio line of the operating card and the hunter's recovery state: the radio's own detail
 * text, the assist level it runs at, the QSOs left suspended that the hunter panel offers to
 * resume, the QSO saved last, and whether operating is locked.
 */
public final class OperatingStatus {
    /** A String; empty when the radio has nothing to add. */
    public final Object radioDetail;
    /** An OperatingMode. */
    public final Object assist;
    /** A List of the suspended QSOs, oldest first; never null. */
    public final Object suspended;
    /** The QsoRecord2 saved last, or null when nothing was saved in this session. */
    public final Object lastSaved;
    /** While locked, the card disables its answer, resume, log and primary buttons. */
    public final boolean locked;

    public OperatingStatus(String radioDetail, OperatingMode assist, List suspended, QsoRecord2 lastSaved,
            boolean locked) {
        this.radioDetail = radioDetail == null ? "" : radioDetail;
        this.assist = assist;
        // A copy, so the card keeps showing the list it was rendered from.
        this.suspended = suspended == null ? new ArrayList<>() : new ArrayList<>(suspended);
        this.lastSaved = lastSaved;
        this.locked = locked;
    }
}
