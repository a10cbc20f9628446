package unnamed;

/**
 * Lets go of something held while a pending entry was journalled (a lock, a reservation); run
 * whether or not the journal write succeeded.
 */
public interface ReleaseHandle {
    void release();
}
