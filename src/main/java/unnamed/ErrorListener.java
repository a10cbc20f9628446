package unnamed;

/**
 * A handle on something registered with a job, released with dispose.
 */
public interface ErrorListener {
    void dispose();
}
