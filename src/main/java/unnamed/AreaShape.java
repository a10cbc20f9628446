package unnamed;

/**
 * The outline of one worked-area key ("US-NY", or a DXCC entity number such as "291") with its
 * display name, as read from the area shape resources.
 */
public final class AreaShape {
    public final String key;
    public final String name;
    public final GeoArea geometry;

    public AreaShape(String key, String name, GeoArea geometry) {
        this.key = key;
        this.name = name;
        this.geometry = geometry;
    }
}
