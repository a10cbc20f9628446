/*
 * Adapts three reference catalogs (SOTA summits, WWBOTA bunkers and WWFF references) to one
 * CatalogAdapter, with kind choosing the catalog and source holding its backing store. Nearby
 * lookups build a latitude/longitude box around a position and query the catalog database for it.
 * They then keep hits within 200 by haversine distance, sort them nearest first and cap the count.
 * Searches send an upper-cased query, and update streams every record of the current catalog to a
 * consumer. The static converters turn catalog records into LocatedEntry values whose
 * ActivityEntry carries program, status and origin. SOTA database errors become empty results,
 * while WWBOTA and WWFF errors are rethrown through the importer's failure helpers.
 */
package unnamed;

import app.belleto.app.CatalogImporter;
import app.belleto.app.SotaCatalogDatabase;
import app.belleto.app.WwbotaCatalogDatabase_Impl;
import app.belleto.app.WwffCatalogDatabase_Impl;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.function.ToDoubleFunction;

public final class SpotSource implements CatalogAdapter {
    /**
     * Selects the catalog: 0 is SOTA, 1 is WWBOTA, and any other value is WWFF, because every
     * switch in the class sends unknown kinds to its WWFF default branch.
     */
    public final int kind;
    /**
     * Cast per kind at each use: a CatalogStateHolder for SOTA, otherwise a CatalogImporter whose
     * helper is an ExchangeBuilder (WWBOTA) or a RadioStartupHelper (WWFF). A mismatch shows up as
     * a ClassCastException on first use, not at construction.
     */
    public final Object source;

    /**
     * Builds a SOTA adapter (kind 0) whose source is the given repository holder.
     */
    public SpotSource(CatalogStateHolder sotaRepository, ClubLogClient liveClient) {
        this.kind = 0;
        this.source = sotaRepository;
    }

    /**
     * The flag sets VERIFIED_ACTIVE or VERIFIED_INACTIVE, and nearby picks NEARBY_CACHE over
     * CACHE_SEARCH. The record's power (its range from a nearby lookup's position) becomes the
     * entry's distance.
     */
    public static LocatedEntry toRetainedSpot(SpotRecord6 spot, boolean nearby, boolean currentlyActive) {
        // The slash appears only when there is a comment: name "Hill" with comment "4 pts" gives
        // "Hill/4 pts", and with an empty comment just "Hill".
        final String comments = spot.name + (spot.comment.isEmpty() ? "" : "/" + spot.comment);
        return new LocatedEntry(new ActivityEntry(ProgramId.SOTA, spot.callsign, spot.locator, spot.latitude,
                spot.longitude, comments, currentlyActive
                    ? ActivationStatus.VERIFIED_ACTIVE
                    : ActivationStatus.VERIFIED_INACTIVE, "retained SOTA catalog",
                nearby ? QsoOrigin.NEARBY_CACHE : QsoOrigin.CACHE_SEARCH, 0), spot.power);
    }

    /** The retained summit rows as catalog records, in row order; null rows are dropped. */
    public static List summitRecords(List summits) {
        // Null and empty input both give the immutable empty list, so callers never receive null.
        if (summits == null || summits.isEmpty()) return Collections.emptyList();
        final ArrayList records = new ArrayList(summits.size());
        for (Object item : summits) {
            // Each non-null element must be a SotaSummit, or the cast throws ClassCastException.
            if (item != null) records.add(((SotaSummit) item).toSpotRecord());
        }
        // Read-only result, so a caller that tries to modify it gets
        // UnsupportedOperationException.
        return Collections.unmodifiableList(records);
    }

    /**
     * Every bunker is reported VERIFIED_ACTIVE, with its callsign as the entry text. Distance
     * comes from altitude, which nearby lookups replace with the computed range through
     * withAltitude, while search and update pass the stored value.
     */
    public static LocatedEntry toWwbotaSpot(BunkerRecord bunker, boolean nearby) {
        return new LocatedEntry(new ActivityEntry(ProgramId.WWBOTA, bunker.reference, bunker.region,
                bunker.latitude, bunker.longitude, bunker.callsign,
                ActivationStatus.VERIFIED_ACTIVE,"official WWBOTA master list",
                nearby ? QsoOrigin.NEARBY_CACHE : QsoOrigin.CACHE_SEARCH, 0), bunker.altitude);
    }

