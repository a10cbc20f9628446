package app.belleto.app;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.ActivationLocation;
import unnamed.ActivationLocationQuery;
import unnamed.ActivationRecord;
import unnamed.ActivationReference;
import unnamed.AdifLotwUtils;
import unnamed.BoundedAmount;
import unnamed.BunkerRecord;
import unnamed.CatalogReferenceRow;
import unnamed.CatalogReplaceTask;
import unnamed.ClampedSample;
import unnamed.ClubLogClient;
import unnamed.CodeUtils;
import unnamed.CrosswalkRelation;
import unnamed.DatabaseBuilder;
import unnamed.DatabaseQuery;
import unnamed.DatabaseQuery2;
import unnamed.DecodeMatcher;
import unnamed.DecodeQueue;
import unnamed.DistanceFunction;
import unnamed.DoubleExtractor;
import unnamed.EntryComparator;
import unnamed.GeoBounds;
import unnamed.GeoMath;
import unnamed.ItemList;
import unnamed.JournalMode;
import unnamed.LatLon;
import unnamed.ListWriteAction;
import unnamed.LocationConfidence;
import unnamed.LocationReferenceRow;
import unnamed.LocationRowMapper;
import unnamed.PointType;
import unnamed.Log3;
import unnamed.LogEntry;
import unnamed.OperatorUtils;
import unnamed.IndexState;
import unnamed.ProgramId;
import unnamed.ReadOperatorQueries;
import unnamed.RecordSummary;
import unnamed.LocationProgramReference;
import unnamed.QsoOrigin;
import unnamed.ReferenceTokenEncoder;
import unnamed.RelationType;
import unnamed.RetryPolicy2;
import unnamed.Scheduler;
import unnamed.ScoredCandidate;
import unnamed.StationUtils;
import unnamed.SyncQueryTask;
import unnamed.SyncStatementTask;
import unnamed.ValueExtractor;
import unnamed.ValueExtractor2;
import unnamed.ActivationStatus;
import unnamed.WorkTask;
import unnamed.DatabaseQuery3;
import unnamed.WwbotaReference;
import unnamed.ExchangeBuilder;
import unnamed.ReferenceDatabaseQuery;
import unnamed.WwffRecord;
import unnamed.WwffReference;
import unnamed.RadioStartupHelper;

public final class CatalogImporter {
    public final int kind;
    public final Scheduler database;
    public final Object holder;
    /** The DAO under the name the spot lookups use; the same object as holder. */
    public final Object helper;
    public volatile Object state;

    public CatalogImporter(Context context, int i) {
        this.kind = i;
        switch (i) {
            case 1: {
                WwbotaCatalogDatabase instance = WwbotaCatalogDatabase.INSTANCE;
                if (instance == null) {
                    synchronized (WwbotaCatalogDatabase.class) {
                        instance = WwbotaCatalogDatabase.INSTANCE;
                        if (instance == null) {
                            DatabaseBuilder builder = StationUtils.databaseBuilder(context.getApplicationContext(), WwbotaCatalogDatabase.class, "wwbota-catalog.db");
                            builder.journalMode = JournalMode.WRITE_AHEAD_LOGGING;
                            instance = (WwbotaCatalogDatabase) builder.build();
                            WwbotaCatalogDatabase.INSTANCE = instance;
                        }
                    }
                }
                this.database = instance;
                this.holder = instance.wwbotaDao();
                this.helper = this.holder;
                return;
            }
            case 2: {
                WwffCatalogDatabase instance = WwffCatalogDatabase.INSTANCE;
                if (instance == null) {
                    synchronized (WwffCatalogDatabase.class) {
                        instance = WwffCatalogDatabase.INSTANCE;
                        if (instance == null) {
                            DatabaseBuilder builder = StationUtils.databaseBuilder(context.getApplicationContext(), WwffCatalogDatabase.class, "wwff-catalog.db");
                            builder.journalMode = JournalMode.WRITE_AHEAD_LOGGING;
                            instance = (WwffCatalogDatabase) builder.build();
                            WwffCatalogDatabase.INSTANCE = instance;
                        }
                    }
                }
                this.database = instance;
                this.holder = instance.wwffDao();
                this.helper = this.holder;
                return;
            }
            default: {
                ActivationLocationCatalogDatabase instance = ActivationLocationCatalogDatabase.instance;
                if (instance == null) {
                    synchronized (ActivationLocationCatalogDatabase.class) {
                        instance = ActivationLocationCatalogDatabase.instance;
                        if (instance == null) {
                            DatabaseBuilder builder = StationUtils.databaseBuilder(context.getApplicationContext(), ActivationLocationCatalogDatabase.class, "activation-location-catalog.db");
                            builder.addMigrations(ActivationLocationCatalogDatabase.migration1To3, ActivationLocationCatalogDatabase.migration2To3);
                            builder.journalMode = JournalMode.WRITE_AHEAD_LOGGING;
                            instance = (ActivationLocationCatalogDatabase) builder.build();
                            ActivationLocationCatalogDatabase.instance = instance;
                        }
                    }
                }
                this.database = instance;
                this.state = new IndexState(false, 0, 0, 0, "");
                this.holder = instance.activationLocationDao();
                this.helper = this.holder;
                return;
            }
        }
    }

