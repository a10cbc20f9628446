package unnamed;

/** The title the logbook map shows for one area of a layer, kept apart from its counts. */
public final class LayerLabel {
    public final String key;
    public final String title;

    public LayerLabel(String key, String title) {
        this.key = key;
        this.title = title == null ? key : title;
    }
}
