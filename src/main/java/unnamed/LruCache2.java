package unnamed;

/**
 * Insert adapter for the entity types that DatabaseInsertAdapter does not cover: the operator
 * tables whose rows are upserted or appended (kinds 0 to 6), the POTA, SOTA, WWFF and WWBOTA
 * catalogs with their state rows, the QRZ station cache, and the work-name and preference tables
 * of the work database. The kind selects
 * the entity, the target table and the conflict strategy. It is the insert half of the upserts
 * that take these tables (AppSupport.upsert inserts through a Clock).
 */
public final class LruCache2 extends Clock {
    /** Fixed when the adapter is built, so one instance always binds one entity type. */
    public final int kind;

    public LruCache2(int kind) {
        this.kind = kind;
    }

    /** Inserts one entity; a null entity inserts nothing. */
    public final void put(Database db, Object entity) {
        if (entity == null) {
            return;
        }
        SqlStatement statement = db.prepare(createQuery());
        try {
            bind(statement, entity);
            statement.step();
        } finally {
            statement.close();
        }
    }

    /**
     * Inserts every entity through one prepared statement, reset between rows. Null entities are
     * skipped, and a null iterable inserts nothing.
     */
    public final void putAll(Database db, Iterable entities) {
        if (entities == null) {
            return;
        }
        SqlStatement statement = db.prepare(createQuery());
        try {
            for (Object entity : entities) {
                if (entity == null) {
                    continue;
                }
                bind(statement, entity);
                statement.step();
                statement.reset();
            }
        } finally {
            statement.close();
        }
    }

    public final void insert(Database db, Object entity) {
        put(db, entity);
    }

    public final void insertAll(Database db, Iterable entities) {
        putAll(db, entities);
    }

    /** Inserts the entity and returns its row id, or -1 when no row was changed. */
    public final long insertAndReturnId(Database db, Object entity) {
        put(db, entity);
        // As in Clock.insertAndReturnId: last_insert_rowid may name an earlier row when this
        // insert changed nothing, so that case answers -1.
        if (entity == null || Clock.changedRowCount(db) == 0) {
            return -1L;
        }
        SqlStatement idStatement = db.prepare("SELECT last_insert_rowid()");
        try {
            return idStatement.step() ? idStatement.getLong(0) : -1L;
        } finally {
            idStatement.close();
        }
    }

    private static void bindText(SqlStatement statement, int index, String value) {
        if (value == null) {
            statement.bindNull(index);
        } else {
            statement.bindString(index, value);
        }
    }

    private static void bindFlag(SqlStatement statement, int index, boolean value) {
        statement.bindLong(index, value ? 1L : 0L);
    }

