package unnamed;

/**
 * A schema step of the activation location catalog; both steps end at version 3. The catalog's
 * abstract class is package-private in app.belleto.app, so its schema is found by name. The older
 * statements are not kept, so the step brings the file to the current schema: missing tables are
 * created and missing columns added, stored rows are kept. kind tells the steps apart in logs.
 */
public final class VersionMigration extends DatabaseMigration {
    private static final String DATABASE_CLASS = "app.belleto.app.ActivationLocationCatalogDatabase";

    public final int kind;

    public VersionMigration(int startVersion, int endVersion, int kind) {
        super(startVersion, endVersion);
        this.kind = kind;
    }

    @Override
    public void migrate(DatabaseHandle database) {
        Class<?> databaseClass;
        try {
            databaseClass = Class.forName(DATABASE_CLASS);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("missing " + DATABASE_CLASS, e);
        }
        IndexedMigration.upgradeToSchema(database, DatabaseSchemas.statementsFor(databaseClass));
    }
}
