package unnamed;

import app.belleto.app.OperatorDataDatabase;

/**
 * A schema step of the operator database registered beside the IndexedMigration steps. The older
 * statements are not kept here either, so the step brings the file to the current schema the same
 * way: missing tables are created and missing columns added, stored rows are kept. kind tells the
 * steps apart in logs.
 */
public final class VersionedMigration extends DatabaseMigration {
    public final int kind;

    public VersionedMigration(int startVersion, int endVersion, int kind) {
        super(startVersion, endVersion);
        this.kind = kind;
    }

    @Override
    public void migrate(DatabaseHandle database) {
        IndexedMigration.upgradeToSchema(database, DatabaseSchemas.statementsFor(OperatorDataDatabase.class));
    }
}
