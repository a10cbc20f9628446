package unnamed;

import java.util.Collections;
import java.util.List;

/**
 * One tile layer of the map: its cache key, the credit shown in the map's attribution line, and
 * the area it covers. Regional layers cover one country (or a few boxes of it); OPEN_TOPO_MAP
 * covers the whole world and is the fallback of automatic selection.
 */
public final class MapLayerInfo implements MapTileSource {
    public static final MapLayerInfo BKG_TOPPLUS = new MapLayerInfo("bkg-topplus",
            "https://sgx.geodatenzentrum.de/wmts_topplus_open/tile/1.0.0/web/default/WEBMERCATOR/{z}/{y}/{x}.png",
            "BKG TopPlusOpen", false, new double[]{47.2, 55.1, 5.8, 15.1});
    public static final MapLayerInfo LUXEMBOURG_TOPOMAP = new MapLayerInfo("luxembourg-topomap",
            "https://wmts1.geoportail.lu/opendata/wmts/topo/GLOBAL_WEBMERCATOR_4_V3/{z}/{x}/{y}.png",
            "Geoportail.lu", false, new double[]{49.4, 50.2, 5.7, 6.6});
    public static final MapLayerInfo OPEN_TOPO_MAP = new MapLayerInfo("open-topo-map",
            "https://tile.opentopomap.org/{z}/{x}/{y}.png",
            "OpenTopoMap (CC-BY-SA) / OpenStreetMap", false, null);
    public static final MapLayerInfo USGS = new MapLayerInfo("usgs",
            "https://basemap.nationalmap.gov/arcgis/rest/services/USGSTopo/MapServer/tile/{z}/{y}/{x}",
            "USGS The National Map", false,
            new double[]{24.4, 49.4, -125.0, -66.9, 51.0, 72.0, -170.0, -129.0, 18.9, 22.3, -160.3, -154.8});
    public static final MapLayerInfo NRCAN = new MapLayerInfo("nrcan",
            "https://maps-cartes.services.geo.ca/server2_serveur2/rest/services/BaseMaps/CBMT_CBCT_GEOM_3857/MapServer/tile/{z}/{y}/{x}",
            "Natural Resources Canada", false, new double[]{41.7, 83.2, -141.0, -52.6});
    public static final MapLayerInfo AUSTRALIA = new MapLayerInfo("australia",
            "https://services.ga.gov.au/gis/rest/services/NationalBaseMap/MapServer/tile/{z}/{y}/{x}",
            "Geoscience Australia", false, new double[]{-43.7, -10.6, 113.3, 153.6});
    public static final MapLayerInfo AUSTRIA = new MapLayerInfo("austria",
            "https://mapsneu.wien.gv.at/basemap/geolandbasemap/normal/google3857/{z}/{y}/{x}.png",
            "basemap.at", false, new double[]{46.4, 49.1, 9.5, 17.2});
    public static final MapLayerInfo NETHERLANDS = new MapLayerInfo("netherlands",
            "https://service.pdok.nl/brt/achtergrondkaart/wmts/v2_0/standaard/EPSG:3857/{z}/{x}/{y}.png",
            "Kadaster / PDOK", false, new double[]{50.7, 53.6, 3.3, 7.3});
    public static final MapLayerInfo FRANCE = new MapLayerInfo("france",
            "https://data.geopf.fr/wmts?SERVICE=WMTS&REQUEST=GetTile&VERSION=1.0.0&LAYER=GEOGRAPHICALGRIDSYSTEMS.PLANIGNV2&STYLE=normal&TILEMATRIXSET=PM&TILEMATRIX={z}&TILEROW={y}&TILECOL={x}&FORMAT=image/png",
            "IGN", false, new double[]{41.3, 51.1, -5.2, 9.6});
    public static final MapLayerInfo SPAIN = new MapLayerInfo("spain",
            "https://www.ign.es/wmts/ign-base?SERVICE=WMTS&REQUEST=GetTile&VERSION=1.0.0&LAYER=IGNBaseTodo&STYLE=default&TILEMATRIXSET=GoogleMapsCompatible&TILEMATRIX={z}&TILEROW={y}&TILECOL={x}&FORMAT=image/jpeg",
            "IGN España", false, new double[]{35.9, 43.8, -9.4, 3.4, 27.6, 29.5, -18.2, -13.4});
    public static final MapLayerInfo CZECHIA = new MapLayerInfo("czechia",
            "https://ags.cuzk.cz/arcgis1/rest/services/ZTM_WM/MapServer/tile/{z}/{y}/{x}",
            "ČÚZK", false, new double[]{48.5, 51.1, 12.1, 18.9});
    public static final MapLayerInfo ESTONIA = new MapLayerInfo("estonia",
            "https://tiles.maaamet.ee/tm/tms/1.0.0/kaart@GMC/{z}/{x}/{-y}.png",
            "Maa- ja Ruumiamet", false, new double[]{57.5, 59.7, 21.7, 28.2});
    public static final MapLayerInfo TAIWAN = new MapLayerInfo("taiwan",
            "https://wmts.nlsc.gov.tw/wmts/EMAP5/default/GoogleMapsCompatible/{z}/{y}/{x}",
            "NLSC", false, new double[]{21.9, 25.3, 120.0, 122.0});
    /**
     * The NWS weather radar overlay drawn over the base map (MapView.radarLayer), not a base map
     * itself. Its frames change every few minutes, so its tiles are short-lived; the cache's
     * blocked-key pruning matches its keys by the "nws-radar-" prefix. It covers the United
     * States, Alaska, Hawaii and Puerto Rico.
     */
    public static final MapLayerInfo NWS_RADAR = new MapLayerInfo("nws-radar-reflectivity",
            "https://mesonet.agron.iastate.edu/cache/tile.py/1.0.0/nexrad-n0q-900913/{z}/{x}/{y}.png",
            "NWS NEXRAD via Iowa Environmental Mesonet", true,
            new double[]{24.4, 49.4, -125.0, -66.9, 51.0, 72.0, -170.0, -129.0, 18.9, 22.3, -160.3, -154.8,
                    17.8, 18.6, -67.3, -65.2});