    public static String trimToEmpty(String safe) {
        if (safe == null) return "";
        return safe.trim();
    }

    public static String trimOrEmpty(String value) {
        if (value == null) {
            return "";
        } else {
            return value.trim();
        }
    }

    public static String trimNullable(String value) {
        if (value == null) {
            return "";
        }
        return value.trim();
    }

    public static List<String> sortedProgramIds(ItemList set) {
        Set<ProgramId> programs = (Set<ProgramId>) set.items;
        if (programs.isEmpty()) {
            return Collections.emptyList();
        }
        ArrayList<String> ids = new ArrayList<String>();
        for (ProgramId program : programs) {
            ids.add(program.id);
        }
        ids.sort(new EntryComparator(0));
        final ArrayList<String> list = new ArrayList<String>(ids.size());
        for (String s : ids) {
            list.add(s);
        }
        return Collections.unmodifiableList(list);
    }

    public static String locationKey(String programId, String reference) {
        return trimOrEmpty(programId) + '\u0000' + OperatorUtils.normalizeCallsigns(reference);
    }

    public static IllegalStateException activationLocationError(
            String operation,
            Throwable cause
    ) {
        return new IllegalStateException(
                "Activation location " + operation + " is unavailable",
                cause
        );
    }

    public static IllegalStateException wwbotaCacheError(
            String operation,
            Throwable cause
    ) {
        return new IllegalStateException(
                "WWBOTA cached location " + operation + " is unavailable",
                cause
        );
    }

    public static IllegalStateException wwffCacheError(
            String operation,
            Throwable cause
    ) {
        return new IllegalStateException(
                "WWFF cached location " + operation + " is unavailable",
                cause
        );
    }

    public static List<BunkerRecord> toBunkerRecords(List<WwbotaReference> reference_list) {
        ArrayList<BunkerRecord> bunker_list = new ArrayList<BunkerRecord>();
        if (reference_list != null) {
            for (WwbotaReference entry : reference_list) {
                bunker_list.add(new BunkerRecord(
                        entry.latitude,
                        entry.longitude,
                        entry.scheme,
                        entry.dxcc,
                        entry.reference,
                        entry.name,
                        entry.type,
                        entry.locator
                ));
            }
        }
        final ArrayList<BunkerRecord> list = new ArrayList<BunkerRecord>(bunker_list.size());
        for (BunkerRecord s : bunker_list) {
            list.add(s);
        }
        return Collections.unmodifiableList(list);
    }

    public static List<WwffRecord> toWwffRecords(List<WwffReference> reference_list) {
        ArrayList<WwffRecord> bunker_list = new ArrayList<WwffRecord>();
        if (reference_list != null) {
            for (WwffReference entry : reference_list) {
                bunker_list.add(new WwffRecord(
                        entry.reference,
                        entry.name,
                        entry.program,
                        entry.country,
                        entry.region,
                        entry.locator,
                        entry.latitude,
                        entry.longitude,
                        entry.status,
                        // The cached row keeps no update time; 0 marks it unknown, as for
                        // records read from the directory file.
                        0L
                ));
            }
        }
        final ArrayList<WwffRecord> list = new ArrayList<WwffRecord>(bunker_list.size());
        for (WwffRecord s : bunker_list) {
            list.add(s);
        }
        return Collections.unmodifiableList(list);
    }

