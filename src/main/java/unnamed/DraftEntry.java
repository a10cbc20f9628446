package unnamed;

/**
 * The pending QSO the status panel shows first (the QSO log queue's oldest pending entry): its
 * record and its card state (0 review, 1 saving, 2 saved, 3 discarding).
 */
public class DraftEntry {
    public final QsoRecord2 record;
    public final int state;

    public DraftEntry(QsoRecord2 record, int state) {
        this.record = record;
        this.state = state;
    }

    /** One line that changes whenever the entry shown changes, e.g. "K1ABC|20m|1700000000000|state:0". */
    public String summary() {
        return record.callsign + "|" + record.bandName + "|" + record.endMillis + "|state:" + state;
    }
}
