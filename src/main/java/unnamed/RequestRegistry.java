package unnamed;

/**
 * The request registry of the scheduler-scopes form of RadioOperatingController (its fourth
 * slot, built with the IO scopes). That form only keeps it; nothing in the tree registers a
 * request with it yet, so it has no members.
 */
public final class RequestRegistry {
}