    public ActivationRecord findByReference(ProgramId programId, String reference) {
        if (programId == null || trimOrEmpty(reference).isEmpty() || !((IndexState) state).loaded) {
            return null;
        }
        try {
            DecodeQueue dao = (DecodeQueue) this.holder;
            final List<ActivationLocation> list = (List<ActivationLocation>) AdifLotwUtils.runInTransaction((ActivationLocationCatalogDatabase_Impl) dao.database, true, false, new SyncStatementTask(0, programId.id, OperatorUtils.normalizeCallsigns(reference)));
            final ArrayList<ActivationRecord> records2 = buildRecords(resolveAliases(list), null);
            removeSuperseded(records2);
            OperatorUtils.mergeDuplicateQsos(records2);
            records2.sort(Comparator
                    .comparingInt(new ValueExtractor2(0))
                    .reversed()
                    .thenComparing(new ValueExtractor(7)));
            if (!records2.isEmpty()) {
                return records2.get(0);
            }
        } catch (final RuntimeException | LinkageError e3) {
            throw activationLocationError("reference lookup", e3);
        }
        return null;
    }

    public void writePending(ArrayList list, ArrayList list2, ArrayList list3) {
        final DecodeQueue dao = (DecodeQueue) this.holder;
        if (list.isEmpty()) {
            return;
        }
        AdifLotwUtils.runInTransaction((ActivationLocationCatalogDatabase_Impl) dao.database, false, true, new ListWriteAction(dao, list, 2));
        AdifLotwUtils.runInTransaction((ActivationLocationCatalogDatabase_Impl) dao.database, false, true, new ListWriteAction(dao, list2, 1));
        AdifLotwUtils.runInTransaction((ActivationLocationCatalogDatabase_Impl) dao.database, false, true, new ListWriteAction(dao, list3, 0));
        list.clear();
        list2.clear();
        list3.clear();
    }

    public List queryViewport(GeoBounds zxingLatLon, ItemList set2, LatLon geoPoint) {
        if (!((IndexState) state).loaded) {
            return Collections.emptyList();
        }
        try {
            final List<String> sorted_programs = sortedProgramIds(set2);
            final int antimeridian = zxingLatLon.closed ? 1 : 0;
            final boolean no_programs = sorted_programs.isEmpty();
            final DecodeQueue dao = (DecodeQueue) this.holder;
            final double sw_lat = zxingLatLon.minLatitude;
            List<ActivationLocation> location_list = no_programs ? (List<ActivationLocation>) AdifLotwUtils.runInTransaction((ActivationLocationCatalogDatabase_Impl) dao.database, true, false, new ActivationLocationQuery(sw_lat, zxingLatLon.maxLatitude, antimeridian, zxingLatLon.minLongitude, zxingLatLon.maxLongitude, zxingLatLon.centerLatitude, zxingLatLon.centerLongitude)) : (List<ActivationLocation>) dao.queryViewport(sw_lat, zxingLatLon.maxLatitude, zxingLatLon.minLongitude, zxingLatLon.maxLongitude, antimeridian, zxingLatLon.centerLatitude, zxingLatLon.centerLongitude, sorted_programs);
            LatLon origin = geoPoint.isValid() ? geoPoint : new LatLon(zxingLatLon.centerLatitude, zxingLatLon.centerLongitude);
            ArrayList<ActivationRecord> raw_location_list = buildRecords(resolveAliases(location_list), origin);
            removeSuperseded(raw_location_list);
            OperatorUtils.mergeDuplicateQsos(raw_location_list);
            raw_location_list.removeIf(new DecodeMatcher(2, set2));
            raw_location_list.sort(Comparator
                    .comparingDouble(new DistanceFunction(zxingLatLon))
                    .thenComparing(new ValueExtractor(10))
                    .thenComparing(new ValueExtractor(11)));
            if (raw_location_list.size() > 1000) {
                return CodeUtils.copyNonNull(raw_location_list.subList(0, 1000));
            } else {
                return CodeUtils.unmodifiableCopy(raw_location_list);
            }
        } catch (final RuntimeException | LinkageError e4) {
            throw new IllegalStateException("Activation location viewport query failed", e4);
        }
    }

