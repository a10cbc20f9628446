/*
 * Holds a map camera's centre latitude, longitude, zoom and lock flag, and converts between
 * coordinates and world pixels with the Web Mercator projection. The static helpers map longitude
 * and latitude to pixels at a scale of 256 times 2 to the zoom, and back again. screenToLatLng
 * offsets from the centre's world pixel by the screen point's distance from the view centre.
 * fitBounds and zoomAt work out a new centre and zoom and commit them through setState, which
 * clamps every value.
 */
package unnamed;

import java.util.List;

public final class MapCamera {
    public double latitude;
    public double longitude;
    public boolean locked;
    public double zoom;

    public MapCamera(double d, double d2, double d3, boolean z) {
        this.latitude = d;
        this.longitude = d2;
        this.zoom = d3;
        this.locked = z;
    }

    /**
     * Linear in longitude: -180 maps to 0 and 180 to scale, so at scale 256 longitude 0 gives 128.
     */
    public static double longitudeToX(double longitude, double scale) {
        return ((longitude + 180.0d) / 360.0d) * scale;
    }

    public static double latitudeToY(double latitude, double scale) {
        // Latitude is clamped to about ±85.05°, where the square Mercator world ends, because y
        // grows without bound toward the poles; latitude 0 gives half the scale, and north gives
        // smaller y.
        double radians = Math.toRadians(Math.max(-85.05112878d, Math.min(85.05112878d, latitude)));
        double tan = Math.tan(radians);
        return (1.0d - (Math.log((1.0d / Math.cos(radians)) + tan) / 3.141592653589793d)) * 0.5d * scale;
    }

    /**
     * Java's % keeps the sign of the dividend, so the value first lies in (-360, 360) and is then
     * folded into [-180, 180]; 540 gives 180 and -190 gives 170.
     */
    public static double normalizeLongitude(double longitude) {
        double degrees = longitude % 360.0d;
        if (degrees > 180.0d) {
            degrees -= 360.0d;
        }
        return degrees < -180.0d ? degrees + 360.0d : degrees;
    }

    /**
     * Zoom 0 gives a 256-pixel world and each zoom step doubles it, so zoom 2 gives 1024.
     */
    public static double zoomToScale(double zoom) {
        return Math.pow(2.0d, zoom) * 256.0d;
    }

    public static GeoCoordinate pixelToLatLng(double worldX, double worldY, double scale) {
        double lon = normalizeLongitude(((worldX / scale) * 360.0d) - 180.0d);
        // Inverse Mercator, latitude = atan(sinh(π − 2π·y/scale)); y at half the scale gives
        // latitude 0.
        double lat = Math.toDegrees(Math.atan(Math.sinh(3.141592653589793d - ((worldY * 6.283185307179586d) / scale))));
        return new GeoCoordinate(Math.max(-85.05112878d, Math.min(85.05112878d, lat)), lon);
    }

    public GeoCoordinate screenToLatLng(double x, double y, int width, int height) {
        double scale = zoomToScale(this.zoom);
        return pixelToLatLng((longitudeToX(this.longitude, scale) + x) - (width * 0.5d), (latitudeToY(this.latitude, scale) + y) - (height * 0.5d), scale);
    }

