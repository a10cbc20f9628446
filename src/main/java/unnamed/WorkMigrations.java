package unnamed;

import android.os.Build;

import androidx.work.impl.WorkDatabase;

/**
 * The schema steps of WorkManager's own database that need no application context (the others
 * are AppMigration). Each step runs its statements in order inside the migration transaction.
 * The steps past 13 bring the file to the current WorkDatabase schema instead of replaying each
 * column change: missing tables are created and missing columns added, stored rows are kept.
 */
public final class WorkMigrations {
    private WorkMigrations() {
    }

    /** Alarm ids move to SystemIdInfo; every work spec is tagged with its worker class name. */
    public static final DatabaseMigration MIGRATION_1_2 = new Step(1, 2,
            "CREATE TABLE IF NOT EXISTS `SystemIdInfo` (`work_spec_id` TEXT NOT NULL, `system_id` INTEGER NOT NULL, PRIMARY KEY(`work_spec_id`), FOREIGN KEY(`work_spec_id`) REFERENCES `WorkSpec`(`id`) ON UPDATE CASCADE ON DELETE CASCADE )",
            "INSERT INTO SystemIdInfo(work_spec_id, system_id) SELECT work_spec_id, alarm_id AS system_id FROM alarmInfo",
            "DROP TABLE IF EXISTS alarmInfo",
            "INSERT OR IGNORE INTO worktag(tag, work_spec_id) SELECT worker_class_name AS tag, id AS work_spec_id FROM workspec");

    /** Periodic work not yet finished is marked as requested, so JobScheduler does not run it twice. */
    public static final DatabaseMigration MIGRATION_3_4 = new Step(3, 4) {
        @Override
        public void migrate(DatabaseHandle database) {
            // Only JobScheduler (API 23 and later) keeps its own copy of the periodic jobs.
            if (Build.VERSION.SDK_INT >= 23) {
                DatabaseConfig.execSql(database,
                        "UPDATE workspec SET schedule_requested_at=0 WHERE state NOT IN (2, 3, 5) AND schedule_requested_at=-1 AND interval_duration<>0");
            }
        }
    };

    public static final DatabaseMigration MIGRATION_4_5 = new Step(4, 5,
            "ALTER TABLE workspec ADD COLUMN `trigger_content_update_delay` INTEGER NOT NULL DEFAULT -1",
            "ALTER TABLE workspec ADD COLUMN `trigger_max_content_delay` INTEGER NOT NULL DEFAULT -1");

    public static final DatabaseMigration MIGRATION_6_7 = new Step(6, 7,
            "CREATE TABLE IF NOT EXISTS `WorkProgress` (`work_spec_id` TEXT NOT NULL, `progress` BLOB NOT NULL, PRIMARY KEY(`work_spec_id`), FOREIGN KEY(`work_spec_id`) REFERENCES `WorkSpec`(`id`) ON UPDATE CASCADE ON DELETE CASCADE )");

    public static final DatabaseMigration MIGRATION_7_8 = new Step(7, 8,
            "CREATE INDEX IF NOT EXISTS `index_WorkSpec_period_start_time` ON `workspec`(`period_start_time`)");

    public static final DatabaseMigration MIGRATION_8_9 = new Step(8, 9,
            "ALTER TABLE workspec ADD COLUMN `run_in_foreground` INTEGER NOT NULL DEFAULT 0");

    public static final DatabaseMigration MIGRATION_11_12 = new Step(11, 12,
            "ALTER TABLE workspec ADD COLUMN `out_of_quota_policy` INTEGER NOT NULL DEFAULT 0");

    /** Rows written before these columns had defaults get them now. */
    public static final DatabaseMigration MIGRATION_12_13 = new Step(12, 13,
            "UPDATE workspec SET required_network_type = 0 WHERE required_network_type IS NULL",
            "UPDATE workspec SET content_uri_triggers = x'' WHERE content_uri_triggers is NULL");

    public static final DatabaseMigration MIGRATION_13_14 = new SchemaStep(13, 14);

    public static final DatabaseMigration MIGRATION_14_15 = new SchemaStep(14, 15);

    /** A step that runs fixed statements. */
    static class Step extends DatabaseMigration {
        private final String[] statements;

        Step(int startVersion, int endVersion, String... statements) {
            super(startVersion, endVersion);
            this.statements = statements;
        }

        @Override
        public void migrate(DatabaseHandle database) {
            for (String statement : statements) {
                DatabaseConfig.execSql(database, statement);
            }
        }
    }

    /** A step that brings the file to the current WorkDatabase schema. */
    static final class SchemaStep extends DatabaseMigration {
        SchemaStep(int startVersion, int endVersion) {
            super(startVersion, endVersion);
        }

        @Override
        public void migrate(DatabaseHandle database) {
            IndexedMigration.upgradeToSchema(database, DatabaseSchemas.statementsFor(WorkDatabase.class));
        }
    }
}
