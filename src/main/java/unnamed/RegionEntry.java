package unnamed;

/** One region of a bundled region catalog: its display name and the area it covers. */
public final class RegionEntry {
    public final String name;
    public final GeoArea area;

    public RegionEntry(String name, GeoArea area) {
        this.name = name;
        this.area = area;
    }
}
