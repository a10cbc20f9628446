package unnamed;

/**
 * Runs once a dialog shown through the DialogManager is gone, whether it was dismissed or could not
 * be shown at all.
 */
public interface DismissCallback extends Runnable {
}