    public final void refreshState() {
        final int current_kind = this.kind;
        synchronized (this) {
            switch (current_kind) {
                case 0:
                    try {
                        final DecodeQueue dao = (DecodeQueue) this.holder;
                        final ClampedSample summary = dao.readState();
                        final boolean pending = summary != null
                                && ((Integer) AdifLotwUtils.runInTransaction((ActivationLocationCatalogDatabase_Impl) dao.database, true, false, new ReadOperatorQueries(5))).intValue() == summary.first
                                && ((Integer) AdifLotwUtils.runInTransaction((ActivationLocationCatalogDatabase_Impl) dao.database, true, false, new ReadOperatorQueries(3))).intValue() == summary.second
                                && ((Integer) AdifLotwUtils.runInTransaction((ActivationLocationCatalogDatabase_Impl) dao.database, true, false, new ReadOperatorQueries(6))).intValue() >= summary.second;
                        IndexState summary2;
                        if (summary == null) {
                            summary2 = new IndexState(false, 0, 0, 0L, "");
                        } else {
                            summary2 = new IndexState(pending, summary.first, summary.second, summary.durationMs, summary.label);
                        }
                        this.state = summary2;
                    } catch (RuntimeException | LinkageError ex) {
                        this.state = new IndexState(false, 0, 0, 0L, "");
                    }
                    return;
                case 1:
                    try {
                        this.state = (RecordSummary) AdifLotwUtils.runInTransaction((WwbotaCatalogDatabase_Impl) ((ExchangeBuilder) this.holder).database, true, false, new DatabaseQuery3(28));
                    } catch (RuntimeException | LinkageError ex) {
                        this.state = null;
                    }
                    return;
                default:
                    try {
                        final RadioStartupHelper dao = (RadioStartupHelper) this.holder;
                        final LogEntry entry = (LogEntry) AdifLotwUtils.runInTransaction((WwffCatalogDatabase_Impl) dao.database, true, false, new ReferenceDatabaseQuery(3));
                        // The summary only counts when the stored row count still matches it.
                        this.state = entry == null || ((Integer) AdifLotwUtils.runInTransaction((WwffCatalogDatabase_Impl) dao.database, true, false, new ReferenceDatabaseQuery(2))).intValue() != entry.rank ? null : entry;
                    } catch (RuntimeException | LinkageError ex) {
                        this.state = null;
                    }
                    break;
            }
        }
    }

    public ArrayList<ActivationRecord> buildRecords(List<ActivationLocation> location_list, LatLon origin) {
        final ArrayList<ActivationRecord> records = new ArrayList<ActivationRecord>();
        if (location_list != null && !location_list.isEmpty()) {
            final ArrayList<String> location_ids = new ArrayList<String>(location_list.size());
            for (final ActivationLocation location : location_list) {
                location_ids.add(location.locationId);
            }
            final HashMap references_by_location = new HashMap();
            for (int id_index = 0; id_index < location_ids.size(); id_index += 400) {
                final List<String> id_block = location_ids.subList(id_index, Math.min(location_ids.size(), id_index + 400));
                final DecodeQueue dao = (DecodeQueue) this.holder;
                final StringBuilder builder = new StringBuilder();
                builder.append("SELECT m.locationId, m.programId, m.reference, r.name, r.latitude, r.longitude, r.jurisdiction, r.verification, r.provenance, m.relationship, m.evidence, m.confirmedAtMillis FROM location_program_references m JOIN activation_catalog_references r ON r.programId = m.programId AND r.reference = m.reference WHERE m.locationId IN (");
                OperatorUtils.appendPlaceholders(builder, id_block == null ? 1 : id_block.size());
                final String sql = builder.append(") ORDER BY m.locationId, m.programId, m.reference").toString();
                for (final LocationReferenceRow row : (List<LocationReferenceRow>) AdifLotwUtils.runInTransaction((ActivationLocationCatalogDatabase_Impl) dao.database, true, false, new DatabaseQuery(1, sql, id_block))) {
                    ScoredCandidate candidate;
                    try {
                        final ProgramId program = ProgramId.of(row.programId);
                        ActivationStatus verification = ActivationStatus.UNVERIFIED;
                        try {
                            verification = ActivationStatus.valueOf(trimOrEmpty(row.verification));
                        } catch (final RuntimeException ignored) {
                        }
                        final ActivationReference source = new ActivationReference(program, row.reference, row.name, row.latitude, row.longitude, row.jurisdiction, verification, row.provenance, QsoOrigin.NEARBY_CACHE, 0);
                        RelationType relationship = RelationType.NEARBY_ONLY;
                        try {
                            relationship = RelationType.valueOf(trimOrEmpty(row.relationship));
                        } catch (final RuntimeException ignored) {
                        }
                        LocationConfidence evidence = LocationConfidence.SPATIAL_CANDIDATE;
                        try {
                            evidence = LocationConfidence.valueOf(trimOrEmpty(row.evidence));
                        } catch (final RuntimeException ignored) {
                        }
                        candidate = new ScoredCandidate(source, relationship, evidence, row.confirmedAtMillis);
                    } catch (final RuntimeException e) {
                        // Rows with an unknown program are skipped.
                        candidate = null;
                    }
                    if (candidate != null) {
                        ((ArrayList) references_by_location.computeIfAbsent(row.locationId, new ValueExtractor(6))).add(candidate);
                    }
                }
            }
            for (final ActivationLocation location : location_list) {
                final double distance = origin == null ? Double.NaN : ClubLogClient.haversineDistance(origin.latitude, origin.longitude, location.latitude, location.longitude);
                PointType type;
                try {
                    type = PointType.valueOf(trimOrEmpty(location.locationType));
                } catch (final RuntimeException e) {
                    type = PointType.UNKNOWN;
                }
                final List references = (List) references_by_location.getOrDefault(location.locationId, new ArrayList<>());
                records.add(new ActivationRecord(location.locationId, location.displayName, type, location.latitude, location.longitude, distance, references));
            }
        }
        return records;
    }

