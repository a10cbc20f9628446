package unnamed;

import java.util.HashSet;

/**
 * The manual QSO saves still being written, one process-wide queue on the application. Readers
 * and writers hold the queue's own monitor, so a save added while an activation is being ended is
 * seen consistently.
 */
public final class ManualSaveQueue {
    public final HashSet<Object> pending = new HashSet<>();
}
