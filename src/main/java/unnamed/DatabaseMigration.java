package unnamed;

/**
 * One schema step of a Room database, from startVersion to endVersion. The builder chains the
 * registered steps into a path from the version on disk to the version the database declares.
 */
public abstract class DatabaseMigration {
    public final int startVersion;
    public final int endVersion;

    public DatabaseMigration(int startVersion, int endVersion) {
        this.startVersion = startVersion;
        this.endVersion = endVersion;
    }

    /** Runs inside the migration transaction, on the writable database. */
    public abstract void migrate(DatabaseHandle database);
}