    /**
     * Copies the entity's fields into the statement's 1-based parameters, in the column order of
     * createQuery for the same kind.
     */
    public final void bind(SqlStatement statement, Object object) {
        switch (this.kind) {
            case 0: {
                SpotState value = (SpotState) object;
                bindText(statement, 1, value.activitySessionId);
                bindText(statement, 2, value.programId);
                bindText(statement, 3, value.reference);
                bindFlag(statement, 4, value.enabled);
                bindFlag(statement, 5, value.onAir);
                statement.bindLong(6, value.lastSuccessMillis);
                bindText(statement, 7, value.lastSignature);
                bindText(statement, 8, value.pendingQrtCallsign);
                statement.bindLong(9, value.pendingQrtFrequencyHz);
                bindText(statement, 10, value.pendingQrtMode);
                return;
            }
            case 1: {
                Row value = (Row) object;
                bindText(statement, 1, value.locationId);
                bindText(statement, 2, value.programId);
                bindText(statement, 3, value.reference);
                bindText(statement, 4, value.relationship);
                statement.bindLong(5, value.confirmedAtMillis);
                return;
            }
            case 2: {
                // The record's fields follow the table's column order: identity is the QSO record
                // id, callsign the import identity, stationId the reason, status the origin and
                // reason the activity session id, as the reader builds it.
                PendingQsoRecord value = (PendingQsoRecord) object;
                bindText(statement, 1, value.identity);
                bindText(statement, 2, value.callsign);
                bindText(statement, 3, value.qsoJson);
                bindText(statement, 4, value.stationId);
                bindText(statement, 5, value.status);
                bindText(statement, 6, value.reason);
                statement.bindLong(7, value.updatedAtMillis);
                return;
            }
            case 3: {
                ActivityEvent value = (ActivityEvent) object;
                statement.bindLong(1, value.id);
                bindText(statement, 2, value.transactionId);
                statement.bindLong(3, value.timestampMillis);
                bindText(statement, 4, value.direction);
                bindText(statement, 5, value.text);
                return;
            }
            case 4: {
                TimelineRecord value = (TimelineRecord) object;
                bindText(statement, 1, value.qsoRecordId);
                bindText(statement, 2, value.transactionId);
                bindText(statement, 3, value.eventsJson);
                statement.bindLong(4, value.capturedAtMillis);
                bindText(statement, 5, value.status);
                statement.bindLong(6, value.recoveryAttempts);
                return;
            }
            case 5: {
                QsoRow value = (QsoRow) object;
                bindText(statement, 1, value.id);
                bindText(statement, 2, value.operatingSessionId);
                bindText(statement, 3, value.callsign);
                bindText(statement, 4, value.mode);
                bindText(statement, 5, value.band);
                bindText(statement, 6, value.status);
                bindText(statement, 7, value.origin);
                statement.bindLong(8, value.frequencyHz);
                bindText(statement, 9, value.activityKind);
                bindText(statement, 10, value.activitySessionId);
                bindText(statement, 11, value.activityReference);
                bindFlag(statement, 12, value.includePotaReferenceInComment);
                statement.bindLong(13, value.startedMillis);
                statement.bindLong(14, value.updatedAtMillis);
                statement.bindLong(15, value.transactionOrder);
                statement.bindLong(16, value.completedMillis);
                bindText(statement, 17, value.controllerJson);
                bindText(statement, 18, value.completedQsoId);
                bindFlag(statement, 19, value.logDeleted);
                return;
            }
            case 6: {
                TransactionReference value = (TransactionReference) object;
                bindText(statement, 1, value.transactionId);
                bindText(statement, 2, value.programId);
                bindText(statement, 3, value.reference);
                statement.bindLong(4, value.ordinal);
                return;
            }
            case 7: {
                // The catalog writes PotaParkRow (a park tagged with its generation); a PotaPark
                // already carries its generation and binds the same way.
                if (object instanceof PotaParkRow) {
                    PotaParkRow row = (PotaParkRow) object;
                    statement.bindLong(1, row.generation);
                    bindText(statement, 2, row.reference);
                    bindText(statement, 3, row.name);
                    bindText(statement, 4, row.location);
                    statement.bindDouble(row.latitude, 5);
                    statement.bindDouble(row.longitude, 6);
                    return;
                }
                PotaPark value = (PotaPark) object;
                statement.bindLong(1, value.generation);
                bindText(statement, 2, value.reference);
                bindText(statement, 3, value.name);
                bindText(statement, 4, value.location);
                // bindDouble takes the value first and the index second.
                statement.bindDouble(value.latitude, 5);
                statement.bindDouble(value.longitude, 6);
                return;
            }
            case 8: {
                PotaCatalogState value = (PotaCatalogState) object;
                statement.bindLong(1, value.id);
                statement.bindLong(2, value.activeGeneration);
                statement.bindLong(3, value.parkCount);
                statement.bindLong(4, value.checkedAtMillis);
                statement.bindLong(5, value.updatedAtMillis);
                bindText(statement, 6, value.etag);
                bindText(statement, 7, value.lastModified);
                return;
            }
            case 9: {
                PreferenceEntry value = (PreferenceEntry) object;
                bindText(statement, 1, value.key);
                if (value.value == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindLong(2, value.value);
                }
                return;
            }
            case 10: {
                SanitizedRecord value = (SanitizedRecord) object;
                bindText(statement, 1, value.callsign);
                bindText(statement, 2, value.displayName);
                bindText(statement, 3, value.nickname);
                bindText(statement, 4, value.aliases);
                bindText(statement, 5, value.city);
                bindText(statement, 6, value.state);
                bindText(statement, 7, value.country);
                bindText(statement, 8, value.grid);
                bindText(statement, 9, value.county);
                bindText(statement, 10, value.dxcc);
                bindText(statement, 11, value.licenseClass);
                bindText(statement, 12, value.expirationDate);
                bindText(statement, 13, value.qslManager);
                bindFlag(statement, 14, value.eqsl);
                bindFlag(statement, 15, value.mailQsl);
                bindText(statement, 16, value.modifiedDate);
                statement.bindLong(17, value.fetchedAtMillis);
                statement.bindLong(18, value.expiresAtMillis);
                return;
            }
            case 11: {
                SotaSummit value = (SotaSummit) object;
                statement.bindLong(1, value.generation);
                bindText(statement, 2, value.reference);
                bindText(statement, 3, value.association);
                bindText(statement, 4, value.region);
                bindText(statement, 5, value.name);
                statement.bindLong(6, value.altitudeMetres);
                statement.bindLong(7, value.altitudeFeet);
                statement.bindDouble(value.latitude, 8);
                statement.bindDouble(value.longitude, 9);
                statement.bindLong(10, value.points);
                statement.bindLong(11, value.bonusPoints);
                statement.bindLong(12, value.validFromEpochDay);
                statement.bindLong(13, value.validToEpochDay);
                statement.bindLong(14, value.activationCount);
                bindText(statement, 15, value.activationDate);
                bindText(statement, 16, value.activationCall);
                return;
            }
            case 12: {
                Generation value = (Generation) object;
                statement.bindLong(1, value.id);
                statement.bindLong(2, value.activeGeneration);
                statement.bindLong(3, value.summitCount);
                statement.bindLong(4, value.checkedAtMillis);
                statement.bindLong(5, value.updatedAtMillis);
                bindText(statement, 6, value.etag);
                bindText(statement, 7, value.lastModified);
                return;
            }
            case 14: {
                NameValuePair value = (NameValuePair) object;
                bindText(statement, 1, value.name);
                bindText(statement, 2, value.value);
                return;
            }
            case 17: {
                WwbotaReference value = (WwbotaReference) object;
                bindText(statement, 1, value.reference);
                bindText(statement, 2, value.scheme);
                bindText(statement, 3, value.dxcc);
                bindText(statement, 4, value.name);
                bindText(statement, 5, value.type);
                statement.bindDouble(value.latitude, 6);
                statement.bindDouble(value.longitude, 7);
                bindText(statement, 8, value.locator);
                return;
            }
            case 18: {
                // The WWBOTA state row as its reader builds it: count is the id, limit the
                // reference count, startTime and endTime the check and update times, label the
                // ETag and detail the Last-Modified value.
                RecordSummary value = (RecordSummary) object;
                statement.bindLong(1, value.count);
                statement.bindLong(2, value.limit);
                statement.bindLong(3, value.startTime);
                statement.bindLong(4, value.endTime);
                bindText(statement, 5, value.label);
                bindText(statement, 6, value.detail);
                return;
            }
            case 19: {
                WwffReference value = (WwffReference) object;
                bindText(statement, 1, value.reference);
                bindText(statement, 2, value.status);
                bindText(statement, 3, value.name);
                bindText(statement, 4, value.program);
                bindText(statement, 5, value.dxcc);
                bindText(statement, 6, value.country);
                bindText(statement, 7, value.region);
                bindText(statement, 8, value.locator);
                statement.bindDouble(value.latitude, 9);
                statement.bindDouble(value.longitude, 10);
                return;
            }
            case 20: {
                // The WWFF state row as its reader builds it: rowId is the id, rank the reference
                // count, callsign the ETag and comment the Last-Modified value.
                LogEntry value = (LogEntry) object;
                statement.bindLong(1, value.rowId);
                statement.bindLong(2, value.rank);
                statement.bindLong(3, value.startTime);
                statement.bindLong(4, value.endTime);
                bindText(statement, 5, value.callsign);
                bindText(statement, 6, value.comment);
                return;
            }
            default:
                throw new IllegalStateException("No insert adapter of kind " + this.kind);
        }
    }