    public static LocatedEntry toWwffSpot(WwffRecord reference, boolean nearby) {
        // Matching is exact and case-sensitive: only "active" and "deleted" give verified states,
        // so "Active" or any other text stays UNVERIFIED. A null status throws
        // NullPointerException.
        ActivationStatus status = ActivationStatus.UNVERIFIED;
        if (reference.status.equals("active")) status = ActivationStatus.VERIFIED_ACTIVE;
        else if (reference.status.equals("deleted")) status = ActivationStatus.VERIFIED_INACTIVE;
        // The entry text is the callsign when it is non-empty, otherwise the reference's name.
        // Distance is read from altitude, as in the WWBOTA converter.
        return new LocatedEntry(new ActivityEntry(ProgramId.WWFF, reference.reference, reference.region,
                reference.latitude, reference.longitude, reference.callsign.isEmpty() ? reference.name : reference.callsign,
                status,"official WWFF directory", nearby ? QsoOrigin.NEARBY_CACHE : QsoOrigin.CACHE_SEARCH, 0),
                reference.altitude);
    }

    /**
     * Turns valid summit records into spots that are all marked currently active. Null input, null
     * elements and records failing isValid are dropped, and nearby picks the origin as in
     * toRetainedSpot.
     */
    public static List retainedSpots(List records, boolean nearby) {
        final List result = new ArrayList();
        if (records != null) for (Object item : records) {
            final SpotRecord6 record = (SpotRecord6) item;
            if (record != null && record.isValid()) result.add(toRetainedSpot(record, nearby, true));
        }
        // The converted spots are copied through the loop's step call in input order and returned
        // read-only.
        final List copy = new ArrayList(result.size());
        final int size = result.size();
        Object next;
        for (int i = 0; i < size; i = CodeUtils.addAndStep(i, 1, next, copy, next)) next = result.get(i);
        return Collections.unmodifiableList(copy);
    }

    /**
     * Same filtering and read-only copy as retainedSpots, for bunker records; status is fixed by
     * toWwbotaSpot.
     */
    public static List wwbotaSpots(List records, boolean nearby) {
        final List result = new ArrayList();
        if (records != null) for (Object item : records) {
            final BunkerRecord record = (BunkerRecord) item;
            if (record != null && record.isValid()) result.add(toWwbotaSpot(record, nearby));
        }
        final List copy = new ArrayList(result.size());
        final int size = result.size();
        Object next;
        for (int i = 0; i < size; i = CodeUtils.addAndStep(i, 1, next, copy, next)) next = result.get(i);
        return Collections.unmodifiableList(copy);
    }

    /**
     * Same filtering and read-only copy as retainedSpots, for WWFF records; status comes from each
     * record's status text.
     */
    public static List wwffSpots(List records, boolean nearby) {
        final List result = new ArrayList();
        if (records != null) for (Object item : records) {
            final WwffRecord record = (WwffRecord) item;
            if (record != null && record.isValid()) result.add(toWwffSpot(record, nearby));
        }
        final List copy = new ArrayList(result.size());
        final int size = result.size();
        Object next;
        for (int i = 0; i < size; i = CodeUtils.addAndStep(i, 1, next, copy, next)) next = result.get(i);
        return Collections.unmodifiableList(copy);
    }

    /**
     * Reports the program for kind; any kind other than 0 or 1 reports WWFF, matching the default
     * branches of the other methods.
     */
    @Override
    public final ProgramId getSettings() {
        switch (kind) {
        case 0:
            return ProgramId.SOTA;
        case 1:
            return ProgramId.WWBOTA;
        default:
            return ProgramId.WWFF;
        }
    }