    /**
     * Centres on the areas and picks a zoom that keeps each edge within 40% of the view size
     * (width i, height i2) from the centre; nothing changes while locked, or for a null or empty
     * list, or a non-positive size.
     */
    public void fitBounds(ReadOnlyList mapGeoBounds, int i, int i2) {
        if (this.locked || mapGeoBounds == null) {
            return;
        }
        List items = mapGeoBounds.items;
        if (items.isEmpty() || i <= 0 || i2 <= 0) {
            return;
        }
        double sumSinLon = 0.0d;
        double sumCosLon = 0.0d;
        double sumLat = 0.0d;
        for (GeoArea area : (List<GeoArea>) items) {
            double radians = Math.toRadians((area.minLon + area.maxLon) * 0.5d);
            sumSinLon += Math.sin(radians);
            sumCosLon += Math.cos(radians);
            sumLat += (area.minLat + area.maxLat) * 0.5d;
        }
        // Circular mean of the longitudes, so areas around the antimeridian average correctly
        double centerLon;
        // When the unit vectors cancel, as with area centres at 0° and 180°, the mean has no
        // direction, so the first area's centre is used.
        if (Math.hypot(sumSinLon, sumCosLon) < 1.0E-9d) {
            centerLon = (((GeoArea) items.get(0)).minLon + ((GeoArea) items.get(0)).maxLon) * 0.5d;
        } else {
            centerLon = Math.toDegrees(Math.atan2(sumSinLon, sumCosLon));
        }
        double centerLat = sumLat / items.size();
        double centerY = latitudeToY(centerLat, 256.0d);
        double spanX = 0.0d;
        double spanY = 0.0d;
        // Spans are half-extents from the centre at scale 256 (zoom 0); longitude differences are
        // wrapped, so an edge across the antimeridian counts the short way round.
        for (GeoArea area : (List<GeoArea>) items) {
            spanX = Math.max(Math.max(spanX, (Math.abs(normalizeLongitude(area.minLon - centerLon)) / 360.0d) * 256.0d), (Math.abs(normalizeLongitude(area.maxLon - centerLon)) / 360.0d) * 256.0d);
            spanY = Math.max(Math.max(spanY, Math.abs(latitudeToY(area.maxLat, 256.0d) - centerY)), Math.abs(latitudeToY(area.minLat, 256.0d) - centerY));
        }
        // Zoom is log2(0.4·size/span) for the tighter of the two axes, capped at 8; width 1000
        // with spanX 25 gives log2(16) = 4. The 1e-9 floor keeps a single point from dividing by
        // zero, and the result is unlocked.
        setState(centerLat, centerLon, Math.min(8.0d, Math.min(Math.log((i * 0.4d) / Math.max(spanX, 1.0E-9d)) / Math.log(2.0d), Math.log((i2 * 0.4d) / Math.max(spanY, 1.0E-9d)) / Math.log(2.0d))), false);
    }

    /**
     * Latitude is clamped to the Mercator limit, longitude is wrapped and zoom is held in [1, 16].
     */
    public void setState(double latitude, double longitude, double zoom, boolean locked) {
        this.latitude = Math.max(-85.05112878d, Math.min(85.05112878d, latitude));
        this.longitude = normalizeLongitude(longitude);
        this.zoom = Math.max(1.0d, Math.min(16.0d, zoom));
        this.locked = locked;
    }

    /**
     * Scales by factor d (2 adds one zoom level) about the map point under screen (d2, d3), then
     * moves the centre so that point lands at screen (d4, d5); a non-positive factor or view size
     * does nothing.
     */
    public void zoomAt(double d, double d2, double d3, double d4, double d5, int i, int i2) {
        if (d > 0.0d && i > 0 && i2 > 0) {
            GeoCoordinate anchor = screenToLatLng(d2, d3, i, i2);
            double d6 = Math.max(1.0d, Math.min(16.0d, (Math.log(d) / Math.log(2.0d)) + this.zoom));
            double dZoomToScale = zoomToScale(d6);
            // The new centre is the anchor's pixel at the new scale minus the target's offset from
            // the view centre, the reverse of screenToLatLng.
            GeoCoordinate center = pixelToLatLng(longitudeToX(anchor.longitude, dZoomToScale) - (d4 - (i * 0.5d)), latitudeToY(anchor.latitude, dZoomToScale) - (d5 - (i2 * 0.5d)), dZoomToScale);
            // The view is left locked, so fitBounds will not move it afterwards.
            setState(center.latitude, center.longitude, d6, true);
        }
    }

    public MapCamera() {
    }
}
