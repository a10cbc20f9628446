package unnamed;

/**
 * The schema steps of DatabaseConfig as the framework open helper calls them through a
 * PipeAdapter: create, upgrade (a downgrade arrives here too) and open. openedConnection is the
 * connection of the last open that completed.
 */
public class DatabaseCallbackHandler extends DatabaseConfig {
    public volatile DatabaseConnection openedConnection;

    public DatabaseCallbackHandler(DatabaseBuilder configuration, SchemaCallback openDelegate) {
        super(configuration, openDelegate);
    }

    public void onCreate(Database db) {
        createSchema(db);
    }

    public void onUpgrade(Database db, int oldVersion, int newVersion) {
        migrateSchema(db, oldVersion, newVersion);
    }

    public void onOpen(Database db) {
        openSchema(db);
    }
}