    public List nearbySuggestions(String currentId) {
        ActivationRecord current_location_record = null;
        final String location_id = trimOrEmpty(currentId);
        if (!location_id.isEmpty() && ((IndexState) state).loaded) {
            try {
                final ActivationLocation location_entry = (ActivationLocation) AdifLotwUtils.runInTransaction((ActivationLocationCatalogDatabase_Impl) ((DecodeQueue) holder).database, true, false, new SyncQueryTask(1, location_id));
                if (location_entry != null) {
                    final ArrayList<ActivationRecord> records = buildRecords(resolveAliases(List.of(location_entry)), null);
                    removeSuperseded(records);
                    OperatorUtils.mergeDuplicateQsos(records);
                    if (!records.isEmpty()) {
                        current_location_record = records.get(0);
                    }
                }
            }
            catch (RuntimeException | LinkageError var4) {
                throw activationLocationError("location lookup", var4);
            }
        }
        if (current_location_record == null) {
            return Collections.emptyList();
        }
        try {
            // Longitude span of about one kilometre at this latitude.
            final double abs = Math.abs(Math.cos(Math.toRadians(current_location_record.latitude)));
            double n;
            if (abs < 1.0E-6) {
                n = 180.0;
            }
            else {
                n = Math.min(180.0, 1.0 / (abs * 111.32));
            }
            final double n2 = current_location_record.longitude - n;
            final double n3 = current_location_record.longitude + n;
            final int antimeridian = n2 < -180.0 || n3 > 180.0 ? 1 : 0;
            double n4 = n2;
            if (n2 < -180.0) {
                n4 = n2 + 360.0;
            }
            double n5 = n3;
            if (n3 > 180.0) {
                n5 = n3 - 360.0;
            }
            final DecodeQueue dao2 = (DecodeQueue) holder;
            final double max = Math.max(-90.0, current_location_record.latitude - 0.008983111749910169);
            final double min = Math.min(90.0, current_location_record.latitude + 0.008983111749910169);
            final double n6 = current_location_record.latitude;
            final double longitude = current_location_record.longitude;
            final ArrayList<ActivationRecord> raw_location_list = buildRecords((List<ActivationLocation>) AdifLotwUtils.runInTransaction((ActivationLocationCatalogDatabase_Impl) dao2.database, true, false, new ActivationLocationQuery(max, min, antimeridian, n4, n5, n6, longitude)), null);
            removeSuperseded(raw_location_list);
            OperatorUtils.mergeDuplicateQsos(raw_location_list);
            final HashSet<String> set = new HashSet<String>();
            for (final ScoredCandidate dualReferenceSummary : (List<ScoredCandidate>) current_location_record.references) {
                set.add(dualReferenceSummary.source.program.id + '\0' + dualReferenceSummary.source.reference);
            }
            final ArrayList<BoundedAmount> list = new ArrayList<BoundedAmount>();
            for (final ActivationRecord activation_record : raw_location_list) {
                if (!activation_record.locationId.equals(current_location_record.locationId)) {
                    final String display_name = activation_record.displayName;
                    String display_name_trim;
                    if (display_name == null) {
                        display_name_trim = "";
                    }
                    else {
                        display_name_trim = display_name.trim();
                    }
                    String display_name_trim2;
                    if (current_location_record.displayName == null) {
                        display_name_trim2 = "";
                    }
                    else {
                        display_name_trim2 = current_location_record.displayName.trim();
                    }
                    if (!display_name_trim.equals(display_name_trim2)) {
                        final double haversineDistance = ClubLogClient.haversineDistance(current_location_record.latitude, current_location_record.longitude, activation_record.latitude, activation_record.longitude);
                        if (haversineDistance > 1.0) {
                            continue;
                        }
                        for (final ScoredCandidate action1_result : (List<ScoredCandidate>) activation_record.references) {
                            final String key = action1_result.source.program.id + '\0' + action1_result.source.reference;
                            if (action1_result.isActiveVerified() && set.add(key)) {
                                list.add(new BoundedAmount(new ScoredCandidate(action1_result.source, RelationType.NEARBY_ONLY, LocationConfidence.SPATIAL_CANDIDATE, 0L), haversineDistance));
                            }
                        }
                    }
                }
            }
            list.sort(Comparator
                    .comparingDouble(new DoubleExtractor(0))
                    .thenComparing(new ValueExtractor(4))
                    .thenComparing(new ValueExtractor(5)));
            if (list.size() > 20) {
                return CodeUtils.copyNonNull(list.subList(0, 20));
            }
            return CodeUtils.unmodifiableCopy(list);
        }
        catch (final RuntimeException | LinkageError ex) {
            throw activationLocationError("suggestion query", ex);
        }
    }

