package unnamed;

/**
 * Adds no members to RadioSessionBase.
 */
public interface TuneSession extends RadioSessionBase {
}
