package unnamed;

/**
 * The transmit dialog as the receive step sees it (MainActivity.components.dialog): whether it is
 * showing, in which case the slot picker is left alone, and the one-line summary of the
 * transmission it shows, which the status bar repeats once a response was applied.
 */
public final class TxDialogState {
    public volatile boolean visible;
    public volatile String summary = "";
}
