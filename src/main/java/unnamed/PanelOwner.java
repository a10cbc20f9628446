package unnamed;

/**
 * The owner of the QSO views' listener: the operating UI binding, through whose bridge the
 * listener reaches the station settings, the current mode and the radio queue.
 */
public class PanelOwner {
    public final ActivityBinding ui;

    public PanelOwner(ActivityBinding ui) {
        this.ui = ui;
    }
}
