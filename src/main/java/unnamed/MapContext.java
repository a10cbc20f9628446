package unnamed;

/**
 * What a location map needs to look up the activations inside its visible bounds: the dialog
 * controller that runs the lookup, the list of items to search and the observer's origin.
 */
public final class MapContext {
    public final Object dialogController;
    public final Object items;
    public final Object origin;

    public MapContext(Object dialogController, Object items, Object origin) {
        this.dialogController = dialogController;
        this.items = items;
        this.origin = origin;
    }
}
