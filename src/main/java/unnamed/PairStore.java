package unnamed;

/**
 * The store behind SwitchDispatcher's default kind: it holds the insert adapter that the default
 * kind writes one row through (DatabaseInsertAdapter's default kind is the operator_station_state
 * insert, which binds a RowRecord).
 */
public class PairStore {
    public final DatabaseInsertAdapter cache;

    public PairStore(DatabaseInsertAdapter cache) {
        this.cache = cache;
    }
}