    /**
     * Nearby lookup: spots within 200 of referencePosition, nearest first, capped at 10 for SOTA
     * and WWBOTA and 20 for WWFF. A null or invalid position gives an empty list for every kind.
     */
    @Override
    public final List listItems(LatLon referencePosition, long utcMillis) {
        switch (kind) {
        case 0: {
            List cached;
            // SOTA also requires the active flag that getStore derives from the holder's
            // ActivityWindow; when it is false the lookup returns nothing.
            if (referencePosition != null && referencePosition.isValid() && getStore().active) {
                final CatalogStateHolder holder = (CatalogStateHolder) source;
                double longitude;
                double latitude;
                final GeoPoint center = new GeoPoint(latitude = referencePosition.latitude,
                        longitude = referencePosition.longitude);
                DateTimeFormatter formatter = SotaDates.DAY_FORMATTER;
                // Whole UTC day number used to pick summits valid today. floorDiv keeps negative
                // times on the earlier day, so -1 ms gives day -1 rather than 0.
                final long day = Math.floorDiv(utcMillis, 86400000L);
                final CatalogRepository store = (CatalogRepository) holder.owner;
                List rows;
                // Loading the latest generation and querying it both run while holding the
                // repository's monitor, so other code synchronized on the same store cannot run
                // between the two.
                synchronized (store) {
                    try {
                        final Generation snapshot = ((QsoLogStore) store.dao).loadLatest();
                        if (snapshot != null && center.isValid()) {
                            // Fixed latitude half-span; the min with 180 leaves it unchanged, and
                            // the next two lines clamp the box at the poles.
                            final double latitudeSpan = Math.min(180.0, 1.8087434659142294);
                            final double south = Math.max(-90.0, latitude - latitudeSpan);
                            final double north = Math.min(90.0, latitude + latitudeSpan);
                            // Longitude half-span grows as meridians converge, 200 / (cos(lat) *
                            // 111.32) degrees: about 1.80 at the equator and about 3.59 at
                            // latitude 60. When the cosine falls below 1e-6 near a pole, the span
                            // becomes the full 180.
                            final double cosLatitude = Math.abs(Math.cos(Math.toRadians(latitude)));
                            double degreesLongitude;
                            if (cosLatitude < 1e-06) {
                                degreesLongitude = 180.0;
                            } else {
                                degreesLongitude = Math.min(180.0, 200.0 / (cosLatitude * 111.32));
                            }
                            double east;
                            double west;
                            int wrapped;
                            // A span of 180 or more covers every longitude, so the box is the
                            // whole circle and no wrap flag is set.
                            if (degreesLongitude >= 180.0) {
                                wrapped = 0;
                                east = 180.0;
                                west = -180.0;
                            } else {
                                // An edge past the antimeridian is moved by 360 and wrapped
                                // becomes 1. Centre 179 with span 1.80 gives west 177.20 and east
                                // 180.80, which folds to -179.20, so west ends up greater than
                                // east.
                                final double westRaw = longitude - degreesLongitude;
                                final double eastRaw = longitude + degreesLongitude;
                                east = eastRaw > 180.0 ? eastRaw - 360.0 : eastRaw;
                                west = westRaw < -180.0 ? westRaw + 360.0 : westRaw;
                                wrapped = !(westRaw < -180.0) && !(eastRaw > 180.0) ? 0 : 1;
                            }
                            rows = summitRecords(((SotaCatalogDatabase) store.database).sotaDao().queryInBounds(south, north,
                                    west, east, wrapped, snapshot.activeGeneration, day));
                        } else {
                            rows = Collections.emptyList();
                        }
                    } catch (RuntimeException | LinkageError failure) {
                        rows = Collections.emptyList();
                    }
                }
                if (center.isValid() && rows != null) {
                    final List inRangeRecords = new ArrayList();
                    for (Object item : rows) {
                        final SpotRecord6 record = (SpotRecord6) item;
                        // Box hits are rechecked: the record must be valid, valid on this day
                        // (start and end inclusive) and within 200 by haversine distance, which
                        // trims the corners the rectangle adds.
                        if (record != null && (record.isValid() && day >= record.startTime && day <= record.endTime)) {
                            final double range = ClubLogClient.haversineDistance(center.latitude, center.longitude,
                                    record.latitude, record.longitude);
                            if (range <= 200.0) {
                                // A copy carrying the range in its last field, read later as
                                // power, is kept. The DAO's record is left untouched, and
                                // toRetainedSpot turns that value into the entry's distance.
                                inRangeRecords.add(new SpotRecord6(record.callsign, record.name, record.comment,
                                        record.locator, record.minAltitude, record.maxAltitude, record.latitude,
                                        record.longitude, record.minSignal, record.maxSignal, record.startTime,
                                        record.endTime, record.count, record.mode, record.band,
                                        range));
                            }
                        }
                    }
                    // Ascending by range, so the nearest come first; List.sort is stable, so equal
                    // ranges keep their row order.
                    inRangeRecords.sort(Comparator.comparingDouble((ToDoubleFunction) (i) -> ((SpotRecord6) i).power));
                    // Only the first 10 after sorting are kept. The subList view is copied so the
                    // result no longer depends on inRangeRecords.
                    if (inRangeRecords.size() > 10) {
                        final Collection nearest = inRangeRecords.subList(0, 10);
                        final List copy = new ArrayList(nearest.size());
                        final Iterator iterator = nearest.iterator();
                        while (iterator.hasNext()) {
                            CodeUtils.addNext(iterator, copy);
                        }
                        cached = Collections.unmodifiableList(copy);
                    } else {
                        final List copy = new ArrayList(inRangeRecords.size());
                        final int size = inRangeRecords.size();
                        Object next;
                        for (int i = 0; i < size; i = CodeUtils.addAndStep(i, 1, next, copy, next)) {
                            next = inRangeRecords.get(i);
                        }
                        cached = Collections.unmodifiableList(copy);
                    }
                } else {
                    cached = Collections.emptyList();
                }
                // Converts to spots marked active with nearby origin; records are already
                // filtered, so the validity check inside retainedSpots only repeats it.
                cached = retainedSpots(cached, true);
            } else {
                cached = Collections.emptyList();
            }
            return cached;
        }
        // WWBOTA nearby lookup. Unlike SOTA it has no full-circle branch, and failures are
        // rethrown as a "nearby lookup" error instead of being swallowed.
        case 1: {
            final CatalogImporter catalog = (CatalogImporter) source;
            List records;
            if (referencePosition != null && referencePosition.isValid()) {
                final double latitude = referencePosition.latitude;
                try {
                    final double cosLatitude = Math.abs(Math.cos(Math.toRadians(latitude)));
                    double degreesLongitude;
                    if (cosLatitude < 1e-06) {
                        degreesLongitude = 180.0;
                    } else {
                        degreesLongitude = Math.min(180.0, 200.0 / (cosLatitude * 111.32));
                    }
                    final double longitude = referencePosition.longitude;
                    final double westRaw = longitude - degreesLongitude;
                    final double eastRaw = longitude + degreesLongitude;
                    // Same antimeridian fold as the SOTA branch: an edge past ±180 is moved by 360
                    // and wrapped becomes 1.
                    final int wrapped = !(westRaw < -180.0) && !(eastRaw > 180.0) ? 0 : 1;
                    final double west = westRaw < -180.0 ? westRaw + 360.0 : westRaw;
                    final double east = eastRaw > 180.0 ? eastRaw - 360.0 : eastRaw;
                    final List inRangeRecords = new ArrayList();
                    final ExchangeBuilder dao = (ExchangeBuilder) catalog.helper;
                    // Latitude half-span equals 200 / 111.32, the longitude formula's value at the
                    // equator, and is clamped to ±90.
                    final double south = Math.max(-90.0, latitude - 1.796622349982034);
                    final double north = Math.min(90.0, latitude + 1.796622349982034);
                    final List rows = (List) DatabaseExecutor.performBlocking((WwbotaCatalogDatabase_Impl) dao.database, true,
                            false, new ReferenceQueryFunction(south, north, wrapped, west, east, 0));
                    for (Object item : CatalogImporter.bunkerRecords(rows)) {
                        final BunkerRecord record = (BunkerRecord) item;
                        final double range = ClubLogClient.haversineDistance(referencePosition.latitude,
                                referencePosition.longitude, record.latitude, record.longitude);
                        if (range <= 200.0) {
                            // withAltitude puts the computed range into the altitude field, which
                            // both the sort and toWwbotaSpot then read as distance.
                            inRangeRecords.add(record.withAltitude(range));
                        }
                    }
                    inRangeRecords.sort(Comparator.comparingDouble((ToDoubleFunction) (i) -> ((BunkerRecord) i).altitude));
                    // More than 10 hits keeps the nearest 10 via copyNonNull; otherwise the whole
                    // sorted list is copied.
                    records = inRangeRecords.size() > 10 ? CodeUtils.copyNonNull(inRangeRecords.subList(0, 10)) :
                            CodeUtils.unmodifiableCopy((ArrayList) inRangeRecords);
                } catch (RuntimeException | LinkageError failure) {
                    // RuntimeException and LinkageError are wrapped by the importer's WWBOTA
                    // failure helper and thrown to the caller.
                    throw CatalogImporter.wwbotaFailure("nearby lookup", failure);
                }
            } else {
                records = Collections.emptyList();
            }
            return wwbotaSpots(records, true);
        }
        // WWFF nearby lookup: the same steps as WWBOTA, but against the WWFF database and with its
        // own failure helper.
        default: {
            final CatalogImporter catalog = (CatalogImporter) source;
            List records;
            if (referencePosition != null && referencePosition.isValid()) {
                final double latitude = referencePosition.latitude;
                try {
                    final double cosLatitude = Math.abs(Math.cos(Math.toRadians(latitude)));
                    double degreesLongitude;
                    if (cosLatitude < 1e-06) {
                        degreesLongitude = 180.0;
                    } else {
                        degreesLongitude = Math.min(180.0, 200.0 / (cosLatitude * 111.32));
                    }
                    final double longitude = referencePosition.longitude;
                    final double westRaw = longitude - degreesLongitude;
                    final double eastRaw = longitude + degreesLongitude;
                    final int wrapped = !(westRaw < -180.0) && !(eastRaw > 180.0) ? 0 : 1;
                    final double west = westRaw < -180.0 ? westRaw + 360.0 : westRaw;
                    final double east = eastRaw > 180.0 ? eastRaw - 360.0 : eastRaw;
                    final List inRangeRecords = new ArrayList();
                    final RadioStartupHelper dao = (RadioStartupHelper) catalog.helper;
                    final double south = Math.max(-90.0, latitude - 1.796622349982034);
                    final double north = Math.min(90.0, latitude + 1.796622349982034);
                    final List rows = (List) DatabaseExecutor.performBlocking((WwffCatalogDatabase_Impl) dao.database, true,
                            false, new ReferenceQueryFunction(south, north, wrapped, west, east, 1));
                    for (Object item : CatalogImporter.wwffRecords(rows)) {
                        final WwffRecord record = (WwffRecord) item;
                        final double range = ClubLogClient.haversineDistance(referencePosition.latitude,
                                referencePosition.longitude, record.latitude, record.longitude);
                        if (range <= 200.0) {
                            inRangeRecords.add(record.withAltitude(range));
                        }
                    }
                    inRangeRecords.sort(Comparator.comparingDouble((ToDoubleFunction) (i) -> ((WwffRecord) i).altitude));
                    // WWFF keeps up to the 20 nearest, twice the SOTA and WWBOTA cap.
                    records = inRangeRecords.size() > 20 ? CodeUtils.copyNonNull(inRangeRecords.subList(0, 20)) :
                            CodeUtils.unmodifiableCopy((ArrayList) inRangeRecords);
                } catch (RuntimeException | LinkageError failure) {
                    throw CatalogImporter.wwffFailure("nearby lookup", failure);
                }
            } else {
                records = Collections.emptyList();
            }
            return wwffSpots(records, true);
        }
        }
    }

