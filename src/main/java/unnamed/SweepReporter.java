package unnamed;

/**
 * Source of the radio's status line for a sweep point, read once the carrier is verified on the
 * transmit path so the point's record shows what the radio reported while it was keyed.
 */
public interface SweepReporter {
    String currentStatus();
}
