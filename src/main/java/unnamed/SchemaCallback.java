package unnamed;

/**
 * Abstract schema hooks, each taking the Database, for creation, opening, migration stages,
 * validation and building a PostTxRecovery helper; the constructor fixes a schema version and two
 * hash strings.
 */
public abstract class SchemaCallback {
    public SchemaCallback(int version, String identityHash, String legacyHash) {
        this.version = version;
        this.identityHash = identityHash;
        this.legacyHash = legacyHash;
    }

    public abstract void onCreate(Database db);

    public abstract void onOpen(Database db);

    public abstract void onPreMigrate(Database db);

    public abstract void onPostMigrate(Database db);

    public abstract PostTxRecovery createHelper(Database db);

    public abstract void onDestructiveMigrate(Database db);

    public abstract void onValidate(Database db);

    public final int version;

    public final String identityHash;
    public final String legacyHash;
}