    /**
     * What the catalog holds now, read from its stored state row: SOTA from the summit DAO's latest
     * generation (the active generation is the revision), WWBOTA and WWFF from the importer's state
     * re-read from their catalog_state row (id, reference count, checked, updated, ETag,
     * Last-Modified; the updated time is the revision). No content hash is stored, so it is empty.
     */
    @Override
    public final CatalogSnapshot snapshot() {
        switch (kind) {
        case 0: {
            final CatalogRepository store = (CatalogRepository) ((CatalogStateHolder) source).owner;
            final Generation latest;
            synchronized (store) {
                latest = ((QsoLogStore) store.dao).loadLatest();
            }
            // With no stored generation, the snapshot reports the catalog absent, with zero count,
            // revision and checked time and empty strings.
            if (latest == null) {
                return new CatalogSnapshot(false, 0, 0L, "", 0L, "", "");
            }
            return new CatalogSnapshot(true, latest.summitCount, latest.activeGeneration, "",
                    latest.checkedAtMillis, latest.etag, latest.lastModified);
        }
        case 1: {
            final CatalogImporter catalog = (CatalogImporter) source;
            // The state row is re-read before use, so the snapshot reflects what is stored now
            // rather than an earlier cached state.
            catalog.refreshState();
            final RecordSummary state = (RecordSummary) catalog.state;
            if (state == null) {
                return new CatalogSnapshot(false, 0, 0L, "", 0L, "", "");
            }
            // Field mapping: limit is the reference count, endTime the revision, startTime the
            // checked time, and label and detail the ETag and Last-Modified values.
            return new CatalogSnapshot(true, state.limit, state.endTime, "", state.startTime, state.label,
                    state.detail);
        }
        default: {
            final CatalogImporter catalog = (CatalogImporter) source;
            catalog.refreshState();
            final LogEntry state = (LogEntry) catalog.state;
            if (state == null) {
                return new CatalogSnapshot(false, 0, 0L, "", 0L, "", "");
            }
            return new CatalogSnapshot(true, state.rank, state.endTime, "", state.startTime,
                    state.callsign == null ? "" : state.callsign, state.comment == null ? "" : state.comment);
        }
        }
    }