    /**
     * Each branch lists its columns in the order that bind uses its indexes. The rows that an
     * upsert writes (kinds 0, 1, 2, 4 and 5) use a plain INSERT, so a conflict fails and the upsert
     * falls back to its update.
     */
    public final String createQuery() {
        switch (this.kind) {
            case 0:
                return "INSERT INTO `operator_activation_spot_state` (`activitySessionId`,`programId`,`reference`,`enabled`,`onAir`,`lastSuccessMillis`,`lastSignature`,`pendingQrtCallsign`,`pendingQrtFrequencyHz`,`pendingQrtMode`) VALUES (?,?,?,?,?,?,?,?,?,?)";
            case 1:
                return "INSERT INTO `operator_location_reference_confirmations` (`locationId`,`programId`,`reference`,`relationship`,`confirmedAtMillis`) VALUES (?,?,?,?,?)";
            case 2:
                return "INSERT INTO `operator_pending_qsos` (`qsoRecordId`,`importIdentity`,`entryJson`,`reason`,`origin`,`activitySessionId`,`createdAtMillis`) VALUES (?,?,?,?,?,?,?)";
            case 3:
                // An id of 0 becomes NULL, so SQLite assigns the next rowid to a new event.
                return "INSERT OR ABORT INTO `operator_qso_events` (`id`,`transactionId`,`timestampMillis`,`direction`,`text`) VALUES (nullif(?, 0),?,?,?,?)";
            case 4:
                return "INSERT INTO `operator_qso_timelines` (`qsoRecordId`,`transactionId`,`eventsJson`,`capturedAtMillis`,`status`,`recoveryAttempts`) VALUES (?,?,?,?,?,?)";
            case 5:
                return "INSERT INTO `operator_qso_transactions` (`id`,`operatingSessionId`,`callsign`,`mode`,`band`,`status`,`origin`,`frequencyHz`,`activityKind`,`activitySessionId`,`activityReference`,`includePotaReferenceInComment`,`startedMillis`,`updatedAtMillis`,`transactionOrder`,`completedMillis`,`controllerJson`,`completedQsoId`,`logDeleted`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            case 6:
                return "INSERT OR ABORT INTO `operator_transaction_activity_references` (`transactionId`,`programId`,`reference`,`ordinal`) VALUES (?,?,?,?)";
            case 7:
                return "INSERT OR REPLACE INTO `pota_parks` (`generation`,`reference`,`name`,`location`,`latitude`,`longitude`) VALUES (?,?,?,?,?,?)";
            case 8:
                return "INSERT OR REPLACE INTO `pota_catalog_state` (`id`,`activeGeneration`,`parkCount`,`checkedAtMillis`,`updatedAtMillis`,`etag`,`lastModified`) VALUES (?,?,?,?,?,?,?)";
            case 9:
                // The work database keeps one value per key, so a new value replaces the old.
                return "INSERT OR REPLACE INTO `Preference` (`key`,`long_value`) VALUES (?,?)";
            case 10:
                // A fresh lookup replaces the cached row for the same callsign.
                return "INSERT OR REPLACE INTO `qrz_station_cache` (`callsign`,`displayName`,`nickname`,`aliases`,`city`,`state`,`country`,`grid`,`county`,`dxcc`,`licenseClass`,`expirationDate`,`qslManager`,`eqsl`,`mailQsl`,`modifiedDate`,`fetchedAtMillis`,`expiresAtMillis`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            case 11:
                return "INSERT OR REPLACE INTO `sota_summits` (`generation`,`reference`,`association`,`region`,`name`,`altitudeMetres`,`altitudeFeet`,`latitude`,`longitude`,`points`,`bonusPoints`,`validFromEpochDay`,`validToEpochDay`,`activationCount`,`activationDate`,`activationCall`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            case 12:
                return "INSERT OR REPLACE INTO `sota_catalog_state` (`id`,`activeGeneration`,`summitCount`,`checkedAtMillis`,`updatedAtMillis`,`etag`,`lastModified`) VALUES (?,?,?,?,?,?,?)";
            case 14:
                return "INSERT OR IGNORE INTO `WorkName` (`name`,`work_spec_id`) VALUES (?,?)";
            case 17:
                return "INSERT OR REPLACE INTO `wwbota_references` (`reference`,`scheme`,`dxcc`,`name`,`type`,`latitude`,`longitude`,`locator`) VALUES (?,?,?,?,?,?,?,?)";
            case 18:
                return "INSERT OR REPLACE INTO `wwbota_catalog_state` (`id`,`referenceCount`,`checkedAtMillis`,`updatedAtMillis`,`etag`,`lastModified`) VALUES (?,?,?,?,?,?)";
            case 19:
                return "INSERT OR REPLACE INTO `wwff_references` (`reference`,`status`,`name`,`program`,`dxcc`,`country`,`region`,`locator`,`latitude`,`longitude`) VALUES (?,?,?,?,?,?,?,?,?,?)";
            case 20:
                return "INSERT OR REPLACE INTO `wwff_catalog_state` (`id`,`referenceCount`,`checkedAtMillis`,`updatedAtMillis`,`etag`,`lastModified`) VALUES (?,?,?,?,?,?)";
            default:
                throw new IllegalStateException("No insert adapter of kind " + this.kind);
        }
    }
}
