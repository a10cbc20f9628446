package unnamed;

/**
 * The work a confirmed action leaves for later, run once the operator's own callsign is confirmed
 * (DialogAction's default case).
 */
public interface FollowUpTask extends Runnable {
}
