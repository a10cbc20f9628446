/*
 * Maps each database class's simple name to the CREATE statements for its tables and indices. The
 * map is filled once, in the static initializer, through put, and is only read afterwards.
 * statementsFor walks a class's superclass chain until a simple name matches an entry, then
 * returns a copy of that array. Because callers only ever receive copies, nothing they do to the
 * returned arrays reaches the stored statements. A schema's statements stay in the order they are
 * listed: each index comes after the table it indexes.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * The tables of each Room database of the app, by the simple name of its abstract class, as its
 * open delegate creates them in a new file. The columns are those the insert and update
 * statements of the DAOs write; primary keys are the keys their updates match on; a column is
 * NOT NULL only where it is part of a key, so a row with an unset field is still stored.
 * WorkManager's own database has the library's tables, foreign keys and indices.
 */
public final class DatabaseSchemas {
    /**
     * Keyed by getSimpleName(), so the package is ignored in lookups: classes with the same simple
     * name in different packages would get the same statements. Values are the raw arrays given to
     * put.
     */
    private static final Map<String, String[]> STATEMENTS = new HashMap<>();

    static {
        // Every table here uses a text key or a composite key. For example, a catalog reference is
        // identified by programId and reference together, so the same reference text can appear
        // once under each program id. A location link is identified by its locationId, programId
        // and reference together. Only the key columns are NOT NULL. Coordinates are REAL and
        // timestamps are INTEGER milliseconds.
        put("ActivationLocationCatalogDatabase",
                "CREATE TABLE IF NOT EXISTS `activation_locations` (`locationId` TEXT NOT NULL, `displayName` TEXT, `geometry` TEXT, `latitude` REAL, `longitude` REAL, PRIMARY KEY(`locationId`))",
                "CREATE TABLE IF NOT EXISTS `activation_catalog_references` (`programId` TEXT NOT NULL, `reference` TEXT NOT NULL, `name` TEXT, `latitude` REAL, `longitude` REAL, `jurisdiction` TEXT, `verification` TEXT, `provenance` TEXT, PRIMARY KEY(`programId`, `reference`))",
                "CREATE TABLE IF NOT EXISTS `location_program_references` (`locationId` TEXT NOT NULL, `programId` TEXT NOT NULL, `reference` TEXT NOT NULL, `relationship` TEXT, `evidence` TEXT, `confirmedAtMillis` INTEGER, PRIMARY KEY(`locationId`, `programId`, `reference`))",
                "CREATE TABLE IF NOT EXISTS `activation_location_catalog_state` (`id` INTEGER NOT NULL, `locationCount` INTEGER, `referenceCount` INTEGER, `builtAtMillis` INTEGER, `sourceSignature` TEXT, PRIMARY KEY(`id`))");
        // Three small tables, each keyed by a single text column. learnedOrder and accessOrder are
        // plain nullable integers: the schema neither generates nor checks them.
        put("LocalCacheDatabase",
                "CREATE TABLE IF NOT EXISTS `callsign_hash_cache` (`callsign` TEXT NOT NULL, `learnedOrder` INTEGER, PRIMARY KEY(`callsign`))",
                "CREATE TABLE IF NOT EXISTS `activity_reference_cache` (`id` TEXT NOT NULL, `kind` TEXT, `reference` TEXT, `name` TEXT, `active` INTEGER, `accessOrder` INTEGER, PRIMARY KEY(`id`))",
                "CREATE TABLE IF NOT EXISTS `local_cache_migration_state` (`id` TEXT NOT NULL, `sourceFingerprint` TEXT, PRIMARY KEY(`id`))");
        // The largest schema. Only operator_qso_events and qso_service_events use INTEGER PRIMARY
        // KEY AUTOINCREMENT. SQLite assigns their ids and never reuses an id after its row is
        // deleted. Every other table here takes its key from the writer: either a text id or a
        // composite such as (qsoRecordId, stationCallsign) or (qsoRecordId, bookId). One record
        // can therefore have one sync row per station or book. No table here declares a foreign
        // key, so deleting a contact row leaves its sync, timeline and reference rows in place.
        // Boolean-like columns are nullable INTEGERs.
        put("OperatorDataDatabase",
                "CREATE TABLE IF NOT EXISTS `operator_activity_sessions` (`id` TEXT NOT NULL, `kind` TEXT, `primaryProgramId` TEXT, `reference` TEXT, `startedAtMillis` INTEGER, `endedAtMillis` INTEGER, `active` INTEGER, `includePotaReferenceInComment` INTEGER, `qrzLogbookEnabled` INTEGER, `qrzLogbookSelectionSet` INTEGER, `clubLogEnabled` INTEGER, `lotwEnabled` INTEGER, `imported` INTEGER, PRIMARY KEY(`id`))",
                "CREATE TABLE IF NOT EXISTS `operator_qsos` (`id` TEXT NOT NULL, `importIdentity` TEXT, `callsign` TEXT, `qsoStartMillis` INTEGER, `qsoEndMillis` INTEGER, `contactEstablishedMillis` INTEGER, `contactTimeSource` TEXT, `mode` TEXT, `adifMode` TEXT, `adifSubmode` TEXT, `loggedBand` TEXT, `band` TEXT, `frequencyHz` INTEGER, `gridSquare` TEXT, `myGridSquare` TEXT, `rstSent` TEXT, `rstReceived` TEXT, `contactState` TEXT, `contactCounty` TEXT, `contactCountry` TEXT, `contactDxcc` TEXT, `stationCallsign` TEXT, `theirPotaPark` TEXT, `theirPotaActivator` INTEGER, `activityKind` TEXT, `activitySessionId` TEXT, `myActivityReference` TEXT, `myPotaLocation` TEXT, `theirSotaSummit` TEXT, `theirPotaLocation` TEXT, `theirSotaActivator` INTEGER, `includePotaReferenceInComment` INTEGER, `imported` INTEGER, `localCommitMillis` INTEGER, PRIMARY KEY(`id`))",
                "CREATE TABLE IF NOT EXISTS `operator_runtime_state` (`id` INTEGER NOT NULL, `sessionId` TEXT, `updatedAtMillis` INTEGER, PRIMARY KEY(`id`))",
                "CREATE TABLE IF NOT EXISTS `operator_station_state` (`id` TEXT NOT NULL, `operatingSessionId` TEXT, `callsign` TEXT, `mode` TEXT, `band` TEXT, `state` TEXT, `lastHeardMillis` INTEGER, `updatedAtMillis` INTEGER, `heardCount` INTEGER, `grid` TEXT, `country` TEXT, `states` TEXT, `lastRx` TEXT, `lastTx` TEXT, `psk` TEXT, `pota` TEXT, `lastPotaCqMillis` INTEGER, `sota` TEXT, `lastSotaCqMillis` INTEGER, `qrz` TEXT, `detailJson` TEXT, PRIMARY KEY(`id`))",
                "CREATE TABLE IF NOT EXISTS `operator_qso_transactions` (`id` TEXT NOT NULL, `operatingSessionId` TEXT, `callsign` TEXT, `mode` TEXT, `band` TEXT, `status` TEXT, `origin` TEXT, `frequencyHz` INTEGER, `activityKind` TEXT, `activitySessionId` TEXT, `activityReference` TEXT, `includePotaReferenceInComment` INTEGER, `startedMillis` INTEGER, `updatedAtMillis` INTEGER, `transactionOrder` INTEGER, `completedMillis` INTEGER, `controllerJson` TEXT, `completedQsoId` TEXT, `logDeleted` INTEGER, PRIMARY KEY(`id`))",
                "CREATE TABLE IF NOT EXISTS `operator_qso_events` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `transactionId` TEXT, `timestampMillis` INTEGER, `direction` TEXT, `text` TEXT)",
                "CREATE TABLE IF NOT EXISTS `operator_qso_timelines` (`qsoRecordId` TEXT NOT NULL, `transactionId` TEXT, `eventsJson` TEXT, `capturedAtMillis` INTEGER, `status` TEXT, `recoveryAttempts` INTEGER, PRIMARY KEY(`qsoRecordId`))",
                "CREATE TABLE IF NOT EXISTS `qso_service_events` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `qsoRecordId` TEXT, `service` TEXT, `atMillis` INTEGER, `state` TEXT, `reason` TEXT, `attemptCount` INTEGER)",
                "CREATE TABLE IF NOT EXISTS `operator_pending_qsos` (`qsoRecordId` TEXT NOT NULL, `importIdentity` TEXT, `entryJson` TEXT, `reason` TEXT, `origin` TEXT, `activitySessionId` TEXT, `createdAtMillis` INTEGER, PRIMARY KEY(`qsoRecordId`))",
                "CREATE TABLE IF NOT EXISTS `operator_cq_candidate_overrides` (`id` TEXT NOT NULL, `kind` TEXT, `subject` TEXT, `untilMillis` INTEGER, PRIMARY KEY(`id`))",
                "CREATE TABLE IF NOT EXISTS `operator_station_ignores` (`callsign` TEXT NOT NULL, `scope` TEXT NOT NULL, `untilMillis` INTEGER, `activitySessionId` TEXT, PRIMARY KEY(`callsign`, `scope`))",
                "CREATE TABLE IF NOT EXISTS `operator_migration_state` (`id` TEXT NOT NULL, `sourceFingerprint` TEXT, PRIMARY KEY(`id`))",
                "CREATE TABLE IF NOT EXISTS `qrz_logbook_books` (`bookId` TEXT NOT NULL, `ownerCallsign` TEXT, `name` TEXT, `startDate` TEXT, `endDate` TEXT, `enabled` INTEGER, `baselineComplete` INTEGER, `validatedAtMillis` INTEGER, `lastVerifiedAtMillis` INTEGER, `historyNextLogId` INTEGER, PRIMARY KEY(`bookId`))",
                "CREATE TABLE IF NOT EXISTS `qrz_logbook_sync` (`qsoRecordId` TEXT NOT NULL, `bookId` TEXT NOT NULL, `state` TEXT, `remoteLogId` TEXT, `reasonCode` TEXT, `reasonText` TEXT, `uploadAdif` TEXT, `identityJson` TEXT, `remoteAdif` TEXT, `qsoStartMillis` INTEGER, `insertAttempted` INTEGER, `attemptCount` INTEGER, `updatedAtMillis` INTEGER, PRIMARY KEY(`qsoRecordId`, `bookId`))",
                "CREATE TABLE IF NOT EXISTS `clublog_sync` (`qsoRecordId` TEXT NOT NULL, `stationCallsign` TEXT NOT NULL, `state` TEXT, `message` TEXT, `uploadAdif` TEXT, `remoteAdif` TEXT, `qsoStartMillis` INTEGER, `updatedAtMillis` INTEGER, PRIMARY KEY(`qsoRecordId`, `stationCallsign`))",
                "CREATE TABLE IF NOT EXISTS `lotw_sync` (`qsoRecordId` TEXT NOT NULL, `stationCallsign` TEXT NOT NULL, `state` TEXT, `message` TEXT, `contactJson` TEXT, `remoteAdif` TEXT, `qsoStartMillis` INTEGER, `updatedAtMillis` INTEGER, `attemptCount` INTEGER, PRIMARY KEY(`qsoRecordId`, `stationCallsign`))",
                "CREATE TABLE IF NOT EXISTS `clublog_history_progress` (`stationCallsign` TEXT NOT NULL, `accountFingerprint` TEXT, `remoteFingerprint` TEXT, `nextOffset` INTEGER, PRIMARY KEY(`stationCallsign`))",
                "CREATE TABLE IF NOT EXISTS `clublog_history_reviews` (`stationCallsign` TEXT NOT NULL, `remoteFingerprint` TEXT NOT NULL, `accountFingerprint` TEXT, `remoteAdif` TEXT, `reason` TEXT, `recordedAtMillis` INTEGER, PRIMARY KEY(`stationCallsign`, `remoteFingerprint`))",
                "CREATE TABLE IF NOT EXISTS `lotw_history_progress` (`stationCallsign` TEXT NOT NULL, `accountFingerprint` TEXT, `nextDate` TEXT, PRIMARY KEY(`stationCallsign`))",
                "CREATE TABLE IF NOT EXISTS `lotw_history_reviews` (`stationCallsign` TEXT NOT NULL, `accountFingerprint` TEXT NOT NULL, `remoteFingerprint` TEXT NOT NULL, `remoteAdif` TEXT, `reason` TEXT, `recordedAtMillis` INTEGER, PRIMARY KEY(`stationCallsign`, `accountFingerprint`, `remoteFingerprint`))",
                "CREATE TABLE IF NOT EXISTS `operator_activation_references` (`activitySessionId` TEXT NOT NULL, `programId` TEXT NOT NULL, `reference` TEXT NOT NULL, `name` TEXT, `latitude` REAL, `longitude` REAL, `jurisdiction` TEXT, `verification` TEXT, `provenance` TEXT, `origin` TEXT, `ordinal` INTEGER, `isPrimary` INTEGER, PRIMARY KEY(`activitySessionId`, `programId`, `reference`))",
                "CREATE TABLE IF NOT EXISTS `operator_qso_activity_references` (`qsoRecordId` TEXT NOT NULL, `side` TEXT NOT NULL, `programId` TEXT NOT NULL, `reference` TEXT NOT NULL, `name` TEXT, `jurisdiction` TEXT, `ordinal` INTEGER, PRIMARY KEY(`qsoRecordId`, `side`, `programId`, `reference`))",
                "CREATE TABLE IF NOT EXISTS `operator_transaction_activity_references` (`transactionId` TEXT NOT NULL, `programId` TEXT NOT NULL, `reference` TEXT NOT NULL, `ordinal` INTEGER, PRIMARY KEY(`transactionId`, `programId`, `reference`))",
                "CREATE TABLE IF NOT EXISTS `operator_activation_spot_state` (`activitySessionId` TEXT NOT NULL, `programId` TEXT NOT NULL, `reference` TEXT NOT NULL, `enabled` INTEGER, `onAir` INTEGER, `lastSuccessMillis` INTEGER, `lastSignature` TEXT, `pendingQrtCallsign` TEXT, `pendingQrtFrequencyHz` INTEGER, `pendingQrtMode` TEXT, PRIMARY KEY(`activitySessionId`, `programId`, `reference`))",
                "CREATE TABLE IF NOT EXISTS `operator_location_reference_confirmations` (`locationId` TEXT NOT NULL, `programId` TEXT NOT NULL, `reference` TEXT NOT NULL, `relationship` TEXT, `confirmedAtMillis` INTEGER, PRIMARY KEY(`locationId`, `programId`, `reference`))",
                "CREATE TABLE IF NOT EXISTS `watch_rule_cooldowns` (`ruleId` TEXT NOT NULL, `callsign` TEXT NOT NULL, `lastPresentedAtMillis` INTEGER, PRIMARY KEY(`ruleId`, `callsign`))");
        // generation is part of the park table's primary key, so the same reference can be stored
        // once for each generation, and rows of two generations can sit side by side. The state
        // table holds per-catalog values such as counts, check times and the etag and lastModified
        // texts.
        put("PotaCatalogDatabase",
                "CREATE TABLE IF NOT EXISTS `pota_parks` (`generation` INTEGER NOT NULL, `reference` TEXT NOT NULL, `name` TEXT, `location` TEXT, `latitude` REAL, `longitude` REAL, PRIMARY KEY(`generation`, `reference`))",
                "CREATE TABLE IF NOT EXISTS `pota_catalog_state` (`id` INTEGER NOT NULL, `activeGeneration` INTEGER, `parkCount` INTEGER, `checkedAtMillis` INTEGER, `updatedAtMillis` INTEGER, `etag` TEXT, `lastModified` TEXT, PRIMARY KEY(`id`))");
        // One row per callsign. fetchedAtMillis and expiresAtMillis are ordinary nullable
        // integers: the schema itself does not enforce expiry.
        put("QrzCacheDatabase",
                "CREATE TABLE IF NOT EXISTS `qrz_station_cache` (`callsign` TEXT NOT NULL, `displayName` TEXT, `nickname` TEXT, `aliases` TEXT, `city` TEXT, `state` TEXT, `country` TEXT, `grid` TEXT, `county` TEXT, `dxcc` TEXT, `licenseClass` TEXT, `expirationDate` TEXT, `qslManager` TEXT, `eqsl` INTEGER, `mailQsl` INTEGER, `modifiedDate` TEXT, `fetchedAtMillis` INTEGER, `expiresAtMillis` INTEGER, PRIMARY KEY(`callsign`))");
        // This schema has the same generation-plus-reference key as the park catalog. Validity
        // dates are stored as epoch-day integers, and altitudes as integer metres and feet.
        put("SotaCatalogDatabase",
                "CREATE TABLE IF NOT EXISTS `sota_summits` (`generation` INTEGER NOT NULL, `reference` TEXT NOT NULL, `association` TEXT, `region` TEXT, `name` TEXT, `altitudeMetres` INTEGER, `altitudeFeet` INTEGER, `latitude` REAL, `longitude` REAL, `points` INTEGER, `bonusPoints` INTEGER, `validFromEpochDay` INTEGER, `validToEpochDay` INTEGER, `activationCount` INTEGER, `activationDate` TEXT, `activationCall` TEXT, PRIMARY KEY(`generation`, `reference`))",
                "CREATE TABLE IF NOT EXISTS `sota_catalog_state` (`id` INTEGER NOT NULL, `activeGeneration` INTEGER, `summitCount` INTEGER, `checkedAtMillis` INTEGER, `updatedAtMillis` INTEGER, `etag` TEXT, `lastModified` TEXT, PRIMARY KEY(`id`))");
        // The only schema with foreign keys, indices and column defaults. Dependency is created
        // before WorkSpec even though it references it: SQLite resolves a foreign-key parent when
        // the constraint is checked, not when the table is created. Every child table cascades
        // updates and deletes from WorkSpec.id. Those cascades act only while foreign-key
        // enforcement is on for the connection. SystemIdInfo's (work_spec_id, generation) key and
        // the Preference row are the two places where DatabaseScheduler.jobIdFor reads and stores
        // job ids.
        put("WorkDatabase",
                "CREATE TABLE IF NOT EXISTS `Dependency` (`work_spec_id` TEXT NOT NULL, `prerequisite_id` TEXT NOT NULL, PRIMARY KEY(`work_spec_id`, `prerequisite_id`), FOREIGN KEY(`work_spec_id`) REFERENCES `WorkSpec`(`id`) ON UPDATE CASCADE ON DELETE CASCADE , FOREIGN KEY(`prerequisite_id`) REFERENCES `WorkSpec`(`id`) ON UPDATE CASCADE ON DELETE CASCADE )",
                "CREATE INDEX IF NOT EXISTS `index_Dependency_work_spec_id` ON `Dependency` (`work_spec_id`)",
                "CREATE INDEX IF NOT EXISTS `index_Dependency_prerequisite_id` ON `Dependency` (`prerequisite_id`)",
                "CREATE TABLE IF NOT EXISTS `WorkSpec` (`id` TEXT NOT NULL, `state` INTEGER NOT NULL, `worker_class_name` TEXT NOT NULL, `input_merger_class_name` TEXT NOT NULL, `input` BLOB NOT NULL, `output` BLOB NOT NULL, `initial_delay` INTEGER NOT NULL, `interval_duration` INTEGER NOT NULL, `flex_duration` INTEGER NOT NULL, `run_attempt_count` INTEGER NOT NULL, `backoff_policy` INTEGER NOT NULL, `backoff_delay_duration` INTEGER NOT NULL, `last_enqueue_time` INTEGER NOT NULL DEFAULT -1, `minimum_retention_duration` INTEGER NOT NULL, `schedule_requested_at` INTEGER NOT NULL, `run_in_foreground` INTEGER NOT NULL, `out_of_quota_policy` INTEGER NOT NULL, `period_count` INTEGER NOT NULL DEFAULT 0, `generation` INTEGER NOT NULL DEFAULT 0, `next_schedule_time_override` INTEGER NOT NULL DEFAULT 9223372036854775807, `next_schedule_time_override_generation` INTEGER NOT NULL DEFAULT 0, `stop_reason` INTEGER NOT NULL DEFAULT -256, `trace_tag` TEXT, `backoff_on_system_interruptions` INTEGER, `required_network_type` INTEGER NOT NULL, `required_network_request` BLOB NOT NULL DEFAULT x'', `requires_charging` INTEGER NOT NULL, `requires_device_idle` INTEGER NOT NULL, `requires_battery_not_low` INTEGER NOT NULL, `requires_storage_not_low` INTEGER NOT NULL, `trigger_content_update_delay` INTEGER NOT NULL, `trigger_max_content_delay` INTEGER NOT NULL, `content_uri_triggers` BLOB NOT NULL, PRIMARY KEY(`id`))",
                "CREATE INDEX IF NOT EXISTS `index_WorkSpec_schedule_requested_at` ON `WorkSpec` (`schedule_requested_at`)",
                "CREATE INDEX IF NOT EXISTS `index_WorkSpec_last_enqueue_time` ON `WorkSpec` (`last_enqueue_time`)",
                "CREATE TABLE IF NOT EXISTS `WorkTag` (`tag` TEXT NOT NULL, `work_spec_id` TEXT NOT NULL, PRIMARY KEY(`tag`, `work_spec_id`), FOREIGN KEY(`work_spec_id`) REFERENCES `WorkSpec`(`id`) ON UPDATE CASCADE ON DELETE CASCADE )",
                "CREATE INDEX IF NOT EXISTS `index_WorkTag_work_spec_id` ON `WorkTag` (`work_spec_id`)",
                "CREATE TABLE IF NOT EXISTS `SystemIdInfo` (`work_spec_id` TEXT NOT NULL, `generation` INTEGER NOT NULL DEFAULT 0, `system_id` INTEGER NOT NULL, PRIMARY KEY(`work_spec_id`, `generation`), FOREIGN KEY(`work_spec_id`) REFERENCES `WorkSpec`(`id`) ON UPDATE CASCADE ON DELETE CASCADE )",
                "CREATE TABLE IF NOT EXISTS `WorkName` (`name` TEXT NOT NULL, `work_spec_id` TEXT NOT NULL, PRIMARY KEY(`name`, `work_spec_id`), FOREIGN KEY(`work_spec_id`) REFERENCES `WorkSpec`(`id`) ON UPDATE CASCADE ON DELETE CASCADE )",
                "CREATE INDEX IF NOT EXISTS `index_WorkName_work_spec_id` ON `WorkName` (`work_spec_id`)",
                "CREATE TABLE IF NOT EXISTS `WorkProgress` (`work_spec_id` TEXT NOT NULL, `progress` BLOB NOT NULL, PRIMARY KEY(`work_spec_id`), FOREIGN KEY(`work_spec_id`) REFERENCES `WorkSpec`(`id`) ON UPDATE CASCADE ON DELETE CASCADE )",
                "CREATE TABLE IF NOT EXISTS `Preference` (`key` TEXT NOT NULL, `long_value` INTEGER, PRIMARY KEY(`key`))");
        // Two tables: references keyed by their reference text, and a state table keyed by an
        // integer id. The state table holds a reference count, check and update times, and etag
        // and lastModified texts.
        put("WwbotaCatalogDatabase",
                "CREATE TABLE IF NOT EXISTS `wwbota_references` (`reference` TEXT NOT NULL, `scheme` TEXT, `dxcc` TEXT, `name` TEXT, `type` TEXT, `latitude` REAL, `longitude` REAL, `locator` TEXT, PRIMARY KEY(`reference`))",
                "CREATE TABLE IF NOT EXISTS `wwbota_catalog_state` (`id` INTEGER NOT NULL, `referenceCount` INTEGER, `checkedAtMillis` INTEGER, `updatedAtMillis` INTEGER, `etag` TEXT, `lastModified` TEXT, PRIMARY KEY(`id`))");
        // Same shape as the schema above: one text-keyed reference table with nullable descriptive
        // columns, plus an integer-keyed state table.
        put("WwffCatalogDatabase",
                "CREATE TABLE IF NOT EXISTS `wwff_references` (`reference` TEXT NOT NULL, `status` TEXT, `name` TEXT, `program` TEXT, `dxcc` TEXT, `country` TEXT, `region` TEXT, `locator` TEXT, `latitude` REAL, `longitude` REAL, PRIMARY KEY(`reference`))",
                "CREATE TABLE IF NOT EXISTS `wwff_catalog_state` (`id` INTEGER NOT NULL, `referenceCount` INTEGER, `checkedAtMillis` INTEGER, `updatedAtMillis` INTEGER, `etag` TEXT, `lastModified` TEXT, PRIMARY KEY(`id`))");
    }