    /**
     * Order of automatic selection: small countries before the larger ones whose boxes contain
     * them (Luxembourg and the Netherlands before Germany and France), the contiguous United
     * States before Canada, whose box reaches below the border.
     */
    private static final MapLayerInfo[] REGIONAL = {
            LUXEMBOURG_TOPOMAP, NETHERLANDS, CZECHIA, AUSTRIA, ESTONIA, TAIWAN, BKG_TOPPLUS, FRANCE, SPAIN,
            USGS, NRCAN, AUSTRALIA};

    /** Key of the layer's tiles in the cache, as in "usgs/7/36/49". */
    public final String id;
    /**
     * The provider's tile address with {z}, {x} and {y} in it; {-y} counts rows from the south
     * (TMS) instead of the north.
     */
    public final String template;
    public final String attribution;
    /** Layers whose tiles change often are kept 5 minutes instead of 30 days. */
    public final boolean shortLived;
    /**
     * Covered boxes, four values each: south, north, west and east in degrees. Null covers the
     * whole world.
     */
    private final double[] bounds;

    private MapLayerInfo(String id, String template, String attribution, boolean shortLived, double[] bounds) {
        this.id = id;
        this.template = template;
        this.attribution = attribution;
        this.shortLived = shortLived;
        this.bounds = bounds;
    }

    /** Whether the point lies in one of the layer's boxes; edges count as inside. */
    public boolean covers(double latitude, double longitude) {
        if (bounds == null) {
            return true;
        }
        for (int i = 0; i + 3 < bounds.length; i += 4) {
            if (latitude >= bounds[i] && latitude <= bounds[i + 1]
                    && longitude >= bounds[i + 2] && longitude <= bounds[i + 3]) {
                return true;
            }
        }
        return false;
    }

    /**
     * The layer for automatic selection at one Web Mercator tile: the first regional layer that
     * covers the tile's centre, else OPEN_TOPO_MAP. x wraps around the world as in tile keys.
     */
    public static MapLayerInfo of(int zoom, int x, int y) {
        double size = (double) (1L << zoom);
        double wrappedX = ((x % size) + size) % size;
        double longitude = (wrappedX + 0.5) / size * 360.0 - 180.0;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * (y + 0.5) / size))));
        for (MapLayerInfo layer : REGIONAL) {
            if (layer.covers(latitude, longitude)) {
                return layer;
            }
        }
        return OPEN_TOPO_MAP;
    }

    /** The one tile this layer draws at (zoom, x, y); x wraps around the world. */
    @Override
    public List<String> urlsFor(int zoom, int x, int y) {
        int size = 1 << zoom;
        int wrappedX = ((x % size) + size) % size;
        String url = template.replace("{z}", Integer.toString(zoom))
                .replace("{x}", Integer.toString(wrappedX))
                .replace("{-y}", Integer.toString(size - 1 - y))
                .replace("{y}", Integer.toString(y));
        return Collections.singletonList(url);
    }

    @Override
    public String toString() {
        return id;
    }
}
