package unnamed;

/**
 * What a location map needs to look up activation locations inside its visible bounds: the
 * controller that runs the lookup (a DataRefresher), the catalog items to search (an ItemList) and
 * the observer's position (a LatLon). ActivationLocationsTask casts each field to that type.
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
