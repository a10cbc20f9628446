package unnamed;

/**
 * The activity's TX cycle history (MainActivity.cycleHistory): its store is the log of what the
 * current TX cycle has recorded, which the status snapshot copies under the log's lock.
 */
public class CycleHistory {
    public final CycleLog store = new CycleLog();
}