    public List<ActivationLocation> resolveAliases(List<ActivationLocation> location_list) {
        if (location_list == null || location_list.isEmpty()) {
            return Collections.emptyList();
        }
        final LinkedHashMap<String, ActivationLocation> location_map = new LinkedHashMap<String, ActivationLocation>();
        final ArrayList<String> original_name_list = new ArrayList<String>();
        final HashSet<String> unique_name_list = new HashSet<String>();
        for (final ActivationLocation location : location_list) {
            if (location == null) {
                continue;
            }
            location_map.put(location.locationId, location);
            final String display_name = location.displayName;
            String display_name_trim;
            if (display_name == null) {
                display_name_trim = "";
            }
            else {
                display_name_trim = display_name.trim();
            }
            if (display_name_trim.isEmpty() || unique_name_list.add(display_name_trim) == false) {
                continue;
            }
            original_name_list.add(display_name);
        }
        for (int name_index = 0; name_index < original_name_list.size(); name_index += 400) {
            final int location_count = location_map.size();
            final int remaining_locations = 10000 - location_count;
            if (remaining_locations <= 0) {
                Log3.warn("Exact-name alias result is too large");
                return null;
            }
            final List<String> name_block = original_name_list.subList(name_index, Math.min(original_name_list.size(), name_index + 400));
            final DecodeQueue dao = (DecodeQueue) this.holder;
            final StringBuilder builder = new StringBuilder();
            builder.append("SELECT * FROM activation_locations WHERE displayName IN (");
            final int placeholder_count = name_block == null ? 1 : name_block.size();
            OperatorUtils.appendPlaceholders(builder, placeholder_count);
            final String sql = builder.append(") ORDER BY locationId LIMIT ?").toString();
            // One row past the remaining room is requested to detect an oversized result.
            final List<ActivationLocation> alias_locations = (List<ActivationLocation>) AdifLotwUtils.runInTransaction((ActivationLocationCatalogDatabase_Impl) dao.database, true, false, new LocationRowMapper(placeholder_count, 10001 - location_count, sql, name_block));
            if (alias_locations.size() > remaining_locations) {
                Log3.warn("Exact-name alias result is too large");
                return null;
            }
            for (final ActivationLocation location2 : alias_locations) {
                if (location2 == null) {
                    continue;
                }
                location_map.putIfAbsent(location2.locationId, location2);
            }
        }
        final Collection<ActivationLocation> values = location_map.values();
        final ArrayList<ActivationLocation> aliases_locations = new ArrayList<ActivationLocation>(values.size());
        for (final ActivationLocation location3 : values) {
            aliases_locations.add(location3);
        }
        return Collections.unmodifiableList(aliases_locations);
    }

