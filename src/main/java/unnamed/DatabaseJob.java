/*
 * Runs one fixed SQL operation against the Database handed to execute. The operation code set at
 * construction chooses which one, and the single threshold value is bound as the statement's only
 * parameter. Cases 0, 4, 7 and 10 and the default branch map every result row into a list of
 * QsoRow, RowRecord, PotaPark, SotaSummit or WorkSpec objects. Cases 1 to 3 delete rows and return
 * AdifParser.countChanges, cases 5 and 11 return a row count, and cases 6, 8, 9 and 12 delete and
 * return null. Each branch closes its statement in a finally block, and the surrounding catch
 * rethrows any failure unwrapped through sneakyThrow.
 */
package unnamed;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public final class DatabaseJob implements Executable {

    /**
     * Bound as parameter 1 of every statement. For operator_qso_transactions,
     * operator_station_state and watch_rule_cooldowns it is compared with a millisecond column,
     * and for pota_parks and sota_summits it is matched against generation. For workspec it is the
     * lower bound on last_enqueue_time. It is final, so one instance always runs the same query
     * with the same value.
     */
    public final long threshold;
    /**
     * Chooses the branch in execute. Codes 11 and 12 go to countSummits and deleteSummits, 0 to 10
     * go to the inline cases, and any other value, negative ones included, falls to the default
     * workspec query.
     */
    public final int operation;

    /**
     * Neither argument is checked, so an unlisted operation code is accepted here and only shows
     * its effect when execute runs the default branch.
     */
    public DatabaseJob(final int operation, long threshold) {

        this.operation = operation;
        this.threshold = threshold;
    }

    /**
     * For every operation, element must be the Database to run against; anything else fails the
     * cast with a ClassCastException, which the catch passes on unchanged. The type of the
     * returned Object depends on the branch: an ArrayList, a boxed Integer, whatever countChanges
     * returns, or null.
     */
    @Override
    public final Object execute(final Object element) {
        // The try covers every branch so that checked exceptions from prepare, step or close can
        // leave execute through sneakyThrow even though execute declares no throws clause.
        try {
            switch (operation) {
                // Counts the sota_summits rows whose generation equals threshold; this is the
                // summit counterpart of case 5.
                case 11:
                    return countSummits(element);

                // Deletes the sota_summits rows of exactly this generation and returns null; this
                // is the summit counterpart of case 8.
                case 12:
                    return deleteSummits(element);

                case 0: {
                    Database database = (Database) element;

                    // Selects transactions updated strictly after threshold. With threshold 1000,
                    // a row at updatedAtMillis 1000 is left out here and is exactly the kind of
                    // row case 1 removes, so for one threshold the two cases split the table
                    // without overlap. Ordering by transactionOrder, then startedMillis, then id
                    // keeps the list order fixed even when the earlier keys tie.
                    SqlStatement statement =
                            database.prepare(
                                    "SELECT * FROM operator_qso_transactions "
                                            + "WHERE updatedAtMillis > ? "
                                            + "ORDER BY transactionOrder ASC, startedMillis ASC, id ASC");

                    try {
                        // Parameters are 1-based, so index 1 is the single question mark in the
                        // query.
                        statement.bindLong(1, this.threshold);

                        // Columns are resolved by name against SELECT *, so the QsoRow arguments
                        // below do not depend on the table's physical column order. All nineteen
                        // lookups happen once, before the first step.
                        int cursor0 = BelletoUtils.getColumnIndexOrThrow(statement, "id");
                        int cursor1 = BelletoUtils.getColumnIndexOrThrow(statement, "operatingSessionId");
                        int cursor2 = BelletoUtils.getColumnIndexOrThrow(statement, "callsign");
                        int cursor3 = BelletoUtils.getColumnIndexOrThrow(statement, "mode");
                        int cursor4 = BelletoUtils.getColumnIndexOrThrow(statement, "band");
                        int cursor5 = BelletoUtils.getColumnIndexOrThrow(statement, "status");
                        int cursor6 = BelletoUtils.getColumnIndexOrThrow(statement, "origin");
                        int cursor7 = BelletoUtils.getColumnIndexOrThrow(statement, "frequencyHz");
                        int cursor8 = BelletoUtils.getColumnIndexOrThrow(statement, "activityKind");
                        int cursor9 = BelletoUtils.getColumnIndexOrThrow(statement, "activitySessionId");
                        int cursor10 = BelletoUtils.getColumnIndexOrThrow(statement, "activityReference");
                        int cursor11 =
                                BelletoUtils.getColumnIndexOrThrow(
                                        statement,
                                        "includePotaReferenceInComment");
                        int cursor12 = BelletoUtils.getColumnIndexOrThrow(statement, "startedMillis");
                        int cursor13 = BelletoUtils.getColumnIndexOrThrow(statement, "updatedAtMillis");
                        int cursor14 = BelletoUtils.getColumnIndexOrThrow(statement, "transactionOrder");
                        int cursor15 = BelletoUtils.getColumnIndexOrThrow(statement, "completedMillis");
                        int cursor16 = BelletoUtils.getColumnIndexOrThrow(statement, "controllerJson");
                        int cursor17 = BelletoUtils.getColumnIndexOrThrow(statement, "completedQsoId");
                        int cursor18 = BelletoUtils.getColumnIndexOrThrow(statement, "logDeleted");

                        ArrayList<QsoRow> qsoList = new ArrayList<>();

                        // The loop runs while step reports another row, so a query that matches
                        // nothing yields an empty list rather than null. Text columns are checked
                        // with isNull first and become Java null; numeric columns are read with
                        // getLong, or narrowed to int, without a null check.
                        while (statement.step()) {
                            // includePotaReferenceInComment and logDeleted are stored as integers.
                            // Each long is narrowed to int and any nonzero result counts as true,
                            // so a stored 1 gives true and 0 gives false.
                            qsoList.add(
                                new QsoRow(
                                    statement.isNull(cursor0) ? null : statement.getText(cursor0),
                                    statement.isNull(cursor1) ? null : statement.getText(cursor1),
                                    statement.isNull(cursor2) ? null : statement.getText(cursor2),
                                    statement.isNull(cursor3) ? null : statement.getText(cursor3),
                                    statement.isNull(cursor4) ? null : statement.getText(cursor4),
                                    statement.isNull(cursor5) ? null : statement.getText(cursor5),
                                    statement.isNull(cursor6) ? null : statement.getText(cursor6),
                                    statement.getLong(cursor7),
                                    statement.isNull(cursor8) ? null : statement.getText(cursor8),
                                    statement.isNull(cursor9) ? null : statement.getText(cursor9),
                                    statement.isNull(cursor10) ? null : statement.getText(cursor10),
                                    ((int)statement.getLong(cursor11)) != 0,
                                    statement.getLong(cursor12),
                                    statement.getLong(cursor13),
                                    (int)statement.getLong(cursor14),
                                    statement.getLong(cursor15),
                                    statement.isNull(cursor16) ? null : statement.getText(cursor16),
                                    statement.isNull(cursor17) ? null : statement.getText(cursor17),
                                    ((int)statement.getLong(cursor18)) != 0));
                        }

                        // The list is returned from inside the try, and the finally still closes
                        // the statement before the caller receives it.
                        return qsoList;
                    } finally {
                        statement.close();
                    }
                }

                case 1: {
                    Database database = (Database) element;

                    // Removes transactions whose updatedAtMillis is at or before threshold, the
                    // complement of case 0's strict greater-than filter.
                    SqlStatement statement =
                            database.prepare(
                                    "DELETE FROM operator_qso_transactions "
                                            + "WHERE updatedAtMillis <= ?");

                    try {
                        statement.bindLong(1, this.threshold);
                        // A single step runs the DELETE; its boolean result carries no row and is
                        // ignored.
                        statement.step();
                        // countChanges is called on the same database after the delete has run and
                        // before the statement is closed, and its value becomes the result of
                        // execute.
                        return AdifParser.countChanges(database);
                    } finally {
                        statement.close();
                    }
                }

                case 2: {
                    Database database = (Database) element;

                    // Uses a strict less-than on lastPresentedAtMillis, unlike the at-or-before
                    // test of cases 1 and 3. With threshold 500, a cooldown presented at 500
                    // survives here, while an operator_station_state row updated at 500 would be
                    // deleted by case 3.
                    SqlStatement statement =
                            database.prepare(
                                    "DELETE FROM watch_rule_cooldowns "
                                            + "WHERE lastPresentedAtMillis < ?");

                    try {
                        statement.bindLong(1, this.threshold);
                        statement.step();
                        return AdifParser.countChanges(database);
                    } finally {
                        statement.close();
                    }
                }

                case 3: {
                    Database database = (Database) element;

                    // Deletes station state at or before threshold, the complement of case 4,
                    // which reads only rows newer than threshold.
                    SqlStatement statement =
                            database.prepare(
                                    "DELETE FROM operator_station_state "
                                            + "WHERE updatedAtMillis <= ?");

                    try {
                        statement.bindLong(1, this.threshold);
                        statement.step();
                        return AdifParser.countChanges(database);
                    } finally {
                        statement.close();
                    }
                }

                case 4: {
                    Database database = (Database) element;

                    // Newest updates come first. Twenty-one columns are looked up by name and
                    // passed to RowRecord in the order read. lastHeardMillis, updatedAtMillis,
                    // lastPotaCqMillis and lastSotaCqMillis stay longs, heardCount is narrowed to
                    // int, and every other column is nullable text.
                    SqlStatement statement =
                            database.prepare(
                                    "SELECT * FROM operator_station_state "
                                            + "WHERE updatedAtMillis > ? "
                                            + "ORDER BY updatedAtMillis DESC");

                    try {
                        statement.bindLong(1, this.threshold);

                        int cursor0 = BelletoUtils.getColumnIndexOrThrow(statement, "id");
                        int cursor1 = BelletoUtils.getColumnIndexOrThrow(statement, "operatingSessionId");
                        int cursor2 = BelletoUtils.getColumnIndexOrThrow(statement, "callsign");
                        int cursor3 = BelletoUtils.getColumnIndexOrThrow(statement, "mode");
                        int cursor4 = BelletoUtils.getColumnIndexOrThrow(statement, "band");
                        int cursor5 = BelletoUtils.getColumnIndexOrThrow(statement, "state");
                        int cursor6 = BelletoUtils.getColumnIndexOrThrow(statement, "lastHeardMillis");
                        int cursor7 = BelletoUtils.getColumnIndexOrThrow(statement, "updatedAtMillis");
                        int cursor8 = BelletoUtils.getColumnIndexOrThrow(statement, "heardCount");
                        int cursor9 = BelletoUtils.getColumnIndexOrThrow(statement, "grid");
                        int cursor10 = BelletoUtils.getColumnIndexOrThrow(statement, "country");
                        int cursor11 = BelletoUtils.getColumnIndexOrThrow(statement, "states");
                        int cursor12 = BelletoUtils.getColumnIndexOrThrow(statement, "lastRx");
                        int cursor13 = BelletoUtils.getColumnIndexOrThrow(statement, "lastTx");
                        int cursor14 = BelletoUtils.getColumnIndexOrThrow(statement, "psk");
                        int cursor15 = BelletoUtils.getColumnIndexOrThrow(statement, "pota");
                        int cursor16 = BelletoUtils.getColumnIndexOrThrow(statement, "lastPotaCqMillis");
                        int cursor17 = BelletoUtils.getColumnIndexOrThrow(statement, "sota");
                        int cursor18 = BelletoUtils.getColumnIndexOrThrow(statement, "lastSotaCqMillis");
                        int cursor19 = BelletoUtils.getColumnIndexOrThrow(statement, "qrz");
                        int cursor20 = BelletoUtils.getColumnIndexOrThrow(statement, "detailJson");

                        ArrayList<RowRecord> res = new ArrayList<>();

                        while (statement.step()) {
                            res.add(
                                new RowRecord(
                                    statement.isNull(cursor0) ? null : statement.getText(cursor0),
                                    statement.isNull(cursor1) ? null : statement.getText(cursor1),
                                    statement.isNull(cursor2) ? null : statement.getText(cursor2),
                                    statement.isNull(cursor3) ? null : statement.getText(cursor3),
                                    statement.isNull(cursor4) ? null : statement.getText(cursor4),
                                    statement.isNull(cursor5) ? null : statement.getText(cursor5),
                                    statement.getLong(cursor6),
                                    statement.getLong(cursor7),
                                    (int)statement.getLong(cursor8),
                                    statement.isNull(cursor9) ? null : statement.getText(cursor9),
                                    statement.isNull(cursor10) ? null : statement.getText(cursor10),
                                    statement.isNull(cursor11) ? null : statement.getText(cursor11),
                                    statement.isNull(cursor12) ? null : statement.getText(cursor12),
                                    statement.isNull(cursor13) ? null : statement.getText(cursor13),
                                    statement.isNull(cursor14) ? null : statement.getText(cursor14),
                                    statement.isNull(cursor15) ? null : statement.getText(cursor15),
                                    statement.getLong(cursor16),
                                    statement.isNull(cursor17) ? null : statement.getText(cursor17),
                                    statement.getLong(cursor18),
                                    statement.isNull(cursor19) ? null : statement.getText(cursor19),
                                    statement.isNull(cursor20) ? null : statement.getText(cursor20)));
                        }

                        return res;
                    } finally {
                        statement.close();
                    }
                }

                case 5: {
                    // COUNT(*) always produces one row, so the else branch that yields 0 only
                    // applies if step reports none. The count is narrowed to int and returned
                    // boxed as an Integer.
                    SqlStatement statement = ((Database) element).prepare("SELECT COUNT(*) FROM pota_parks WHERE generation = ?");

                    Object result;

                    try {
                        statement.bindLong(1, this.threshold);
                        if (statement.step()) {
                            result = (int) statement.getLong(0);
                        } else {
                            result = 0;
                        }
                    } finally {
                        statement.close();
                    }

                    return result;
                }

                case 6: {
                    // Keeps only the given generation by removing every park row with any other
                    // generation value. Rows whose generation is NULL do not satisfy != under SQL
                    // comparison rules, so they stay. Unlike cases 1 to 3, this case returns null
                    // instead of a change count.
                    SqlStatement statement = ((Database) element).prepare("DELETE FROM pota_parks WHERE generation != ?");

                    try {
                        statement.bindLong(1, this.threshold);
                        statement.step();
                    } finally {
                        statement.close();
                    }

                    return null;
                }

                case 7: {
                    Database database = (Database) element;

                    SqlStatement statementSelect =
                            database.prepare("SELECT * FROM pota_parks WHERE generation = ? ORDER BY reference");

                    try {
                        statementSelect.bindLong(1, this.threshold);

                        int cursorGeneration = BelletoUtils.getColumnIndexOrThrow(
                                statementSelect,
                                "generation");

                        int cursorReference = BelletoUtils.getColumnIndexOrThrow(
                                statementSelect,
                                "reference");

                        int cursorName = BelletoUtils.getColumnIndexOrThrow(
                                statementSelect,
                                "name");

                        int cursorLocation = BelletoUtils.getColumnIndexOrThrow(
                                statementSelect,
                                "location");

                        int cursorLatitude = BelletoUtils.getColumnIndexOrThrow(
                                statementSelect,
                                "latitude");

                        int cursorLongitude = BelletoUtils.getColumnIndexOrThrow(
                                statementSelect,
                                "longitude");

                        ArrayList<PotaPark> parks = new ArrayList<>();

                        while (statementSelect.step()) {
                            parks.add(
                                new PotaPark(
                                    statementSelect.getLong(cursorGeneration),
                                    statementSelect.isNull(cursorReference)
                                            ? null
                                            : statementSelect.getText(cursorReference),
                                    statementSelect.isNull(cursorName)
                                            ? null
                                            : statementSelect.getText(cursorName),
                                    statementSelect.isNull(cursorLocation)
                                            ? null
                                            : statementSelect.getText(cursorLocation),
                                    statementSelect.getDouble(cursorLatitude),
                                    statementSelect.getDouble(cursorLongitude)
                                )
                            );
                        }

                        return parks;
                    } finally {
                        statementSelect.close();
                    }
                }

                case 8: {
                    SqlStatement statement =
                            ((Database) element)
                                    .prepare("DELETE FROM pota_parks WHERE generation = ?");

                    try {
                        statement.bindLong(1, this.threshold);
                        statement.step();
                    } finally {
                        statement.close();
                    }

                    return null;
                }

                case 9: {
                    SqlStatement statement =
                            ((Database) element)
                                    .prepare("DELETE FROM sota_summits WHERE generation != ?");

                    try {
                        statement.bindLong(1, this.threshold);
                        statement.step();
                    } finally {
                        statement.close();
                    }

                    return null;
                }

                case 10: {
                    Database database = (Database) element;

                    SqlStatement statement =
                            database.prepare(
                                    "SELECT * FROM sota_summits WHERE generation = ? ORDER BY reference");

                    try {
                        statement.bindLong(1, this.threshold);

                        int cursorGeneration = BelletoUtils.getColumnIndexOrThrow(statement, "generation");
                        int cursorReference = BelletoUtils.getColumnIndexOrThrow(statement, "reference");
                        int cursorAssociation = BelletoUtils.getColumnIndexOrThrow(statement, "association");
                        int cursorRegion = BelletoUtils.getColumnIndexOrThrow(statement, "region");
                        int cursorName = BelletoUtils.getColumnIndexOrThrow(statement, "name");
                        int cursorAltitudeMetres = BelletoUtils.getColumnIndexOrThrow(statement, "altitudeMetres");
                        int cursorAltitudeFeet = BelletoUtils.getColumnIndexOrThrow(statement, "altitudeFeet");
                        int cursorLatitude = BelletoUtils.getColumnIndexOrThrow(statement, "latitude");
                        int cursorLongitude = BelletoUtils.getColumnIndexOrThrow(statement, "longitude");
                        int cursorPoints = BelletoUtils.getColumnIndexOrThrow(statement, "points");
                        int cursorBonusPoints = BelletoUtils.getColumnIndexOrThrow(statement, "bonusPoints");
                        int cursorValidFromEpochDay = BelletoUtils.getColumnIndexOrThrow(statement, "validFromEpochDay");
                        int cursorValidToEpochDay = BelletoUtils.getColumnIndexOrThrow(statement, "validToEpochDay");
                        int cursorActivationCount = BelletoUtils.getColumnIndexOrThrow(statement, "activationCount");
                        int cursorActivationDate = BelletoUtils.getColumnIndexOrThrow(statement, "activationDate");
                        int cursorActivationCall = BelletoUtils.getColumnIndexOrThrow(statement, "activationCall");

                        ArrayList<SotaSummit> summits = new ArrayList<>();
                        while (statement.step()) {
                            summits.add(
                                    new SotaSummit(
                                            statement.getLong(cursorGeneration),
                                            statement.isNull(cursorReference) ? null : statement.getText(cursorReference),
                                            statement.isNull(cursorAssociation) ? null : statement.getText(cursorAssociation),
                                            statement.isNull(cursorRegion) ? null : statement.getText(cursorRegion),
                                            statement.isNull(cursorName) ? null : statement.getText(cursorName),
                                            (int) statement.getLong(cursorAltitudeMetres),
                                            (int) statement.getLong(cursorAltitudeFeet),
                                            statement.getDouble(cursorLatitude),
                                            statement.getDouble(cursorLongitude),
                                            (int) statement.getLong(cursorPoints),
                                            (int) statement.getLong(cursorBonusPoints),
                                            statement.getLong(cursorValidFromEpochDay),
                                            statement.getLong(cursorValidToEpochDay),
                                            (int) statement.getLong(cursorActivationCount),
                                            statement.isNull(cursorActivationDate) ? null : statement.getText(cursorActivationDate),
                                            statement.isNull(cursorActivationCall) ? null : statement.getText(cursorActivationCall)
                                    )
                            );
                        }
                        // The list is empty when the generation has no summits.
                        return summits;
                    } finally {
                        statement.close();
                    }
                }

                default: {
                    Database database = (Database)element;

                    // Reached for any operation code without its own case. Unlike the strict
                    // filters of cases 0 and 4, last_enqueue_time >= threshold is inclusive, so a
                    // spec enqueued exactly at threshold is returned. Only rows whose state is 2,
                    // 3 or 5 qualify, and the newest enqueue comes first.
                    SqlStatement statement = database.prepare(
                        "SELECT * FROM workspec WHERE last_enqueue_time >= ? AND state IN (2, 3, 5) "
                                + "ORDER BY last_enqueue_time DESC");

                    try {
                        statement.bindLong(1, this.threshold);

                        // Thirty-three columns are resolved once before the loop. Each row is then
                        // decoded field by field and split into a WorkConstraints part and the
                        // WorkSpec that holds it.
                        int cursor0 = BelletoUtils.getColumnIndexOrThrow(statement, "id");
                        int cursor1 = BelletoUtils.getColumnIndexOrThrow(statement, "state");
                        int cursor2 = BelletoUtils.getColumnIndexOrThrow(statement, "worker_class_name");
                        int cursor3 = BelletoUtils.getColumnIndexOrThrow(statement, "input_merger_class_name");
                        int cursor4 = BelletoUtils.getColumnIndexOrThrow(statement, "input");
                        int cursor5 = BelletoUtils.getColumnIndexOrThrow(statement, "output");
                        int cursor6 = BelletoUtils.getColumnIndexOrThrow(statement, "initial_delay");
                        int cursor7 = BelletoUtils.getColumnIndexOrThrow(statement, "interval_duration");
                        int cursor8 = BelletoUtils.getColumnIndexOrThrow(statement, "flex_duration");
                        int cursor9 = BelletoUtils.getColumnIndexOrThrow(statement, "run_attempt_count");
                        int cursor10 = BelletoUtils.getColumnIndexOrThrow(statement, "backoff_policy");
                        int cursor11 = BelletoUtils.getColumnIndexOrThrow(statement, "backoff_delay_duration");
                        int cursor12 = BelletoUtils.getColumnIndexOrThrow(statement, "last_enqueue_time");
                        int cursor13 = BelletoUtils.getColumnIndexOrThrow(statement, "minimum_retention_duration");
                        int cursor14 = BelletoUtils.getColumnIndexOrThrow(statement, "schedule_requested_at");
                        int cursor15 = BelletoUtils.getColumnIndexOrThrow(statement, "run_in_foreground");
                        int cursor16 = BelletoUtils.getColumnIndexOrThrow(statement, "out_of_quota_policy");
                        int cursor17 = BelletoUtils.getColumnIndexOrThrow(statement, "period_count");
                        int cursor18 = BelletoUtils.getColumnIndexOrThrow(statement, "generation");
                        int cursor19 = BelletoUtils.getColumnIndexOrThrow(statement, "next_schedule_time_override");
                        int cursor20 = BelletoUtils.getColumnIndexOrThrow(statement, "next_schedule_time_override_generation");
                        int cursor21 = BelletoUtils.getColumnIndexOrThrow(statement, "stop_reason");
                        int cursor22 = BelletoUtils.getColumnIndexOrThrow(statement, "trace_tag");
                        int cursor23 = BelletoUtils.getColumnIndexOrThrow(statement, "backoff_on_system_interruptions");
                        int cursor24 = BelletoUtils.getColumnIndexOrThrow(statement, "required_network_type");
                        int cursor25 = BelletoUtils.getColumnIndexOrThrow(statement, "required_network_request");
                        int cursor26 = BelletoUtils.getColumnIndexOrThrow(statement, "requires_charging");
                        int cursor27 = BelletoUtils.getColumnIndexOrThrow(statement, "requires_device_idle");
                        int cursor28 = BelletoUtils.getColumnIndexOrThrow(statement, "requires_battery_not_low");
                        int cursor29 = BelletoUtils.getColumnIndexOrThrow(statement, "requires_storage_not_low");
                        int cursor30 = BelletoUtils.getColumnIndexOrThrow(statement, "trigger_content_update_delay");
                        int cursor31 = BelletoUtils.getColumnIndexOrThrow(statement, "trigger_max_content_delay");
                        int cursor32 = BelletoUtils.getColumnIndexOrThrow(statement, "content_uri_triggers");

                        ArrayList<WorkSpec> specs = new ArrayList<>();

                        while (statement.step()) {
                            // id, worker_class_name and input_merger_class_name are read with
                            // getText and no isNull check, unlike trace_tag below.
                            String id = statement.getText(cursor0);
                            // ResultResolver turns the stored integer state into a CallsignRecord.
                            // The backoff policy, out-of-quota policy and network type below go
                            // through the same resolver.
                            CallsignRecord state = ResultResolver.intToState((int) statement.getLong(cursor1));
                            String workerClassName = statement.getText(cursor2);
                            String inputMerger = statement.getText(cursor3);

                            byte[] input = statement.getBlob(cursor4);
                            DataMap emptyData = DataMap.EMPTY;
                            // DataConverter.fromByteArray decodes the input blob, and the output
                            // blob below, each into a DataMap.
                            DataMap inputData = DataConverter.fromByteArray(input);

                            byte[] output = statement.getBlob(cursor5);
                            DataMap outputData = DataConverter.fromByteArray(output);

                            // The durations and times stay long. run_attempt_count, period_count,
                            // generation, next_schedule_time_override_generation and stop_reason
                            // are narrowed from long to int.
                            long initialDelay = statement.getLong(cursor6);
                            long intervalDuration = statement.getLong(cursor7);
                            long flexDuration = statement.getLong(cursor8);
                            int runAttemptCount = (int) statement.getLong(cursor9);
                            PolicyHolder backoffPolicy = ResultResolver.intToBackoffPolicy((int) statement.getLong(cursor10));
                            long backoffDelayDuration = statement.getLong(cursor11);
                            long lastEnqueueTime = statement.getLong(cursor12);
                            long minimumRetentionDuration = statement.getLong(cursor13);
                            long scheduleRequestedAt = statement.getLong(cursor14);
                            // Boolean flags are stored as integers; each is narrowed to int and
                            // counts as true when nonzero.
                            boolean runInForeground = (int) statement.getLong(cursor15) != 0;
                            WorkRequestMode outOfQuotaPolicy = ResultResolver.intToOutOfQuotaPolicy((int) statement.getLong(cursor16));
                            int periodCount = (int) statement.getLong(cursor17);
                            int generation = (int) statement.getLong(cursor18);
                            long nextScheduleTimeOverride = statement.getLong(cursor19);
                            int nextNextOverrideGeneration = (int) statement.getLong(cursor20);
                            int stopReason = (int) statement.getLong(cursor21);

                            // trace_tag is nullable, so tag stays null when the column is NULL.
                            String tag = null;
                            if (!statement.isNull(cursor22)) {
                                tag = statement.getText(cursor22);
                            }

                            // Filled from backoff_on_system_interruptions, which is also nullable.
                            // A NULL keeps the Boolean null; otherwise nonzero gives true and zero
                            // gives false. The value is passed as the final WorkSpec argument.
                            Boolean triggerContentUpdateDelay = null;
                            if (!statement.isNull(cursor23)) {
                                triggerContentUpdateDelay = (int) statement.getLong(cursor23) != 0;
                            }

                            NetworkType networkType = ResultResolver.intToNetworkType((int) statement.getLong(cursor24));
                            // ResultResolver decodes the network request from its blob, and
                            // likewise decodes the content-URI trigger set below.
                            NetworkRequestSpec request = ResultResolver.bytesToNetworkRequest(statement.getBlob(cursor25));
                            boolean requiresCharging = (int) statement.getLong(cursor26) != 0;
                            boolean requiresDeviceIdle = (int) statement.getLong(cursor27) != 0;
                            boolean requiresBatteryNotLow = (int) statement.getLong(cursor28) != 0;
                            boolean requiresStorageNotLow = (int) statement.getLong(cursor29) != 0;
                            // triggerMaxContentDelay is read from trigger_content_update_delay and
                            // maxContentDelay from trigger_max_content_delay. They are passed to
                            // WorkConstraints in that order, after the four requirement flags.
                            long triggerMaxContentDelay = statement.getLong(cursor30);
                            long maxContentDelay = statement.getLong(cursor31);
                            LinkedHashSet contentUriTriggers = ResultResolver.byteArrayToSetOfTriggers(
                                    statement.getBlob(cursor32));

                            // Constraint arguments go in this order: network request, network
                            // type, charging, device idle, battery not low, storage not low, the
                            // two delays, then the trigger set.
                            WorkConstraints constraints =
                                    new WorkConstraints(
                                            request,
                                            networkType,
                                            requiresCharging,
                                            requiresDeviceIdle,
                                            requiresBatteryNotLow,
                                            requiresStorageNotLow,
                                            triggerMaxContentDelay,
                                            maxContentDelay,
                                            contentUriTriggers);

                            // The WorkSpec arguments follow the decoded fields in order, with
                            // constraints placed after flexDuration rather than at the column
                            // position of the requirement flags.
                            specs.add(
                                new WorkSpec(
                                    id,
                                    state,
                                    workerClassName,
                                    inputMerger,
                                    inputData,
                                    outputData,
                                    initialDelay,
                                    intervalDuration,
                                    flexDuration,
                                    constraints,
                                    runAttemptCount,
                                    backoffPolicy,
                                    backoffDelayDuration,
                                    lastEnqueueTime,
                                    minimumRetentionDuration,
                                    scheduleRequestedAt,
                                    runInForeground,
                                    outOfQuotaPolicy,
                                    periodCount,
                                    generation,
                                    nextScheduleTimeOverride,
                                    nextNextOverrideGeneration,
                                    stopReason,
                                    tag,
                                    triggerContentUpdateDelay));
                        }

                        // The list is empty when no spec matches.
                        return specs;
                    } finally {
                        statement.close();
                    }
                }
            }
        } catch (Throwable thrown) {
            // Any Throwable, checked or not, leaves execute unwrapped. sneakyThrow never returns
            // normally, and the throw in front of it only lets the catch block end without a
            // return value.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Uses the same query and result shape as case 5, but on sota_summits: a boxed Integer count
     * of rows whose generation equals threshold, or 0 if step gives no row. The throws Exception
     * it declares is handled by execute's catch.
     */
    private Object countSummits(Object element) throws Exception {
        SqlStatement statement =
                ((Database) element)
                        .prepare("SELECT COUNT(*) FROM sota_summits WHERE generation = ?");

        Object result;
        try {
            statement.bindLong(1, this.threshold);
            if (statement.step()) {
                result = (int) statement.getLong(0);
            } else {
                result = 0;
            }
        } finally {
            statement.close();
        }

        return result;
    }

    /**
     * Removes the sota_summits rows of exactly this generation, keeps all others and returns null.
     * The statement is closed even if step fails.
     */
    private Object deleteSummits(Object element) throws Exception {
        SqlStatement statement =
                ((Database) element)
                        .prepare("DELETE FROM sota_summits WHERE generation = ?");

        try {
            statement.bindLong(1, this.threshold);
            statement.step();
        } finally {
            statement.close();
        }

        return null;
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased at runtime, so the cast checks nothing and the original Throwable is thrown
        // as it is. Callers see the real exception type, not a wrapper.
        throw (T) thrown;
    }
}
