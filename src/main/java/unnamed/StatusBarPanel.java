package unnamed;

/**
 * The status strip as its tap listener sees it (ClickDispatcher2 kind 15): owner is the binder
 * that fills the strip, which opens the time authority on a tap.
 */
public final class StatusBarPanel {
    public final StationStatusBinder owner;

    public StatusBarPanel(StationStatusBinder owner) {
        this.owner = owner;
    }
}
