/*
 * Mutable holder for one TrackedFutureTask in its public session field.
 */
package unnamed;

public final class RadioSessionHolder {
    public TrackedFutureTask session;
}
