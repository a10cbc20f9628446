package unnamed;

import java.util.function.Consumer;

/**
 * Receives the outcome of a pending-QSO recovery: a ConfirmationTag, confirmed or carrying the
 * reason it could not be confirmed.
 */
public interface RecoveryCallback extends Consumer {
}
