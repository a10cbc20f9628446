package unnamed;

/**
 * An open helper that hands its work to another one (Room's delegating open helper, as the
 * auto-closing helper is): the helper underneath, which callers unwrap to reach the real
 * database.
 */
public interface Lifecycle {
    SqlDatabase getDelegate();
}