    @Override
    public final RetryPolicy2 getStore() {
        switch (kind) {
        case 0: {
            // A fresh policy is built from the holder's ActivityWindow on every call, so isActive
            // is re-evaluated each time.
            final ActivityWindow window = (ActivityWindow) ((CatalogStateHolder) source).state;
            return new RetryPolicy2(window.isActive(), window.limit, window.startMillis, window.endMillis);
        }
        case 1:
            // Both importer kinds delegate to the importer's own retry policy.
            return ((CatalogImporter) source).retryPolicy();
        default:
            return ((CatalogImporter) source).retryPolicy();
        }
    }

    /**
     * Text search returning at most 20 spots with search origin; startTimestamp matters only for
     * SOTA, where it selects the day whose valid summits are searched.
     */
    @Override
    public final List listByKey(long startTimestamp, String query) {
        switch (kind) {
        case 0: {
            List records;
            if (!getStore().active) {
                records = Collections.emptyList();
            } else {
                final CatalogStateHolder holder = (CatalogStateHolder) source;
                // Evaluates to 20, and the later min with 50 keeps the DAO limit at 20.
                final int limit = Math.max(1, Math.min(20, 20));
                final CatalogRepository store = (CatalogRepository) holder.owner;
                DateTimeFormatter formatter = SotaDates.DAY_FORMATTER;
                final long day = Math.floorDiv(startTimestamp, 86400000L);
                List rows;
                synchronized (store) {
                    try {
                        final Generation snapshot = ((QsoLogStore) store.dao).loadLatest();
                        // Trimmed and upper-cased in Locale.US, so matching does not change with
                        // the device locale. A null query throws NullPointerException inside the
                        // try, so SOTA returns an empty list.
                        final String normalizedQuery = query.trim().toUpperCase(Locale.US);
                        // A blank query skips the DAO entirely for SOTA.
                        if (snapshot != null && !normalizedQuery.isEmpty() && limit > 0) {
                            rows = summitRecords(((SotaCatalogDatabase) store.database).sotaDao().queryRange(snapshot.activeGeneration, day,
                                    normalizedQuery, Math.min(50, limit)));
                        } else {
                            rows = Collections.emptyList();
                        }
                    } catch (RuntimeException | LinkageError failure) {
                        rows = Collections.emptyList();
                    }
                }
                records = retainedSpots(rows, false);
            }
            return records;
        }
        case 1: {
            final CatalogImporter catalog = (CatalogImporter) source;
            List records;
            try {
                final ExchangeBuilder dao = (ExchangeBuilder) catalog.helper;
                // Unlike SOTA, a blank query is still sent to the database. A null query ends in
                // the wrapped "search" failure.
                final String normalizedQuery = query.trim().toUpperCase(Locale.US);
                final int limit = Math.max(1, Math.min(50, 20));
                final List rows = (List) DatabaseExecutor.performBlocking((WwbotaCatalogDatabase_Impl) dao.database, true,
                        false, new SqlQueryTask(limit, 3, normalizedQuery));
                records = CatalogImporter.bunkerRecords(rows);
            } catch (RuntimeException | LinkageError failure) {
                throw CatalogImporter.wwbotaFailure("search", failure);
            }
            return wwbotaSpots(records, false);
        }
        default: {
            final CatalogImporter catalog = (CatalogImporter) source;
            List records;
            try {
                final RadioStartupHelper dao = (RadioStartupHelper) catalog.helper;
                final String normalizedQuery = query.trim().toUpperCase(Locale.US);
                final int limit = Math.max(1, Math.min(50, 20));
                final List rows = (List) DatabaseExecutor.performBlocking((WwffCatalogDatabase_Impl) dao.database, true,
                        false, new SqlQueryTask(limit, 4, normalizedQuery));
                records = CatalogImporter.wwffRecords(rows);
            } catch (RuntimeException | LinkageError failure) {
                throw CatalogImporter.wwffFailure("search", failure);
            }
            return wwffSpots(records, false);
        }
        }
    }

