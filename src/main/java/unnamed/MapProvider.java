/*
 * Selectable map tile providers, each carrying a stable id, a name for display and the layer info
 * that describes its tiles.
 */
package unnamed;

public enum MapProvider {
    /**
     * The one entry given null layer info, so code reading tileSource has to handle null for it.
     */
    AUTOMATIC("automatic", "Automatic", null),
    BKG_TOPPLUS("bkg-topplus", "BKG TopPlusOpen", MapLayerInfo.BKG_TOPPLUS),
    LUXEMBOURG_TOPOMAP("luxembourg-topomap", "Geoportail.lu Topographic", MapLayerInfo.LUXEMBOURG_TOPOMAP),
    OPEN_TOPO_MAP("open-topo-map", "OpenTopoMap", MapLayerInfo.OPEN_TOPO_MAP),
    USGS("usgs", "USGS The National Map", MapLayerInfo.USGS),
    NRCAN("nrcan", "Natural Resources Canada", MapLayerInfo.NRCAN),
    AUSTRALIA("australia", "Geoscience Australia National Base Map", MapLayerInfo.AUSTRALIA),
    AUSTRIA("austria", "basemap.at", MapLayerInfo.AUSTRIA),
    NETHERLANDS("netherlands", "Kadaster / PDOK BRT", MapLayerInfo.NETHERLANDS),
    FRANCE("france", "IGN Plan v2", MapLayerInfo.FRANCE),
    SPAIN("spain", "IGN España Base", MapLayerInfo.SPAIN),
    CZECHIA("czechia", "ČÚZK ZTM", MapLayerInfo.CZECHIA),
    ESTONIA("estonia", "Estonian Land and Spatial Development Board", MapLayerInfo.ESTONIA),
    TAIWAN("taiwan", "Taiwan NLSC EMAP5", MapLayerInfo.TAIWAN);


    public final String displayName;
    public final MapLayerInfo tileSource;
    /**
     * Lower-case hyphenated key, distinct from the constant name, e.g. open-topo-map for
     * OPEN_TOPO_MAP.
     */
    public final String id;

    MapProvider(String id, String displayName, MapLayerInfo tileSource) {
        this.id = id;
        this.displayName = displayName;
        this.tileSource = tileSource;
    }
}
