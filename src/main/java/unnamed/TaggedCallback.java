package unnamed;

/**
 * The persistence lifecycle's callback that the persistence form of RadioOperatingController
 * hands to its PersistenceScheduler, which keeps it without calling it; so it declares no members.
 */
public interface TaggedCallback {
}