    /**
     * Streams the whole current catalog to the consumer, one ActivityEntry per valid record;
     * thresholdMillis is used only by SOTA to decide each summit's active status.
     */
    @Override
    public final void update(long thresholdMillis, DispatchingConsumer3 consumer) {
        switch (kind) {
        case 0: {
            DateTimeFormatter formatter = SotaDates.DAY_FORMATTER;
            final long day = Math.floorDiv(thresholdMillis, 86400000L);
            final CatalogRepository store = (CatalogRepository) ((CatalogStateHolder) source).owner;
            List cached;
            synchronized (store) {
                try {
                    final Generation snapshot = ((QsoLogStore) store.dao).loadLatest();
                    // No stored generation yields an empty list, so nothing is emitted; a database
                    // failure does the same.
                    cached = snapshot == null ? Collections.emptyList()
                            : summitRecords(((SotaCatalogDatabase) store.database).sotaDao().queryAll(snapshot.activeGeneration));
                } catch (RuntimeException | LinkageError failure) {
                    cached = Collections.emptyList();
                }
            }
            for (Object item : cached) {
                final SpotRecord6 record = (SpotRecord6) item;
                if (record == null || !record.isValid()) continue;
                // Active only when the day falls within the record's start and end days inclusive.
                // For example, a summit ending on day 19000 is sent as VERIFIED_INACTIVE on day
                // 19001.
                consumer.accept(toRetainedSpot(record, false,
                        record.isValid() && day >= record.startTime && day <= record.endTime).activity);
            }
            break;
        }
        case 1: {
            final CatalogImporter catalog = (CatalogImporter) source;
            List records;
            try {
                // All WWBOTA rows are fetched before any reaches the consumer, so a fetch failure,
                // rethrown as an "index snapshot" error, emits nothing.
                final List rows = (List) DatabaseExecutor.performBlocking(
                        (WwbotaCatalogDatabase_Impl) ((ExchangeBuilder) catalog.helper).database, true, false,
                        new DatabaseQuery3(27));
                records = CatalogImporter.bunkerRecords(rows);
            } catch (RuntimeException | LinkageError failure) {
                throw CatalogImporter.wwbotaFailure("index snapshot", failure);
            }
            // Only the fetch is inside the try, so an exception from the consumer propagates as is
            // and stops the stream part way.
            for (Object item : records) {
                final BunkerRecord record = (BunkerRecord) item;
                if (record == null || !record.isValid()) continue;
                consumer.accept(toWwbotaSpot(record, false).activity);
            }
            break;
        }
        default: {
            final CatalogImporter catalog = (CatalogImporter) source;
            List records;
            try {
                final List rows = (List) DatabaseExecutor.performBlocking(
                        (WwffCatalogDatabase_Impl) ((RadioStartupHelper) catalog.helper).database, true, false,
                        new ReferenceDatabaseQuery(1));
                records = CatalogImporter.wwffRecords(rows);
            } catch (RuntimeException | LinkageError failure) {
                throw CatalogImporter.wwffFailure("index snapshot", failure);
            }
            // Same as the WWBOTA loop: invalid records are skipped and consumer exceptions
            // propagate unwrapped.
            for (Object item : records) {
                final WwffRecord record = (WwffRecord) item;
                if (record == null || !record.isValid()) continue;
                consumer.accept(toWwffSpot(record, false).activity);
            }
            break;
        }
        }
    }

    /**
     * General constructor; source must match kind as described for the source field, and nothing
     * is checked here.
     */
    public SpotSource(int kind, Object source) {
        this.kind = kind;
        this.source = source;
    }
}
