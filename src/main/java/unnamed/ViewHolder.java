package unnamed;

/** Holds the logbook view that a deferred form update looks the callsign up in. */
public final class ViewHolder {
    public final LogbookView view;

    public ViewHolder(LogbookView view) {
        this.view = view;
    }
}