    public void addDeterministicLinks(ArrayList<CrosswalkRelation> reference_list, ArrayList<LocationProgramReference> link_list) {
        final DecodeQueue dao = (DecodeQueue)this.holder;
        final LinkedHashMap references_by_program = new LinkedHashMap();
        for (final CrosswalkRelation reference : reference_list) {
            ((ArrayList) references_by_program.computeIfAbsent(reference.fromProgram.id, new ValueExtractor(8))).add(reference.fromReference);
            ((ArrayList) references_by_program.computeIfAbsent(reference.toProgram.id, new ValueExtractor(9))).add(reference.toReference);
        }
        final HashMap<String, CatalogReferenceRow> reference_value_map = new HashMap<String, CatalogReferenceRow>();
        for (final Object item : references_by_program.entrySet()) {
            final Map.Entry entry = (Map.Entry) item;
            final ArrayList<String> reference_list_2 = (ArrayList<String>) entry.getValue();
            for (int reference_index = 0; reference_index < reference_list_2.size(); reference_index += 400) {
                final List<String> reference_block = reference_list_2.subList(reference_index, Math.min(reference_list_2.size(), reference_index + 400));
                final String program_id = (String) entry.getKey();
                final StringBuilder builder = new StringBuilder();
                builder.append("SELECT * FROM activation_catalog_references WHERE programId = ? AND reference IN (");
                OperatorUtils.appendPlaceholders(builder, reference_block == null ? 1 : reference_block.size());
                final String sql = builder.append(")").toString();
                for (final CatalogReferenceRow reference_value_row : (List<CatalogReferenceRow>) AdifLotwUtils.runInTransaction((ActivationLocationCatalogDatabase_Impl) dao.database, true, false, new DatabaseQuery2(sql, program_id, reference_block, 2))) {
                    reference_value_map.put(locationKey(reference_value_row.programId, reference_value_row.reference), reference_value_row);
                }
            }
        }
        for (final CrosswalkRelation reference2 : reference_list) {
            final ProgramId from_program = reference2.fromProgram;
            final String to_reference_value = reference2.toReference;
            final ProgramId to_program = reference2.toProgram;
            final String to_program_id = to_program.id;
            final String from_reference_value = reference2.fromReference;
            final CatalogReferenceRow from_reference_value_row = reference_value_map.get(locationKey(from_program.id, from_reference_value));
            final CatalogReferenceRow to_reference_value_row = reference_value_map.get(locationKey(to_program_id, to_reference_value));
            if (from_reference_value_row != null && to_reference_value_row != null) {
                ProgramId from_program_row;
                ProgramId to_program_row;
                try {
                    from_program_row = ProgramId.of(from_reference_value_row.programId);
                    to_program_row = ProgramId.of(to_reference_value_row.programId);
                }
                catch (final RuntimeException ignored) {
                    continue;
                }
                final String from_reference_row = from_reference_value_row.reference;
                final double from_ref_latitude = from_reference_value_row.latitude;
                final double from_ref_longitude = from_reference_value_row.longitude;
                final String to_reference_row = to_reference_value_row.reference;
                final double to_ref_latitude = to_reference_value_row.latitude;
                final double to_ref_longitude = to_reference_value_row.longitude;
                if (from_program.equals(from_program_row) == false) {
                    continue;
                }
                if (from_reference_value.equals(OperatorUtils.normalizeCallsigns(from_reference_row)) == false) {
                    continue;
                }
                if (to_program.equals(to_program_row) == false) {
                    continue;
                }
                if (to_reference_value.equals(OperatorUtils.normalizeCallsigns(to_reference_row)) == false) {
                    continue;
                }
                if (reference2.weight != 1) {
                    if (!(GeoMath.isValidCoordinate(from_ref_latitude, from_ref_longitude) && GeoMath.isValidCoordinate(to_ref_latitude, to_ref_longitude) && ClubLogClient.haversineDistance(from_ref_latitude, from_ref_longitude, to_ref_latitude, to_ref_longitude) <= 1.0)) {
                        continue;
                    }
                }
                final String reference_token = ReferenceTokenEncoder.buildReferenceToken(from_program, from_reference_value);
                link_list.add(new LocationProgramReference(reference_token, to_program_id, reference2.toReference, reference2.relation.name(), "DETERMINISTIC_MAPPING", 0L));
                if (link_list.size() < 1000) {
                    continue;
                }
                AdifLotwUtils.runInTransaction((ActivationLocationCatalogDatabase_Impl) dao.database, false, true, new ListWriteAction(dao, link_list, 4));
                link_list.clear();
            }
        }
    }