    /**
     * Never instantiated. Every member is static.
     */
    private DatabaseSchemas() {
    }

    /**
     * A second call with the same database name replaces the earlier array. The array is stored as
     * given, without copying.
     */
    private static void put(String database, String... statements) {
        STATEMENTS.put(database, statements);
    }

    /**
     * The statements of the nearest class in databaseClass's hierarchy that has a schema here
     * (the generated _Impl class extends the abstract database); none for any other class.
     */
    public static String[] statementsFor(Class<?> databaseClass) {
        // Walks up the class chain until a simple name matches. For example, a class named
        // FooDatabase_Impl that extends FooDatabase misses on "FooDatabase_Impl" and then matches
        // on "FooDatabase". The loop ends after Object, whose superclass is null. For an
        // interface, getSuperclass returns null, so only the interface's own name is tried.
        for (Class<?> c = databaseClass; c != null; c = c.getSuperclass()) {
            String[] statements = STATEMENTS.get(c.getSimpleName());
            if (statements != null) {
                // A shallow copy. The strings are immutable, so a caller may replace or reorder
                // entries without changing the stored schema.
                return statements.clone();
            }
        }
        // An empty array rather than null, so a caller that loops over the result simply runs
        // nothing for an unknown class.
        return new String[0];
    }
}
