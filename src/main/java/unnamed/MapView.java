/*
 * Renders an interactive slippy map on a canvas. It draws tile bitmaps handed over through
 * tileState and retainedTiles, then green and orange area layers, night bands derived from the
 * sun's position, great-circle paths from the observer to spots, terrain horizon wedges, spot
 * markers, zoom buttons and an attribution strip. setData filters the spots, builds the four night
 * circles, frames the camera and then calls syncRenderers. syncRenderers copies the camera, view
 * size and offline flag into the tile and radar loaders, then invalidates. Touch handling moves
 * the shared viewport camera for drags and pinches and reports it through viewportListener, while
 * taps open spot dialogs or call the area listeners. release tears everything down once and sets
 * closed, after which setData, the loader updates and touch handling do nothing.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BiConsumer;

/// Zoom/pan slippy map that draws decoded tile bitmaps and vector overlays onto a canvas.
public final class MapView extends View {

    /**
     * Draws tile bitmaps; bitmap filtering smooths a tile when it is scaled into a destination
     * rectangle of a different size.
     */
    public final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Shared paint for every shape, outline and fallback marker. Each drawing step sets the style
     * and colour it needs, while stroke width, cap and join carry over from earlier steps unless
     * reset. Steps that change alpha put it back to 255 so later steps start opaque.
     */
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Bold text for the zoom button glyphs, the attribution line and the offline banner; size,
     * colour and alignment are set at each use.
     */
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Look-up by spot id, rebuilt by setData from the same valid spots that go into spots. When
     * two spots share an id, the later one wins here while both stay in the list.
     */
    public final LinkedHashMap<String, Spot2> spotsById = new LinkedHashMap<String, Spot2>();
    /**
     * Base-map loader, reached through its delegate cast to TileLoader. Every use checks it for
     * null.
     */
    public SessionAdapter tileLayer;
    /**
     * Second tile loader, refreshed alongside the base map in syncRenderers and released in
     * release.
     */
    public TileLayer radarLayer;
    /**
     * Placed tiles to draw. primary gives the base tiles, secondary the layers whose attributions
     * are listed in the corner, and provider decides whether the word Automatic is added.
     */
    public TileState tileState = new TileState(Collections.emptyList(), Collections.emptyList(),
            MapProvider.AUTOMATIC);
    /**
     * Tiles drawn over the primary tiles; missing or recycled bitmaps are skipped, and a non-empty
     * list adds a radar credit to the attribution line.
     */
    public List<MapTilePlacement> retainedTiles = Collections.emptyList();
    /**
     * Unmodifiable list of the spots that passed validation, in input order; drawing and tap
     * hit-testing both walk it.
     */
    public List<Spot2> spots = Collections.emptyList();
    /**
     * Areas drawn in green under the night bands. When non-empty, fitToContent frames them instead
     * of the observer or spots, and taps on them go to spotSelectListener.
     */
    public ReadOnlyList pathLayer = new ReadOnlyList(Collections.emptyList());
    /**
     * Areas drawn in orange above the night bands; taps inside them go to pathTapListener.
     */
    public ReadOnlyList overlayLayer = new ReadOnlyList(Collections.emptyList());
    /**
     * Projected polygon paths in world pixels, keyed by area object identity so two equal areas
     * keep separate entries. The entries are valid only for the zoom stored in cachedZoom.
     */
    public final java.util.IdentityHashMap<GeoArea, Path> pathCache = new java.util.IdentityHashMap<GeoArea, Path>();
    /**
     * Zoom the cached paths were built for. NaN compares unequal to every zoom, so the first
     * polygon drawn always clears the cache and records the current zoom.
     */
    public double cachedZoom = Double.NaN;
    /**
     * Sun elevations in degrees that bound the four night bands: sunset, then the ends of civil,
     * nautical and astronomical twilight. The sun is below elevation e within 90 + e degrees of
     * its antipode.
     */
    public static final double[] TWILIGHT_ANGLES = {0.0, -6.0, -12.0, -18.0};
    /**
     * Four circles around the point opposite the sun, one per twilight angle, rebuilt by setData;
     * onDraw shades them only when all four are present.
     */
    public List<SectorArc> sectors = Collections.emptyList();
    /**
     * Observer position. Null hides the location dot, horizon wedges and great circles, and leaves
     * fitToContent to frame the spots alone.
     */
    public GeoPoint myLocation;
    /**
     * Horizon samples used for the wedges and the terrain line of spot dialogs. Null hides both
     * and drops the terrain credit.
     */
    public HorizonProfile terrain;
    /**
     * Observer settings passed to every horizon look-up; replaced by setData.
     */
    public ObserverConditions terrainSettings = ObserverConditions.defaults();
    /**
     * Passed through to the horizon look-ups as their validity flag; setData sets it from the
     * profile's active flag.
     */
    public boolean terrainValid;
    /**
     * Copied into both loaders by syncRenderers; when true, onDraw also shows a banner at the top
     * of the view.
     */
    public boolean offline;
    /**
     * Visibility switches for the night bands, great-circle paths and horizon wedges, set together
     * by setData.
     */
    public boolean showSectors = true;
    public boolean showGreatCircles = true;
    public boolean showHorizon = true;
    // Whether overlays may animate; off under reduced motion (SpaceWeatherPanel.pushSettings).
    public boolean animated = true;
    // Radius around the observer to frame when there are no paths; NaN frames the spots instead.
    public double focusRadiusKm = Double.NaN;
    /**
     * Set once by release. setData, syncRenderers and onTouchEvent check it, so a released view
     * stops feeding its loaders and ignores touches.
     */
    public boolean closed;
    /**
     * Shared camera: gestures, zoom buttons and fitToContent change it, while projection, drawing
     * and renderer sync read it.
     */
    public final MapCamera viewport;
    /**
     * Spot detail dialog currently open, tracked so that a new spot tap or release dismisses it
     * first.
     */
    public AlertDialog currentDialog;
    /**
     * Display density; every on-screen size is given in dp and multiplied by this value.
     */
    public final float density;

    /**
     * Program icons tinted once at construction. Any of them may be null when the drawable cannot
     * be loaded, and drawing then falls back to a plain shape.
     */
    public final android.graphics.drawable.Drawable potaIcon;
    public final android.graphics.drawable.Drawable sotaIcon;
    public final android.graphics.drawable.Drawable wwffIcon;
    public final android.graphics.drawable.Drawable wwbotaIcon;

    /**
     * Starts the camera at latitude 20 and zoom 2 until fitToContent or a gesture moves it. The
     * view is made focusable and clickable so it takes part in touch and click handling.
     */
    public MapView(Context context) {
        super(context);
        MapCamera camera = new MapCamera();
        camera.latitude = 20.0;
        camera.zoom = 2.0;
        viewport = camera;
        density = context.getResources().getDisplayMetrics().density;
        setFocusable(true);
        setClickable(true);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        // Each icon is tinted with colorForType of the kind number passed here.
        potaIcon = loadTintedIcon(context, app.belleto.app.R.drawable.ic_pota_tree, 2);
        sotaIcon = loadTintedIcon(context, app.belleto.app.R.drawable.ic_sota_mountain, 3);
        wwffIcon = loadTintedIcon(context, app.belleto.app.R.drawable.ic_wwff_leaf, 4);
        wwbotaIcon = loadTintedIcon(context, app.belleto.app.R.drawable.ic_wwbota_bunker, 5);
    }

    /// Releases the tile renderers, the open dialog and all listeners. Later calls do nothing.
    public final void release() {
        // The guard makes release idempotent: everything below runs at most once.
        if (closed) return;
        closed = true;
        // The field is cleared before dismissing, so the dismiss listener's identity check finds
        // no match and leaves the field alone.
        final AlertDialog dialog = currentDialog;
        currentDialog = null;
        if (dialog != null) {
            // Any runtime or linkage error from dismiss is swallowed, so the listeners and loaders
            // below are still released.
            try {
                dialog.dismiss();
            } catch (RuntimeException | LinkageError ignored) {
            }
        }
        // Dropping the listeners stops callbacks into their owners after release.
        pathListener = null;
        activationSession = null;
        spotSelectListener = null;
        pathTapListener = null;
        // Empty layers, an empty cache and an empty tile state let a late onDraw run without
        // touching released data.
        overlayLayer = new ReadOnlyList(Collections.emptyList());
        pathLayer = new ReadOnlyList(Collections.emptyList());
        pathCache.clear();
        viewportListener = null;
        spotsById.clear();
        tileState = new TileState(Collections.emptyList(), Collections.emptyList(),
                MapProvider.AUTOMATIC);
        // The base loader is closed through its TileLoader delegate before the field is cleared;
        // the radar loader is released the same way below.
        if (tileLayer != null) ((TileLoader) tileLayer.delegate).close();
        tileLayer = null;
        if (radarLayer != null) radarLayer.release();
        radarLayer = null;
        retainedTiles = Collections.emptyList();
    }

    /**
     * Loads a drawable and tints it with the colour for programKind, returning null when the
     * resource yields no drawable. mutate gives the drawable its own state, so the tint does not
     * carry over to other drawables loaded from the same resource.
     */
    public static Drawable loadTintedIcon(Context context, int resId, int programKind) {
        Drawable drawable = context.getDrawable(resId);
        if (drawable == null) return null;
        drawable = drawable.mutate();
        drawable.setTint(colorForType(programKind));
        return drawable;
    }

    /**
     * Draws icon scaled into a square of side 2·radius centred on (x, y), at the given alpha. With
     * a null icon it draws a circle of that radius using strokePaint in whatever style and colour
     * it currently holds. The icon's alpha is put back to 255 afterwards because one drawable
     * serves every spot of its kind.
     */
    public final void drawIcon(Canvas canvas, Drawable icon, float x, float y,
                               float radius, int alpha) {
        if (icon == null) {
            strokePaint.setAlpha(alpha);
            canvas.drawCircle(x, y, radius, strokePaint);
            return;
        }
        icon.setAlpha(alpha);
        // Bounds are rounded to whole pixels; for radius 10 at (100.4, 50) they become 90, 40,
        // 110, 60.
        icon.setBounds(
                Math.round(x - radius), Math.round(y - radius),
                Math.round(x + radius), Math.round(y + radius));
        icon.draw(canvas);
        icon.setAlpha(255);
    }

    /**
     * Replaces the spots and observer settings, rebuilds the night circles for generatedAtMs,
     * refits the camera and resyncs the loaders. Null input counts as no spots, and null entries
     * or spots failing isValid are dropped. Does nothing after release.
     */
    public final void setData(List<Spot2> input, GeoPoint location, long generatedAtMs, boolean offlineMode,
                              boolean sectorsVisible, boolean greatCirclesVisible,
                              boolean terrainVisible, FlaggedValue2 terrainProfile,
                              ObserverConditions terrainValues) {
        if (closed) return;
        final List<Spot2> usable = new ArrayList<Spot2>();
        // spotsById is cleared and refilled in the same pass, so it holds only spots that also end
        // up in spots.
        spotsById.clear();
        if (input != null) {
            for (Spot2 spot : input) {
                if (spot == null || !spot.isValid()) continue;
                usable.add(spot);
                spotsById.put(spot.id, spot);
            }
        }
        // The stored list is built from usable through CodeUtils.addAndAdvance, whose return value
        // becomes the next index. It is then wrapped unmodifiable so nothing can change the list
        // onDraw iterates.
        final ArrayList<Spot2> copy = new ArrayList<Spot2>(usable.size());
        final int count = usable.size();
        int index = 0;
        while (index < count) {
            final Spot2 element = usable.get(index);
            index = CodeUtils.addAndAdvance(index, 1, element, copy, element);
        }
        spots = Collections.unmodifiableList(copy);
        myLocation = location;
        offline = offlineMode;
        showSectors = sectorsVisible;
        showGreatCircles = greatCirclesVisible;
        showHorizon = terrainVisible;
        // A null profile clears the terrain and marks it invalid; otherwise its reference is kept
        // and its active flag becomes terrainValid.
        terrain = terrainProfile == null ? null : terrainProfile.reference;
        terrainValid = terrainProfile != null && terrainProfile.active;
        terrainSettings = terrainValues;
        // Negating the sun's latitude and adding 180° to its longitude gives the point opposite
        // the sun, the centre of all four night circles. For a sun at 23° N, 10° W the centre is
        // 23° S, 170° E.
        final SolarPosition sun = SolarPosition.fromEpochMillis(generatedAtMs);
        final double subsolarLatitude = -sun.latitude;
        final double subsolarLongitude = MapCamera.normalizeLongitude(sun.longitude + 180.0);
        final double[] angles = TWILIGHT_ANGLES;
        final List<SectorArc> rendered = new ArrayList<SectorArc>(4);
        for (int i = 0; i < 4; i++) {
            // Each circle's angular radius is its twilight angle plus 90°.
            final double radius = angles[i] + 90.0;
            // 361 points cover bearings 0° through 360° inclusive, so the last point repeats the
            // first and the ring closes. The radii are 90° for sunset, then 84°, 78° and 72°, so
            // each deeper band is a smaller circle inside the previous one.
            final List<CirclePoint> points = new ArrayList<CirclePoint>(361);
            // Small circle of the given angular radius around the centre, one point per degree of bearing.
            for (int step = 0; step <= 360; step++) {
                // Destination-point formulas on a sphere: latitude is asin(sin φ·cos d + cos φ·sin
                // d·cos θ), and longitude is the centre longitude plus atan2(sin θ·sin d·cos φ,
                // cos d − sin φ·sin φ2). With the centre on the equator, d = 90° and bearing 0°,
                // the point is the north pole.
                final double latRad = Math.toRadians(subsolarLatitude);
                final double lonRad = Math.toRadians(subsolarLongitude);
                final double radiusRad = Math.toRadians(radius);
                final double bearingRad = Math.toRadians(step);
                final double pointLatitude = Math.asin(Math.cos(bearingRad) * (Math.sin(radiusRad) * Math.cos(latRad))
                        + Math.cos(radiusRad) * Math.sin(latRad));
                final double pointLongitude = Math.atan2(Math.cos(latRad) * (Math.sin(radiusRad) * Math.sin(bearingRad)),
                        Math.cos(radiusRad) - Math.sin(pointLatitude) * Math.sin(latRad)) + lonRad;
                points.add(new CirclePoint(Math.toDegrees(pointLatitude),
                        MapCamera.normalizeLongitude(Math.toDegrees(pointLongitude))));
            }
            // Each arc keeps its centre and radius as well as the outline points, because the band
            // fill in onDraw recomputes row spans from the centre and radius, not from the points.
            rendered.add(new SectorArc(subsolarLatitude, subsolarLongitude, radius, points));
        }
        sectors = Collections.unmodifiableList(rendered);
        // Framing runs before the sync so that the loaders receive the fitted camera.
        fitToContent();
        syncRenderers();
    }

    /**
     * Frames the camera on content in priority order: the bounds of pathLayer when it has areas,
     * otherwise a circle of focusRadiusKm around the observer when both are set, otherwise the
     * observer plus all valid spots. The radius and spot cases leave a locked camera or a
     * zero-size view as they are. If the observer and a finite radius are present but the radius
     * is not positive or the view has no size, no other framing is tried.
     */
    public final void fitToContent() {
        final boolean empty = pathLayer.items.isEmpty();
        if (!empty) {
            viewport.fitBounds(pathLayer, getWidth(), getHeight());
            return;
        }
        if (myLocation != null && Double.isFinite(focusRadiusKm)) {
            final GeoPoint center = myLocation;
            final double radiusKm = focusRadiusKm;
            final int width = getWidth();
            final int height = getHeight();
            if (!viewport.locked && center != null) {
                final double latitude = center.latitude;
                if (Double.isFinite(radiusKm) && !(radiusKm <= 0.0) && width > 0 && height > 0) {
                    // The code uses 111.32 km per degree of latitude. Longitude degrees shrink
                    // with cos(latitude), floored at 0.01 to keep the division finite near the
                    // poles, and are capped at 180 on each side. The span is then converted to
                    // pixels of a 256-pixel-wide world. Example: 500 km at the equator gives about
                    // 4.49° each way, so spanX is about 8.98/360·256 ≈ 6.39 pixels.
                    final double latitudeSpan = radiusKm / 111.32;
                    final double spanX = Math.max(1e-09,
                            Math.min(180.0, radiusKm / (Math.max(0.01, Math.abs(Math.cos(Math.toRadians(latitude)))) * 111.32))
                                    * 2.0 / 360.0 * 256.0);
                    // Latitudes are clamped to the Mercator limit of about ±85.05° before
                    // projecting, since Mercator y is unbounded at the poles.
                    final double north = Math.min(85.05112878, latitude + latitudeSpan);
                    final double south = Math.max(-85.05112878, latitude - latitudeSpan);
                    final double spanY = Math.max(1e-09,
                            Math.abs(MapCamera.latitudeToY(north, 256.0) - MapCamera.latitudeToY(south, 256.0)));
                    // Only 90% of each side is used, which leaves a margin. The zoom is the base-2
                    // log of how many times the span fits, taking the tighter axis and clamping to
                    // 1–16. Continuing the 500 km example on a 1080-pixel-wide view: 972 / 6.39 ≈
                    // 152, log2 ≈ 7.25.
                    final double usableWidth = Math.max(1.0, width * 0.9);
                    final double usableHeight = Math.max(1.0, height * 0.9);
                    final double zoomX = Math.log(usableWidth / spanX) / Math.log(2.0);
                    final double zoomY = Math.log(usableHeight / spanY) / Math.log(2.0);
                    viewport.setState(center.latitude, center.longitude,
                            Math.max(1.0, Math.min(16.0, Math.min(zoomX, zoomY))), false);
                    return;
                }
            }
        } else {
            final List<Spot2> candidates = spots;
            final GeoPoint center = myLocation;
            final int width = getWidth();
            final int height = getHeight();
            if (!viewport.locked && width > 0 && height > 0) {
                // The observer, when known, is framed together with the spots; only valid spots
                // are added.
                final ArrayList<DoublePair> points = new ArrayList<DoublePair>();
                if (center != null) {
                    points.add(new DoublePair(center.latitude, center.longitude));
                }
                if (candidates != null) {
                    for (Spot2 spot : candidates) {
                        if (spot != null && spot.isValid()) {
                            points.add(new DoublePair(spot.latitude, spot.longitude));
                        }
                    }
                }
                if (!points.isEmpty()) {
                    // Latitudes are averaged directly, and longitudes as unit vectors. Example:
                    // spots at 179° and −179° give cosines near −1 each and sines that cancel, so
                    // atan2 returns 180° rather than the arithmetic mean of 0°.
                    double latitudeSum = 0.0;
                    double sinSum = 0.0;
                    double cosSum = 0.0;
                    // Average longitudes on the unit circle so the antimeridian does not skew the centre.
                    for (DoublePair point : points) {
                        final double longitudeRad = Math.toRadians(point.second);
                        cosSum = Math.cos(longitudeRad) + cosSum;
                        sinSum += Math.sin(longitudeRad);
                        latitudeSum += point.first;
                    }
                    // When the vectors cancel, as with one point at 0° and one at 180°, the
                    // direction is undefined and the first point's longitude is used.
                    final double longitude = Math.hypot(cosSum, sinSum) < 1e-09
                            ? points.get(0).second : Math.toDegrees(Math.atan2(sinSum, cosSum));
                    // The zoom depends only on the view size, not on how far apart the points are.
                    // It is the smallest integer zoom at which 256·2^zoom covers the longer side,
                    // clamped to 1–16. A 1080×2000 view gives log2(2000/256) ≈ 2.97, rounded up to
                    // 3.
                    final double zoom = Math.max(1.0,
                            Math.min(16.0,
                                    Math.ceil(Math.log(Math.max(256.0, Math.max(width, height)) / 256.0) / Math.log(2.0))));
                    viewport.setState(latitudeSum / points.size(), longitude, zoom, false);
                }
            }
        }
    }

    /**
     * Draws each area of layer, green for the base layer and orange when overlay is true. A closed
     * area is a small dot at its minimum latitude and longitude, placed on the world copy nearest
     * the camera. An area with rings is filled and outlined as a cached even-odd path. An area
     * without rings is drawn as its bounding rectangle. The last two are repeated across world
     * copies so they show wherever the world wraps.
     */
    public final void drawPaths(Canvas canvas, ReadOnlyList layer, boolean overlay) {
        final List<GeoArea> areas = layer.items;
        if (areas.isEmpty()) return;
        final double scale = MapCamera.zoomToScale(viewport.zoom);
        final double centerX = MapCamera.longitudeToX(viewport.longitude, scale);
        final double centerY = MapCamera.latitudeToY(viewport.latitude, scale);
        for (GeoArea area : areas) {
            final List<PolygonRing> rings = area.rings;
            if (area.closed) {
                // The dot is drawn only when its centre lies within one radius of the view on both
                // axes, so a partly visible dot is kept.
                final float[] position = projectToScreen(area.minLat, area.minLon);
                final float radius = 5.0f * density;
                final float margin = -radius;
                if (!(position[0] < margin) && !(position[0] > getWidth() + radius)) {
                    if (!(position[1] < margin) && !(position[1] > getHeight() + radius)) {
                        // The dot is filled green and then given a white rim; the style ends on
                        // FILL for the next area.
                        strokePaint.setStyle(Paint.Style.FILL);
                        strokePaint.setColor(Color.argb(225, 45, 195, 117));
                        canvas.drawCircle(position[0], position[1], radius, strokePaint);
                        strokePaint.setStyle(Paint.Style.STROKE);
                        strokePaint.setStrokeWidth(1.0f * density);
                        strokePaint.setColor(Color.WHITE);
                        canvas.drawCircle(position[0], position[1], radius, strokePaint);
                        strokePaint.setStyle(Paint.Style.FILL);
                    }
                }
                continue;
            }
            if (!rings.isEmpty()) {
                // A zoom change invalidates every cached path, because the paths are stored in
                // world pixels of the old scale.
                if (cachedZoom != viewport.zoom) {
                    pathCache.clear();
                    cachedZoom = viewport.zoom;
                }
                Path path = pathCache.get(area);
                if (path == null) {
                    path = new Path();
                    // Even-odd filling leaves a hole wherever an inner ring lies inside an outer
                    // one.
                    path.setFillType(Path.FillType.EVEN_ODD);
                    // Each longitude goes through ReadOnlyList.wrapAngleNear against the one
                    // before it, and the first against the area's reference longitude, before it
                    // is projected.
                    final double referenceLongitude = area.referenceLongitude();
                    for (PolygonRing ring : rings) {
                        final int count = ring.pointCount();
                        final double[] coordinates = ring.coordinates;
                        // Rings with fewer than three points enclose no area and are skipped.
                        if (count < 3) continue;
                        double longitude = ReadOnlyList.wrapAngleNear(coordinates[0], referenceLongitude);
                        path.moveTo((float) MapCamera.longitudeToX(longitude, scale),
                                (float) MapCamera.latitudeToY(ring.latitudeAt(0), scale));
                        for (int index = 1; index < ring.pointCount(); index++) {
                            longitude = ReadOnlyList.wrapAngleNear(coordinates[index * 2], longitude);
                            path.lineTo((float) MapCamera.longitudeToX(longitude, scale),
                                    (float) MapCamera.latitudeToY(ring.latitudeAt(index), scale));
                        }
                        path.close();
                    }
                    pathCache.put(area, path);
                }
                strokePaint.setStrokeWidth(1.0f * density);
                // Repeat the polygon for every visible copy of the world.
                int copy = (int) Math.floor(-getWidth() / scale) - 1;
                // The copy range is padded by one on each side. Example: a 1080-pixel view at a
                // world width of 1024 pixels runs copies −3 through 3, which is seven draws per
                // path.
                final int lastCopy = (int) Math.ceil(getWidth() / scale) + 1;
                for (; copy <= lastCopy; copy++) {
                    canvas.save();
                    // The translation maps world pixels to screen pixels: it shifts by the copy's
                    // world width, then puts the camera centre at the middle of the view. save and
                    // restore keep the translation from reaching later drawing.
                    canvas.translate((float) (copy * scale + (getWidth() * 0.5 + -centerX)),
                            (float) (getHeight() * 0.5 + -centerY));
                    strokePaint.setStyle(Paint.Style.FILL);
                    strokePaint.setColor(overlay ? Color.argb(95, 255, 107, 50) : Color.argb(104, 45, 195, 117));
                    canvas.drawPath(path, strokePaint);
                    strokePaint.setStyle(Paint.Style.STROKE);
                    strokePaint.setColor(overlay ? Color.argb(240, 255, 157, 70) : Color.argb(220, 95, 238, 161));
                    canvas.drawPath(path, strokePaint);
                    canvas.restore();
                }
                strokePaint.setStyle(Paint.Style.FILL);
            } else {
                // Rectangle case: the box's middle is moved to the world copy nearest the camera
                // centre, and its width is the longitude span as a fraction of the world width.
                final double middleX = MapCamera.longitudeToX((area.minLon + area.maxLon) * 0.5, scale);
                final double nearestX = Math.rint((centerX - middleX) / scale) * scale + middleX;
                final double halfWidth = (area.maxLon - area.minLon) / 360.0 * scale * 0.5;
                final double offsetX = nearestX - centerX;
                final float left = (float) (getWidth() * 0.5 + offsetX - halfWidth);
                final float right = (float) (getWidth() * 0.5 + offsetX + halfWidth);
                final double topOffset = MapCamera.latitudeToY(area.maxLat, scale) - centerY;
                final float top = (float) (getHeight() * 0.5 + topOffset);
                final double bottomOffset = MapCamera.latitudeToY(area.minLat, scale) - centerY;
                final float bottom = (float) (getHeight() * 0.5 + bottomOffset);
                // Rectangles wholly above or below the view are skipped; horizontally, the loop
                // below visits only copies that can overlap the view.
                if (!(bottom < 0.0f) && !(top > getHeight())) {
                    strokePaint.setStrokeWidth(1.0f * density);
                    // Copies run from the first whose right edge reaches x = 0 to the last whose
                    // left edge still lies before the view's right edge. Example: left −100, right
                    // 200, world 1024, view 1080 gives ceil(−0.195) = 0 to floor(1180/1024) = 1,
                    // so two rectangles.
                    int copy = (int) Math.ceil(-right / scale);
                    final int lastCopy = (int) Math.floor((getWidth() - left) / scale);
                    for (; copy <= lastCopy; copy++) {
                        strokePaint.setStyle(Paint.Style.FILL);
                        final float shift = (float) (copy * scale);
                        strokePaint.setColor(overlay ? Color.argb(95, 255, 107, 50) : Color.argb(104, 45, 195, 117));
                        final float shiftedLeft = left + shift;
                        final float shiftedRight = right + shift;
                        canvas.drawRect(shiftedLeft, top, shiftedRight, bottom, strokePaint);
                        strokePaint.setStyle(Paint.Style.STROKE);
                        strokePaint.setColor(overlay ? Color.argb(240, 255, 157, 70) : Color.argb(220, 95, 238, 161));
                        canvas.drawRect(shiftedLeft, top, shiftedRight, bottom, strokePaint);
                    }
                    strokePaint.setStyle(Paint.Style.FILL);
                }
            }
        }
    }

    /**
     * Pushes the current camera, view size and offline flag into the base and radar loaders and
     * asks each for tiles, then always invalidates so the view redraws. Loaders that are closed,
     * and any loader after release, get no update. When the base loader was offline and the view
     * no longer is, its memory tiles and visible tiles are cleared first, so the request that
     * follows starts without the tiles held while offline.
     */
    public final void syncRenderers() {
        if (!closed) {
            final SessionAdapter tiles = tileLayer;
            if (tiles != null) {
                final double latitude = viewport.latitude;
                final double longitude = viewport.longitude;
                final double zoom = viewport.zoom;
                final int width = getWidth();
                final int height = getHeight();
                final boolean offlineMode = offline;
                final TileLoader loader = (TileLoader) tiles.delegate;
                if (!loader.closed) {
                    if (loader.offline && !offlineMode) {
                        final TileCache cache = loader.cache;
                        synchronized (cache.lock) {
                            cache.memoryTiles.clear();
                        }
                        loader.visibleTiles.clear();
                    }
                    // Every camera field is written before requestTiles, so the request sees one
                    // consistent camera.
                    loader.latitude = latitude;
                    loader.longitude = longitude;
                    loader.zoom = zoom;
                    loader.width = width;
                    loader.height = height;
                    loader.offline = offlineMode;
                    loader.requestTiles();
                }
            }
        }
        if (!closed) {
            final TileLayer radar = radarLayer;
            if (radar != null) {
                final double latitude = viewport.latitude;
                final double longitude = viewport.longitude;
                final double zoom = viewport.zoom;
                final int width = getWidth();
                final int height = getHeight();
                final boolean offlineMode = offline;
                // The second loader gets the same update, and refresh(false) runs once all its
                // fields are set.
                if (!radar.closed) {
                    radar.latitude = latitude;
                    radar.longitude = longitude;
                    radar.zoom = zoom;
                    radar.width = width;
                    radar.height = height;
                    radar.offline = offlineMode;
                    radar.refresh(false);
                }
            }
        }
        invalidate();
    }

    // Interactive map controls.
    public PathTapListener pathTapListener;
    /**
     * When set, a spot tap opens an activation dialog built from this session instead of the spot
     * details. Cleared by release.
     */
    public ActivationSession activationSession;
    /**
     * down* is where the gesture began and feeds the 5 dp movement threshold; last* is the
     * previous drag position, used for incremental panning.
     */
    public float downX, downY, lastX, lastY;
    /**
     * Becomes true once the pointer travels more than 5 dp or a second finger lands; a gesture
     * that moved is not handled as a tap.
     */
    public boolean moved;
    /**
     * pinching is true from the second finger landing until a finger lifts. pinchEnded then blocks
     * one-finger panning until the next ACTION_DOWN, and gestureEnded records that the camera was
     * already reported so that ACTION_UP does not report it again.
     */
    public boolean pinching;
    public boolean pinchEnded;
    public boolean gestureEnded;
    /**
     * Ratio of the current finger spacing to the spacing when the pinch began; 1 when no pinch is
     * active.
     */
    public double pinchScale = 1.0;
    /**
     * Pinch midpoint and camera at the moment the second finger landed; every pinch move starts
     * again from these values.
     */
    public float pinchCenterX;
    public float pinchCenterY;
    public double pinchStartLat;
    public double pinchStartLon;
    public double pinchStartZoom;
    public double pinchStartDistance;
    // Receives a copy of the camera after gestures and zoom-button taps.
    public TaskCallback viewportListener;
    /**
     * When set, the spot dialog offers a path action whose handler is given this listener and the
     * spot.
     */
    public SwitchedCallback pathListener;
    /**
     * Receives area names for taps on base-layer dots or areas.
     */
    public MapItemClickListener spotSelectListener;

    /**
     * Runs the View click handling and always reports the click as handled.
     */
    @Override
    public final boolean performClick() {
        super.performClick();
        return true;
    }

    /**
     * The listener gets a new MapCamera rather than viewport itself, so changes it makes to that
     * object do not move the map. Nothing happens without a listener.
     */
    public final void notifyViewportChanged() {
        if (viewportListener != null) {
            viewportListener.onResult(new MapCamera(viewport.latitude, viewport.longitude,
                    viewport.zoom, viewport.locked));
        }
    }

    /**
     * Converts a coordinate to view pixels as {x, y}: its difference from the camera centre in
     * world pixels at the current zoom, offset from the view's middle. Example with a 1024-pixel
     * world, the camera at 170° and the point at −170°: the point sits about 967 pixels left, the
     * ratio 0.944 rounds to 1, and adding one world width puts it 57 pixels right of centre.
     */
    public final float[] projectToScreen(double latitude, double longitude) {
        final double scale = MapCamera.zoomToScale(viewport.zoom);
        final double centerX = MapCamera.longitudeToX(viewport.longitude, scale);
        final double pointX = MapCamera.longitudeToX(longitude, scale);
        // Pick the world copy closest to the viewport centre.
        final double offsetX = Math.rint((centerX - pointX) / scale) * scale + pointX - centerX;
        final float x = (float) (getWidth() * 0.5 + offsetX);
        final double offsetY = MapCamera.latitudeToY(latitude, scale)
                - MapCamera.latitudeToY(viewport.latitude, scale);
        return new float[] {x, (float) (getHeight() * 0.5 + offsetY)};
    }

    /**
     * Replaces the orange overlay and its tap listener, turning null paths into an empty layer.
     * The path cache is cleared so it keeps no paths for areas that are gone, and invalidate
     * schedules a redraw.
     */
    public final void setOverlayPaths(ReadOnlyList paths, PathTapListener tapListener) {
        overlayLayer = paths == null ? new ReadOnlyList(Collections.emptyList()) : paths;
        pathTapListener = tapListener;
        pathCache.clear();
        invalidate();
    }

    /**
     * Zooms by factor, passing the view's middle as both the start and the current focus point of
     * zoomAt. The plus button uses 2 and the minus button 0.5. The new camera is then reported and
     * the loaders resynced.
     */
    public final void zoomBy(double factor) {
        final float centerX = getWidth() * 0.5f;
        final float centerY = getHeight() * 0.5f;
        viewport.zoomAt(factor, centerX, centerY, centerX, centerY,
                getWidth(), getHeight());
        notifyViewportChanged();
        syncRenderers();
    }

    /**
     * Plus button: a 42 dp square whose right edge is 10 dp from the view's right edge and whose
     * top is 10 dp from the top. onDraw and tap hit-testing both use this method, so drawing and
     * hits stay aligned.
     */
    public final RectF zoomInBounds() {
        return new RectF(getWidth() - 52.0f * density, 10.0f * density,
                getWidth() - 10.0f * density, 52.0f * density);
    }

    /**
     * Minus button: the same 42 dp square, placed 6 dp below the plus button.
     */
    public final RectF zoomOutBounds() {
        return new RectF(getWidth() - 52.0f * density, 58.0f * density,
                getWidth() - 10.0f * density, 100.0f * density);
    }

    /**
     * Appends a new line of the form "label: value" to target. Null or empty values add nothing,
     * so the dialog lists only the fields a spot has.
     */
    public static void appendField(StringBuilder target, String label, String value) {
        if (value == null || value.isEmpty()) return;
        target.append('\n').append(label).append(": ").append(value);
    }

    /**
     * Maps a spot kind to its marker colour through CodeUtils.zeroBasedIndex, with six entries for
     * indices 0 to 5; any other index throws.
     */
    public static int colorForType(int type) {
        return switch (CodeUtils.zeroBasedIndex(type)) {
            case 0 -> Color.rgb(255, 88, 70);
            case 1 -> Color.rgb(22, 138, 69);
            case 2 -> Color.rgb(130, 80, 31);
            case 3 -> Color.rgb(55, 169, 91);
            case 4 -> Color.rgb(118, 118, 118);
            case 5 -> Color.rgb(176, 93, 0);
            default -> throw new IncompatibleClassChangeError();
        };
    }

    /**
     * Paints the whole frame back to front, so later layers cover earlier ones. The order is
     * background, tiles, base areas, night bands, overlay areas, great-circle paths, horizon
     * wedges, observer dot, spot markers, zoom buttons, attribution strip and, when offline, a
     * banner.
     */
    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The solid background shows wherever no tile covers the view.
        canvas.drawColor(Color.rgb(35, 49, 61));
        final List<MapTilePlacement> tiles = tileState.primary;
        for (MapTilePlacement tile : tiles) {
            // A tile without a bitmap is drawn as a filled and outlined placeholder square.
            final RectF destination = new RectF(tile.left, tile.top, tile.right, tile.bottom);
            final Bitmap bitmap = tile.bitmap;
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, null, destination, bitmapPaint);
            } else {
                strokePaint.setStyle(Paint.Style.FILL);
                strokePaint.setColor(Color.rgb(48, 64, 77));
                canvas.drawRect(destination, strokePaint);
                strokePaint.setStyle(Paint.Style.STROKE);
                strokePaint.setColor(Color.rgb(62, 79, 92));
                canvas.drawRect(destination, strokePaint);
            }
        }
        // Retained tiles are drawn on top of the primary ones; a recycled bitmap is skipped
        // because drawing it would throw.
        for (MapTilePlacement retained : retainedTiles) {
            if (retained.bitmap != null && !retained.bitmap.isRecycled()) {
                canvas.drawBitmap(retained.bitmap, null,
                        new RectF(retained.left, retained.top, retained.right, retained.bottom), bitmapPaint);
            }
        }
        drawPaths(canvas, pathLayer, false);

        // Four shaded bands, filled row by row, then outlined.
        if (showSectors && sectors.size() >= 4) {
            // One translucent fill per band. The circles are nested, so a point in astronomical
            // night lies inside all four and receives all four fills on top of each other.
            final int[] sectorFill = new int[] {
                    Color.argb(35, 67, 55, 88),
                    Color.argb(34, 43, 43, 83),
                    Color.argb(42, 29, 28, 74),
                    Color.argb(55, 16, 16, 56)
            };
            strokePaint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < 4; i++) {
                strokePaint.setColor(sectorFill[i]);
                final SectorArc sector = sectors.get(i);
                final int width = getWidth();
                final int height = getHeight();
                // A view with no size has no rows to fill.
                if (width > 0 && height > 0) {
                    final double scale = MapCamera.zoomToScale(viewport.zoom);
                    final double centerX = MapCamera.longitudeToX(viewport.longitude, scale);
                    final double viewWidth = width;
                    final double halfWidth = viewWidth * 0.5;
                    final double leftX = centerX - halfWidth;
                    final double rightX = centerX + halfWidth;
                    final Path band = new Path();
                    // Rows are 2 pixels high, and the last row is cut at the view's bottom edge.
                    // Each row uses the latitude at its middle, read at the view's horizontal
                    // centre.
                    float rowTop = 0.0f;
                    while (rowTop < height) {
                        final float nextTop = rowTop + 2.0f;
                        final float rowBottom = Math.min((float) height, nextTop);
                        final double rowLatitude = viewport.screenToLatLng(halfWidth,
                                (rowTop + rowBottom) * 0.5, width, height).latitude;
                        // Half of the longitude span of this row that lies inside the circle; -1 when none.
                        double halfSpan;
                        // By the spherical law of cosines, a point at latitude φ and longitude
                        // offset Δλ lies on the circle when cos r = sin φc·sin φ + cos φc·cos
                        // φ·cos Δλ; solving for Δλ gives the acos of the ratio below. Example: the
                        // sunset circle (r = 90°) centred at 23° S, with a row at the equator,
                        // gives numerator 0, ratio 0 and half-span 90°, so half the equator is
                        // night.
                        if (sector != null) {
                            final double latRad = Math.toRadians(rowLatitude);
                            final double centerLatRad = Math.toRadians(sector.latitude);
                            final double denominator = Math.cos(centerLatRad) * Math.cos(latRad);
                            final double numerator = Math.cos(Math.toRadians(sector.radius))
                                    - Math.sin(centerLatRad) * Math.sin(latRad);
                            // A denominator near zero means the row or the centre is at a pole,
                            // where longitude no longer matters. The row is then wholly inside
                            // when the numerator is at most zero, and wholly outside otherwise.
                            if (Math.abs(denominator) < 1e-12) {
                                if (!(numerator <= 0.0)) {
                                    halfSpan = -1.0;
                                } else {
                                    halfSpan = 180.0;
                                }
                            } else {
                                final double ratio = numerator / denominator;
                                // A ratio at or below −1 puts every longitude of the row inside
                                // the circle; at or above 1, none of them.
                                if (!(ratio <= -1.0)) {
                                    if (ratio >= 1.0) {
                                        halfSpan = -1.0;
                                    } else {
                                        halfSpan = Math.toDegrees(Math.acos(ratio));
                                    }
                                } else {
                                    halfSpan = 180.0;
                                }
                            }
                        } else {
                            halfSpan = -1.0;
                        }
                        if (!(halfSpan < 0.0)) {
                            // A half-span of 180° covers the whole row, which is drawn as one
                            // rectangle across the view.
                            if (halfSpan >= 179.999999999) {
                                band.addRect(0.0f, rowTop, width, rowBottom, Path.Direction.CW);
                            } else {
                                // Otherwise the inside span runs from the centre longitude minus
                                // to plus the half-span. Each world copy of it is clipped to the
                                // view and added only when some width remains.
                                final double startX = MapCamera.longitudeToX(sector.longitude - halfSpan, scale);
                                final double endX = MapCamera.longitudeToX(sector.longitude + halfSpan, scale);
                                // Copies run from the first whose end reaches the view's left edge
                                // to the last whose start lies before its right edge, measured in
                                // world pixels.
                                int copy = (int) Math.floor((leftX - endX) / scale);
                                final int lastCopy = (int) Math.ceil((rightX - startX) / scale);
                                for (; copy <= lastCopy; copy++) {
                                    final double shift = copy * scale;
                                    final float from = (float) Math.max(0.0, startX + shift - leftX);
                                    final float to = (float) Math.min(viewWidth, endX + shift - leftX);
                                    if (to > from) {
                                        band.addRect(from, rowTop, to, rowBottom, Path.Direction.CW);
                                    }
                                }
                            }
                        }
                        rowTop = nextTop;
                    }
                    // The whole band becomes one path drawn once, not one draw per row.
                    canvas.drawPath(band, strokePaint);
                }
            }
            // Outline colours, one per band, in the same order as the fills.
            final int[] sectorLine = new int[] {
                    Color.argb(190, 255, 199, 76),
                    Color.argb(145, 235, 145, 98),
                    Color.argb(125, 133, 133, 188),
                    Color.argb(115, 95, 99, 157)
            };
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(1.0f * density);
            for (int i = 0; i < 4; i++) {
                strokePaint.setColor(sectorLine[i]);
                final SectorArc sector = sectors.get(i);
                final List<CirclePoint> points = sector.points;
                final double scale = MapCamera.zoomToScale(viewport.zoom);
                final double centerX = MapCamera.longitudeToX(viewport.longitude, scale);
                final double centerY = MapCamera.latitudeToY(viewport.latitude, scale);
                // Outlines are drawn for the world copies on either side of the centre copy as
                // well.
                for (int copy = -1; copy <= 1; copy++) {
                    final Path outline = new Path();
                    double previousLongitude = Double.NaN;
                    int index = 0;
                    float endX = 0.0f;
                    float firstX = 0.0f;
                    while (index < points.size()) {
                        final CirclePoint point = points.get(index);
                        double longitude = point.longitude;
                        // Each longitude is unwrapped toward the previous one, so the outline runs
                        // past ±180° without a jump. Example: previous 179° and next −178° gives
                        // 182°.
                        if (Double.isFinite(previousLongitude)) {
                            longitude = Math.rint((previousLongitude - longitude) / 360.0) * 360.0 + longitude;
                        }
                        final double pointX = MapCamera.longitudeToX(longitude, scale);
                        endX = (float) (getWidth() * 0.5 + (copy * scale + pointX - centerX));
                        final double offsetY = MapCamera.latitudeToY(point.latitude, scale) - centerY;
                        final float pointY = (float) (getHeight() * 0.5 + offsetY);
                        if (index == 0) {
                            outline.moveTo(endX, pointY);
                        } else {
                            outline.lineTo(endX, pointY);
                        }
                        if (index == 0) {
                            firstX = endX;
                        }
                        index++;
                        previousLongitude = longitude;
                    }
                    // A circle that contains a pole is closed along the top or bottom edge of the world.
                    final double centerLatitude = sector.latitude;
                    // The centre lies 90° minus its latitude from the north pole and 90° plus it
                    // from the south pole, and a pole closer than the radius lies inside the
                    // circle. The open outline is then finished along the world's top edge (y = 0)
                    // or bottom edge (y = world width). Example: a centre at 23° S with radius 90°
                    // is 67° from the south pole, so the bottom edge is used.
                    final double southReach = centerLatitude + 90.0;
                    // The tiny margin keeps a circle that passes exactly through a pole from
                    // counting as containing it.
                    final double limit = sector.radius - 1e-09;
                    if (90.0 - centerLatitude < limit) {
                        final float edgeY = (float) (getHeight() * 0.5 + -centerY);
                        outline.lineTo(endX, edgeY);
                        outline.lineTo(firstX, edgeY);
                    } else if (southReach < limit) {
                        final float edgeY = (float) (getHeight() * 0.5 + (scale - centerY));
                        outline.lineTo(endX, edgeY);
                        outline.lineTo(firstX, edgeY);
                    }
                    outline.close();
                    canvas.drawPath(outline, strokePaint);
                }
            }
        }

        // Orange overlay areas sit above the night bands but under the paths and markers.
        drawPaths(canvas, overlayLayer, true);

        // Blue great-circle paths from the observer to every spot with showPath set.
        if (showGreatCircles && myLocation != null) {
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(2.0f * density);
            strokePaint.setColor(Color.argb(190, 46, 149, 235));
            for (Spot2 spot : spots) {
                if (!spot.showPath) continue;
                final GeoPoint origin = myLocation;
                final double fromLatitude = origin.latitude;
                final double fromLongitude = origin.longitude;
                final double toLatitude = spot.latitude;
                final double toLongitude = spot.longitude;
                final List<List<CirclePoint>> factorySegments;
                if (GeoMath.isValidCoordinate(fromLatitude, fromLongitude)
                        && GeoMath.isValidCoordinate(toLatitude, toLongitude)) {
                    // Both ends become unit vectors (x, y, z) on the sphere. Their dot product,
                    // clamped against rounding, is the cosine of the angle between them.
                    final double fromLatRad = Math.toRadians(fromLatitude);
                    final double fromLonRad = Math.toRadians(fromLongitude);
                    final double fromCos = Math.cos(fromLatRad);
                    final double[] start = {Math.cos(fromLonRad) * fromCos, Math.sin(fromLonRad) * fromCos,
                            Math.sin(fromLatRad)};
                    final double toLatRad = Math.toRadians(toLatitude);
                    final double toLonRad = Math.toRadians(toLongitude);
                    final double toCos = Math.cos(toLatRad);
                    final double[] end = {Math.cos(toLonRad) * toCos, Math.sin(toLonRad) * toCos,
                            Math.sin(toLatRad)};
                    final double cosAngle = Math.max(-1.0, Math.min(1.0, GeoMath.dot(start, end)));
                    final double angle = Math.acos(cosAngle);
                    // The path gets one step per GeoMath.segmentAngle of arc, and at least one
                    // step.
                    final int steps = Math.max(1, (int) Math.ceil(angle / GeoMath.segmentAngle));
                    // Removing start's component from end leaves a vector at right angles to start
                    // in the plane of the path. Once normalised, start and axis span that plane,
                    // so cos θ·start + sin θ·axis walks along the great circle.
                    final double[] perpendicular = {end[0] - start[0] * cosAngle, end[1] - start[1] * cosAngle,
                            end[2] - start[2] * cosAngle};
                    final double length = Math.sqrt(GeoMath.dot(perpendicular, perpendicular));
                    final double[] axis;
                    // When end equals start or its antipode, that vector has no length and no
                    // single path exists. A perpendicular axis is then built from a helper vector:
                    // the z axis, or the y axis when start is near a pole (|z| ≥ 0.9), where z
                    // would be nearly parallel to start.
                    if (length > 1e-12) {
                        final double inverse = 1.0 / length;
                        axis = new double[] {perpendicular[0] * inverse, perpendicular[1] * inverse,
                                perpendicular[2] * inverse};
                    } else {
                        final double[] helper;
                        if (Math.abs(start[2]) < 0.9) {
                            helper = new double[] {0.0, 0.0, 1.0};
                        } else {
                            helper = new double[] {0.0, 1.0, 0.0};
                        }
                        final double[] cross = GeoMath.cross(helper, start);
                        final double[] crossForLength = GeoMath.cross(helper, start);
                        final double inverse = 1.0 / Math.sqrt(GeoMath.dot(crossForLength, crossForLength));
                        axis = new double[] {cross[0] * inverse, cross[1] * inverse, cross[2] * inverse};
                    }
                    final List<List<CirclePoint>> result = new ArrayList<List<CirclePoint>>(2);
                    factorySegments = result;
                    // Points are collected into segments, and a new segment starts at each
                    // antimeridian crossing.
                    List<CirclePoint> current = new ArrayList<CirclePoint>(steps + 1);
                    CirclePoint previous = GeoMath.toLatLon(start);
                    current.add(previous);
                    // Split the path where it crosses the antimeridian.
                    for (int step = 1; step <= steps; step++) {
                        final double fraction = (double) step / steps;
                        final double[] vector;
                        // The final step uses end itself so the path finishes exactly on the spot;
                        // with a zero angle every point is start.
                        if (step == steps) {
                            vector = end;
                        } else if (angle < 1e-12) {
                            vector = start;
                        } else {
                            vector = new double[3];
                            final double theta = fraction * angle;
                            vector[0] = Math.sin(theta) * axis[0] + Math.cos(theta) * start[0];
                            vector[1] = Math.sin(theta) * axis[1] + Math.cos(theta) * start[1];
                            vector[2] = Math.sin(theta) * axis[2] + Math.cos(theta) * start[2];
                        }
                        final CirclePoint next = GeoMath.toLatLon(vector);
                        final double nextLatitude = next.latitude;
                        final double nextLongitude = next.longitude;
                        // The next longitude is unwrapped toward the previous one, and a result
                        // beyond ±180° means the step crossed the antimeridian. Example: previous
                        // 178° and next −177° gives 183°.
                        final double unwrapped = Math.rint((previous.longitude - nextLongitude) / 360.0) * 360.0
                                + nextLongitude;
                        if (unwrapped > 180.0) {
                            // The crossing latitude is interpolated at 180°. The segment ends
                            // there, a new one starts at −180° at the same latitude, and the next
                            // point is shifted back by 360° into range.
                            final double crossing = GeoMath.interpolateLatitude(previous, nextLatitude, unwrapped, 180.0);
                            current.add(new CirclePoint(crossing, 180.0));
                            result.add(current);
                            current = new ArrayList<CirclePoint>(steps - step + 2);
                            current.add(new CirclePoint(crossing, -180.0));
                            previous = new CirclePoint(nextLatitude, unwrapped - 360.0);
                        } else if (unwrapped < -180.0) {
                            final double crossing = GeoMath.interpolateLatitude(previous, nextLatitude, unwrapped, -180.0);
                            current.add(new CirclePoint(crossing, -180.0));
                            result.add(current);
                            current = new ArrayList<CirclePoint>(steps - step + 2);
                            current.add(new CirclePoint(crossing, 180.0));
                            previous = new CirclePoint(nextLatitude, unwrapped + 360.0);
                        } else {
                            previous = new CirclePoint(nextLatitude, unwrapped);
                        }
                        current.add(previous);
                    }
                    result.add(current);
                } else {
                    factorySegments = Collections.emptyList();
                }
                // Each segment is projected point by point and drawn as its own open polyline.
                for (List<CirclePoint> segment : factorySegments) {
                    Path path = new Path();
                    for (int p = 0; p < segment.size(); p++) {
                        float[] projected = projectToScreen(
                                segment.get(p).latitude, segment.get(p).longitude);
                        if (p == 0) path.moveTo(projected[0], projected[1]);
                        else path.lineTo(projected[0], projected[1]);
                    }
                    canvas.drawPath(path, strokePaint);
                }
            }
        }

        // Horizon wedges around the observer, 24 sectors of 15°.
        if (showHorizon && myLocation != null && terrain != null && terrain.isValid()) {
            // All wedges share one centre at the observer's projected position, with a radius of
            // 94 dp.
            final float[] center = projectToScreen(myLocation.latitude, myLocation.longitude);
            final float radius = 94.0f * density;
            for (int i = 0; i < 24; i++) {
                // Example: i = 6 gives bearing 90°, a start angle of −7.5° and a 15° sweep, which
                // is a wedge centred on the canvas's 0° direction, to the right (east). Each
                // sample is tested first for the word water in its description, then by elevation:
                // up to 0.5 green, up to 3 amber, above that red.
                final double bearing = i * 360.0 / 24.0;
                final HorizonResult sample = terrain.sectorAt(bearing, terrainSettings, terrainValid);
                final int color;
                if (sample.description.toLowerCase(Locale.US).contains("water")) {
                    color = Color.rgb(38, 139, 210);
                } else if (sample.elevation <= 0.5) {
                    color = Color.rgb(34, 163, 90);
                } else if (sample.elevation <= 3.0) {
                    color = Color.rgb(230, 162, 60);
                } else {
                    color = Color.rgb(217, 75, 67);
                }
                // The colour's alpha is replaced with 0x45, about 27% opacity, so tiles stay
                // visible under the wedges.
                strokePaint.setColor((color & 0x00ffffff) | 0x45000000);
                strokePaint.setStyle(Paint.Style.FILL);
                // Screen coordinates increase downward; subtract 90° so 0° bearing is geographic north.
                canvas.drawArc(
                        new RectF(center[0] - radius, center[1] - radius,
                                center[0] + radius, center[1] + radius),
                        (float) (bearing - 90.0 - 7.5), 15.0f, true, strokePaint);
            }
        }

        // Observer dot: a white disc with a smaller blue disc inside.
        if (myLocation != null) {
            final float[] location = projectToScreen(myLocation.latitude, myLocation.longitude);
            strokePaint.setStyle(Paint.Style.FILL);
            strokePaint.setColor(Color.WHITE);
            canvas.drawCircle(location[0], location[1], 8.0f * density, strokePaint);
            strokePaint.setColor(Color.rgb(20, 102, 205));
            canvas.drawCircle(location[0], location[1], 5.0f * density, strokePaint);
        }

        // Spots are drawn in list order, so later spots cover earlier ones; tap hit-testing walks
        // the list backwards to match.
        for (Spot2 spot : spots) {
            final float[] position = projectToScreen(spot.latitude, spot.longitude);
            final boolean stale = spot.stale;
            final int programKind = spot.kind;
            strokePaint.setStrokeWidth(2.0f * density);
            strokePaint.setStrokeCap(Paint.Cap.ROUND);
            strokePaint.setStrokeJoin(Paint.Join.ROUND);
            strokePaint.setColor(colorForType(programKind));
            // Stale spots are drawn at alpha 120 instead of 255.
            strokePaint.setAlpha(stale ? 120 : 255);
            strokePaint.setStyle(Paint.Style.STROKE);
            final float markerRadius = 10.0f * density;
            // Index 0 draws a small filled dot, and 2, 3 and 4 use their own icons. Indices 1 and
            // 5 share one icon, with a hand-drawn outline when it is missing. Any other index
            // draws nothing.
            switch (CodeUtils.zeroBasedIndex(programKind)) {
                case 0 -> {
                    strokePaint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(position[0], position[1], 4.0f * density, strokePaint);
                }
                case 2 -> drawIcon(canvas, sotaIcon,
                        position[0], position[1], markerRadius, stale ? 120 : 255);
                case 3 -> drawIcon(canvas, wwffIcon,
                        position[0], position[1], markerRadius, stale ? 120 : 255);
                case 4 -> drawIcon(canvas, wwbotaIcon,
                        position[0], position[1], markerRadius, stale ? 120 : 255);
                case 1, 5 -> {
                    final int alpha = stale ? 120 : 255;
                    final Drawable icon = potaIcon;
                    if (icon != null) {
                        icon.setAlpha(alpha);
                        icon.setBounds(
                                Math.round(position[0] - markerRadius), Math.round(position[1] - markerRadius),
                                Math.round(position[0] + markerRadius), Math.round(position[1] + markerRadius));
                        icon.draw(canvas);
                        icon.setAlpha(255);
                    } else {
                        // Fallback outline traced from the top point: two edges down to shoulders
                        // on each side, a base line, and a short stem line drawn below it.
                        final Path mountain = new Path();
                        mountain.moveTo(position[0], position[1] - markerRadius);
                        mountain.lineTo(position[0] - markerRadius, position[1]);
                        mountain.lineTo(position[0] - markerRadius * 0.45f, position[1]);
                        mountain.lineTo(position[0] - markerRadius * 0.8f,
                                position[1] + markerRadius * 0.55f);
                        mountain.lineTo(position[0] + markerRadius * 0.8f,
                                position[1] + markerRadius * 0.55f);
                        mountain.lineTo(position[0] + markerRadius * 0.45f, position[1]);
                        mountain.lineTo(position[0] + markerRadius, position[1]);
                        mountain.close();
                        strokePaint.setColor(colorForType(2));
                        strokePaint.setAlpha(alpha);
                        strokePaint.setStyle(Paint.Style.STROKE);
                        canvas.drawPath(mountain, strokePaint);
                        canvas.drawLine(position[0], position[1] + markerRadius * 0.55f,
                                position[0], position[1] + markerRadius, strokePaint);
                    }
                }
                default -> {
                }
            }
            // Alpha is reset so the next spot, and the steps after the loop, start opaque.
            strokePaint.setAlpha(255);
        }

        // The zoom buttons use the same rectangles the tap handler tests. The 9 and 8 dp offsets
        // lower each glyph, because drawText places the baseline at the given y.
        strokePaint.setStyle(Paint.Style.FILL);
        strokePaint.setColor(Color.argb(190, 8, 17, 28));
        canvas.drawRoundRect(zoomInBounds(), 5.0f * density, 5.0f * density, strokePaint);
        canvas.drawRoundRect(zoomOutBounds(), 5.0f * density, 5.0f * density, strokePaint);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(27.0f * density);
        textPaint.setColor(Color.WHITE);
        canvas.drawText("+", zoomInBounds().centerX(),
                zoomInBounds().centerY() + 9.0f * density, textPaint);
        canvas.drawText("−", zoomOutBounds().centerX(),
                zoomOutBounds().centerY() + 8.0f * density, textPaint);

        // Attribution strip: the summary sits in a dark rounded box at the bottom left. The box is
        // as wide as the text plus padding but never wider than the view minus 10 dp, and longer
        // text is clipped to the box.
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(11.0f * density);
        final List<String> activeNames = new ArrayList<String>();
        final List<MapLayerInfo> layers = tileState.secondary;
        for (MapLayerInfo layer : layers) {
            activeNames.add(layer.attribution);
        }
        // The line joins the secondary layers' attributions with slashes. It adds Automatic only
        // for the automatic provider, and adds credits for the retained tiles and the terrain data
        // only when those are present.
        final String providerSummary = "Map · " +
                (tileState.provider == MapProvider.AUTOMATIC ? "Automatic · " : "") +
                String.join(" / ", activeNames) +
                (retainedTiles.isEmpty() ? "" : " · Radar NOAA / NWS") +
                (terrain != null ? " · Terrain © Copernicus / Open-Meteo" : "");
        final float attributionWidth = textPaint.measureText(providerSummary) + 10.0f * density;
        final float maximumAttributionWidth = Math.max(1.0f * density, getWidth() - 10.0f * density);
        final float boundedAttributionWidth = Math.min(attributionWidth, maximumAttributionWidth);
        strokePaint.setColor(Color.argb(150, 0, 0, 0));
        final RectF attributionBounds = new RectF(5.0f * density, getHeight() - 22.0f * density,
                5.0f * density + boundedAttributionWidth, getHeight() - 3.0f * density);
        canvas.drawRoundRect(attributionBounds, 4.0f * density, 4.0f * density, strokePaint);
        // save and restore confine the clip to this text.
        canvas.save();
        canvas.clipRect(attributionBounds);
        canvas.drawText(providerSummary, 10.0f * density, getHeight() - 8.0f * density, textPaint);
        canvas.restore();

        // Offline banner: centred at the top, as wide as its text plus 10 dp of padding on each
        // side.
        if (offline) {
            textPaint.setTextSize(13.0f * density);
            final String note = "Offline · retained map context";
            final float width = textPaint.measureText(note) + 20.0f * density;
            strokePaint.setColor(Color.argb(225, 24, 35, 47));
            final RectF banner = new RectF((getWidth() - width) / 2.0f, 8.0f * density,
                    (getWidth() + width) / 2.0f, 38.0f * density);
            canvas.drawRoundRect(banner, 7.0f * density, 7.0f * density, strokePaint);
            canvas.drawText(note, (getWidth() - width) / 2.0f + 10.0f * density,
                    29.0f * density, textPaint);
        }
    }

    /**
     * Refits and resyncs only for a positive size, because framing and tile requests need real
     * view dimensions.
     */
    @Override
    public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (width > 0 && height > 0) {
            fitToContent();
            syncRenderers();
        }
    }

    /**
     * Handles one touch stream: a drag pans, a two-finger pinch zooms, and a lift without movement
     * is a tap. Returns false only for a null event or after release, and consumes every other
     * event. From down until up or cancel, the parent is asked not to intercept, so a scrolling
     * container cannot take over the drag.
     */
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (event == null || closed) return false;
        ViewParent parent = getParent();
        final int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // A new gesture resets the start and last positions and all end-of-gesture flags.
            if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
            downX = lastX = event.getX();
            downY = lastY = event.getY();
            moved = false;
            pinchEnded = false;
            gestureEnded = false;
            return true;
        }
        // The second finger records the finger spacing, midpoint and camera as the pinch start.
        // moved is set so the gesture can never count as a tap.
        if (action == MotionEvent.ACTION_POINTER_DOWN && event.getPointerCount() >= 2) {
            pinching = true;
            moved = true;
            pinchStartDistance = Math.hypot(
                    event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
            pinchCenterX = (event.getX(0) + event.getX(1)) * 0.5f;
            pinchCenterY = (event.getY(0) + event.getY(1)) * 0.5f;
            pinchStartLat = viewport.latitude;
            pinchStartLon = viewport.longitude;
            pinchStartZoom = viewport.zoom;
            return true;
        }
        // Each move restores the start camera and applies the total scale since the pinch began,
        // instead of compounding small steps, so rounding does not build up. Example: a spacing of
        // 200 pixels at the start and 300 now gives scale 1.5, passed with the start midpoint and
        // the current midpoint.
        if (action == MotionEvent.ACTION_MOVE && pinching && event.getPointerCount() >= 2) {
            final double distance = Math.hypot(
                    event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
            // A zero spacing would divide by zero or give a zero scale, so such moves are ignored.
            if (pinchStartDistance > 0.0 && distance > 0.0) {
                pinchScale = distance / pinchStartDistance;
                viewport.setState(pinchStartLat, pinchStartLon, pinchStartZoom, true);
                viewport.zoomAt(pinchScale, pinchCenterX, pinchCenterY,
                        (event.getX(0) + event.getX(1)) * 0.5f,
                        (event.getY(0) + event.getY(1)) * 0.5f,
                        getWidth(), getHeight());
                syncRenderers();
                return true;
            }
        }
        // One-finger drag: the camera centre moves by the drag delta in the opposite direction, in
        // world pixels, so the map follows the finger. pinchEnded stops the finger left after a
        // pinch from panning until a new gesture starts.
        if (action == MotionEvent.ACTION_MOVE && !pinching && event.getPointerCount() == 1
                && !pinchEnded) {
            final float x = event.getX();
            final float y = event.getY();
            // Movement beyond 5 dp from the down point marks the gesture as a drag; smaller jitter
            // still pans the map but can end as a tap.
            if (Math.hypot(x - downX, y - downY) > 5.0f * density) moved = true;
            final double deltaX = x - lastX;
            final double deltaY = y - lastY;
            final double scale = MapCamera.zoomToScale(viewport.zoom);
            final double originX = MapCamera.longitudeToX(
                    viewport.longitude, scale) - deltaX;
            final double originY = MapCamera.latitudeToY(
                    viewport.latitude, scale) - deltaY;
            // The shifted centre pixel is converted back to a coordinate at the same scale,
            // keeping the zoom unchanged.
            final GeoCoordinate nextCenter = MapCamera.pixelToLatLng(originX, originY, scale);
            viewport.setState(nextCenter.latitude, nextCenter.longitude, viewport.zoom, true);
            lastX = x;
            lastY = y;
            syncRenderers();
            return true;
        }
        // Lifting one finger of a pinch ends it and reports the camera once; gestureEnded stops
        // ACTION_UP from reporting it again.
        if (action == MotionEvent.ACTION_POINTER_UP) {
            if (pinching) {
                pinching = false;
                pinchEnded = true;
                pinchScale = 1.0;
                notifyViewportChanged();
                gestureEnded = true;
                return true;
            }
        }
        // Up or cancel releases the parent and clears any pinch. Only ACTION_UP reports a drag or
        // handles a tap; a cancelled gesture does neither.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (parent != null) parent.requestDisallowInterceptTouchEvent(false);
            if (pinching) {
                pinching = false;
                pinchScale = 1.0;
            }
            if (action == MotionEvent.ACTION_UP && moved && !gestureEnded) notifyViewportChanged();
            if (action == MotionEvent.ACTION_UP && !moved) {
                // The labelled block lets each handler leave with break tap after the first hit,
                // so one tap triggers at most one action.
                tap:
                {
                    final float x = event.getX(), y = event.getY();
                    // The zoom buttons are tested first, so a spot under a button cannot be tapped
                    // there.
                    if (zoomInBounds().contains(x, y)) {
                        zoomBy(2.0);
                    } else if (zoomOutBounds().contains(x, y)) {
                        zoomBy(0.5);
                    } else {
                        // Base-layer dots are tested first within a 12 dp square around each, then
                        // the tapped coordinate against every base area. A hit sends that area's
                        // name and ends the tap.
                        if (spotSelectListener != null) {
                            final float labelRadius = 12f * density;
                            final List<GeoArea> areas = pathLayer.items;
                            for (GeoArea area : areas) {
                                if (!area.closed) continue;
                                float[] p = projectToScreen(
                                        area.minLat, area.minLon);
                                if (Math.abs(p[0] - x) <= labelRadius && Math.abs(p[1] - y) <= labelRadius) {
                                    spotSelectListener.onItemSelected(area.name);
                                    break tap;
                                }
                            }
                            final int width = getWidth(), height = getHeight();
                            final GeoCoordinate latLng = viewport.screenToLatLng(x, y, width, height);
                            final List<GeoArea> tappedAreas = pathLayer.items;
                            for (GeoArea area : tappedAreas) {
                                if (area.containsPoint(latLng.latitude, latLng.longitude)) {
                                    spotSelectListener.onItemSelected(area.name);
                                    break tap;
                                }
                            }
                        }
                        // Spots are tested within a 24 dp square, from the last drawn to the
                        // first, so the marker on top wins.
                        final float radius = 24f * density;
                        for (int spotIndex = spots.size() - 1; spotIndex >= 0; spotIndex--) {
                            Spot2 spot = spots.get(spotIndex);
                            float[] position = projectToScreen(
                                    spot.latitude, spot.longitude);
                            if (!(Math.abs(position[0] - x) > radius) && !(Math.abs(position[1] - y) > radius)) {
                                // With an activation session, the tapped spot's record is looked
                                // up by id; a spot without a record ends the tap with no dialog.
                                final ActivationSession session = activationSession;
                                if (session != null) {
                                    final ActivationLocationMap controller = session.controller;
                                    final LinkedHashMap<String, ActivationRecord> locations =
                                            session.locationsBySpotId;
                                    final AlertDialog parentDialog = session.parentDialog;
                                    final BiConsumer onStart = session.onStart;
                                    final boolean chooseProgram = session.multiSelect;
                                    final ActivationRecord location = locations.get(spot.id);
                                    if (location == null) break tap;
                                    final String locationTitle = location.name;
                                    final Activity activity = controller.activity;
                                    // Programs are sorted into natural order, so the choice list
                                    // and the first-program pick come out the same on every tap.
                                    final Set<ProgramId> programSet = location.getPrograms();
                                    final ArrayList<ProgramId> programs = new ArrayList<ProgramId>(programSet);
                                    programs.sort(Comparator.naturalOrder());
                                    // With no programs, only an information dialog with an OK
                                    // button is shown. Here and below, the title falls back to a
                                    // fixed text when the location name is empty.
                                    if (programs.isEmpty()) {
                                        controller.showDialog(new AlertDialog.Builder(activity)
                                                .setTitle(locationTitle.isEmpty() ? "Activation location" : locationTitle)
                                                .setMessage(ActivationLocationMap.describeLocation(location))
                                                .setNegativeButton(android.R.string.ok, null).create());
                                        break tap;
                                    }
                                    // Without multi-select, the first program in sorted order is
                                    // offered with a start button and a cancel button.
                                    if (!chooseProgram) {
                                        final ProgramId program = programs.get(0);
                                        final AlertDialog dialog = new AlertDialog.Builder(activity)
                                                .setTitle(locationTitle.isEmpty() ? "Activation location" : locationTitle)
                                                .setMessage(ActivationLocationMap.describeLocation(location))
                                                .setPositiveButton(app.belleto.app.R.string.use_location_start_activation,
                                                        null)
                                                .setNegativeButton(android.R.string.cancel, null).create();
                                        // The positive button is created without a handler; the
                                        // show listener receives the dialog, the parent dialog,
                                        // the start callback, the location and the program.
                                        dialog.setOnShowListener(new ActivationDialogShowListener(controller, dialog,
                                                parentDialog, onStart, location, program));
                                        controller.showDialog(dialog);
                                        break tap;
                                    }
                                    // Multi-select: one label per program, using its display name
                                    // or its raw id when no mode is found. The location's
                                    // references for that program follow on a second line, joined
                                    // with " · ".
                                    final int size = programs.size();
                                    final String[] labels = new String[size];
                                    for (int index = 0; index < size; index++) {
                                        final ProgramId program = programs.get(index);
                                        final ActivityMode info = ActivationPrograms.findByKey(program);
                                        final ArrayList<String> references = new ArrayList<String>();
                                        final List<ActivationReference> allReferences = (List<ActivationReference>) location.getReferences();
                                        for (ActivationReference reference : allReferences) {
                                            if (program.equals(reference.program)) {
                                                references.add(reference.reference);
                                            }
                                        }
                                        labels[index] = info == null ? program.id : info.displayName;
                                        if (!references.isEmpty()) {
                                            labels[index] = labels[index] + "\n" + String.join(" · ", references);
                                        }
                                    }
                                    // One-element array shared by the choice listener and the show
                                    // listener, so the start button can read the row picked last.
                                    // It starts at 0, matching the preselected first row.
                                    final int[] selection = {0};
                                    final AlertDialog dialog = new AlertDialog.Builder(activity)
                                            .setTitle(locationTitle.isEmpty() ? "Activation location" : locationTitle)
                                            .setSingleChoiceItems(labels, selection[0], new DialogClickListener(0, selection))
                                            .setPositiveButton(app.belleto.app.R.string.use_location_start_activation,
                                                    null)
                                            .setNegativeButton(android.R.string.cancel, null).create();
                                    dialog.setOnShowListener(new ActivationDialogListener(controller, dialog,
                                            parentDialog, programs, selection, onStart, location));
                                    controller.showDialog(dialog);
                                    break tap;
                                }
                                // The dialog heading is chosen from the spot's kind index; an
                                // index outside 0–5 throws.
                                final String title = switch (CodeUtils.zeroBasedIndex(spot.kind)) {
                                    case 0 -> "PSK Reporter";
                                    case 1 -> "POTA spot";
                                    case 2 -> "SOTA spot";
                                    case 3 -> "WWFF spot";
                                    case 4 -> "Cached WWBOTA location";
                                    case 5 -> "Cached activation location";
                                    default -> throw new IncompatibleClassChangeError();
                                };
                                final StringBuilder details = new StringBuilder(title);
                                appendField(details, "Status", spot.status);
                                appendField(details, "Operational", spot.operational);
                                appendField(details, "Provenance", spot.provenance);
                                appendField(details, "Activity", spot.activity);
                                appendField(details, "Path", spot.path);
                                appendField(details, "PSK Reporter", spot.pskReporter);
                                appendField(details, "Reference", spot.reference);
                                appendField(details, "Location", spot.location);
                                appendField(details, "Age", spot.age);
                                appendField(details, "SNR", spot.snr);
                                appendField(details, "Frequency", spot.frequency);
                                appendField(details, "Mode", spot.mode);
                                appendField(details, "Comments", spot.comments);
                                // With terrain loaded, adds the horizon toward the spot as a
                                // signed score percent, a signed elevation to one decimal and the
                                // description, such as "+12% · horizon -1.5° · open water".
                                final HorizonProfile profile = terrain;
                                if (profile != null) {
                                    final HorizonResult horizon = profile
                                            .horizonTowards(spot.latitude, spot.longitude,
                                                    terrainSettings, terrainValid);
                                    appendField(details, "Terrain", String.format(Locale.US,
                                            "%+d%% · horizon %+.1f° · %s", horizon.score, horizon.elevation,
                                            horizon.description));
                                }
                                // Any open spot dialog is dismissed first, with failures ignored,
                                // so only one spot dialog is tracked at a time.
                                final AlertDialog previous = currentDialog;
                                currentDialog = null;
                                if (previous != null) {
                                    try {
                                        previous.dismiss();
                                    } catch (RuntimeException | LinkageError ignored) {
                                    }
                                }
                                Context context = getContext();
                                final AlertDialog.Builder builder = new AlertDialog.Builder(context)
                                        .setTitle(spot.title)
                                        .setMessage(details.toString())
                                        .setNegativeButton(android.R.string.cancel, null);
                                // The path action button appears only when pathListener is set.
                                final SwitchedCallback listener = pathListener;
                                if (listener != null) {
                                    builder.setPositiveButton(app.belleto.app.R.string.path_outlook_action,
                                            new DialogAction(this, listener, spot, 7));
                                }
                                final AlertDialog dialog = builder.create();
                                currentDialog = dialog;
                                // Clears the field only while it still points at this dialog, so a
                                // late dismissal of an older dialog cannot forget a newer one.
                                dialog.setOnDismissListener(_dialog -> {
                                    if (currentDialog == dialog) currentDialog = null;
                                });
                                dialog.show();
                                break tap;
                            }
                        }
                        // When no spot was hit, the orange overlay is tested last, topmost area
                        // first, and only the first area containing the point is reported.
                        if (pathTapListener != null) {
                            final int width = getWidth(), height = getHeight();
                            final GeoCoordinate latLng = viewport.screenToLatLng(x, y, width, height);
                            final List<GeoArea> overlays = overlayLayer.items;
                            for (int area = overlays.size() - 1; area >= 0; area--) {
                                final GeoArea overlay = overlays.get(area);
                                if (overlay.containsPoint(latLng.latitude, latLng.longitude)) {
                                    pathTapListener.onAreaTapped(overlay.name);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            // performClick runs on every up or cancel, tap or not, so click handling sees the end
            // of each gesture.
            super.performClick();
        }
        return true;
    }
}