    public void removeSuperseded(ArrayList<ActivationRecord> location_list) {
        if (location_list.isEmpty()) {
            return;
        }
        final ArrayList<String> candidate_location_id_list = new ArrayList<String>(location_list.size());
        for (final ActivationRecord activationRecord : location_list) {
            candidate_location_id_list.add(activationRecord.locationId);
        }
        final HashSet<String> matching_location_id_set = new HashSet<String>();
        for (int candidate_index = 0; candidate_index < candidate_location_id_list.size(); candidate_index += 400) {
            final DecodeQueue dao = (DecodeQueue)holder;
            final List<String> id_block = candidate_location_id_list.subList(candidate_index, Math.min(candidate_location_id_list.size(), candidate_index + 400));
            final StringBuilder builder = new StringBuilder();
            builder.append("SELECT DISTINCT source.locationId FROM location_program_references source JOIN location_program_references target ON target.programId = source.programId AND target.reference = source.reference WHERE source.locationId IN (");
            OperatorUtils.appendPlaceholders(builder, id_block == null ? 1 : id_block.size());
            final String sql = builder.append(") AND source.evidence = 'AUTHORITATIVE_SOURCE' AND ((target.evidence = 'OPERATOR_CONFIRMED' AND target.relationship = 'EXACT') OR target.evidence = 'DETERMINISTIC_MAPPING') AND target.locationId != source.locationId").toString();
            matching_location_id_set.addAll((List<String>) AdifLotwUtils.runInTransaction((ActivationLocationCatalogDatabase_Impl) dao.database, true, false, new DatabaseQuery(0, sql, id_block)));
        }
        if (matching_location_id_set.isEmpty()) {
            return;
        }
        location_list.removeIf(new DecodeMatcher(1, matching_location_id_set));
    }

    public boolean saveLocations(ArrayList list, ArrayList list2, long releaseExpiresAt, String releaseTag) {
        synchronized (this) {
            if (list.isEmpty()) {
                return false;
            }
            final String releaseTag2 = releaseTag.trim();
            Scheduler work;
            try {
                work = (ActivationLocationCatalogDatabase) database;
            }
            catch (final RuntimeException | LinkageError ignored) {
                refreshState();
                return false;
            }
            try {
                CatalogReplaceTask task = new CatalogReplaceTask(this, list, releaseExpiresAt, list2, releaseTag2);
                work.submit(new WorkTask(7, task));
                refreshState();
                final IndexState current = (IndexState) state;
                return current.loaded && current.lineageHash.equals(trimOrEmpty(releaseTag2));
            } catch (final RuntimeException | LinkageError ignored) {
                refreshState();
                return false;
            }
        }
    }

    public RetryPolicy2 currentStatus() {
        RetryPolicy2 result;
        switch (this.kind) {
            case 1: {
                RecordSummary summary = (RecordSummary)this.state;
                result = new RetryPolicy2(
                        summary != null,
                        summary != null ? summary.limit : 0,
                        (summary != null) ? summary.startTime : 0L,
                        (summary != null) ? summary.endTime : 0L
                );
            } break;
            default: {
                LogEntry entry = (LogEntry)this.state;
                result = new RetryPolicy2(
                        entry != null,
                        entry != null ? entry.rank : 0,
                        (entry != null) ? entry.startTime : 0L,
                        (entry != null) ? entry.endTime : 0L
                );
            } break;
        }
        return result;
    }


    // The same operations under the names the spot, index and import code call them by.

    public static List<BunkerRecord> bunkerRecords(List reference_list) {
        return toBunkerRecords(reference_list);
    }

    public static List<WwffRecord> wwffRecords(List reference_list) {
        return toWwffRecords(reference_list);
    }

    public static IllegalStateException wwbotaFailure(String operation, Throwable cause) {
        return wwbotaCacheError(operation, cause);
    }

    public static IllegalStateException wwffFailure(String operation, Throwable cause) {
        return wwffCacheError(operation, cause);
    }

    public RetryPolicy2 retryPolicy() {
        return currentStatus();
    }

    public void flushLocations(ArrayList list, ArrayList list2, ArrayList list3) {
        writePending(list, list2, list3);
    }

    public void flushCrosswalk(ArrayList reference_list, ArrayList link_list) {
        addDeterministicLinks(reference_list, link_list);
    }

    public List query(GeoBounds bounds, ItemList programs, LatLon origin) {
        return queryViewport(bounds, programs, origin);
    }

    public void load() {
        refreshState();
    }

    /** The location hints shown for a selected location: its nearby suggestions. */
    public List lookup(String key) {
        return nearbySuggestions(key);
    }

    /**
     * After a catalog replacement, committed or rolled back, the summary is reread from the
     * database, so it never describes rows that are not stored.
     */
    public void rollbackReplacement() {
        refreshState();
    }

    /** The HTTP validators (ETag, Last-Modified) as the list updater compares them. */
    public static String normalizeText(String value) {
        return trimToEmpty(value);
    }

    public static String normalize(String value) {
        return trimToEmpty(value);
    }
}
