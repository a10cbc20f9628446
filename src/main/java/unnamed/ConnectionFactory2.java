/*
 * Looks up a database by name on each create call and, in mode 0, restricts it to read-only
 * queries.
 */
package unnamed;

public final class ConnectionFactory2 implements ResultSource {
    public final int mode;
    public final RadioRegistry database;
    public final String name;

    public ConnectionFactory2(RadioRegistry factory, String name, int mode) {
        this.mode = mode;
        this.database = factory;
        this.name = name;
    }

    @Override
    public final Object create() {
        Database databaseCreate = this.database.lookup(this.name);
        switch (this.mode) {
            case 0:
                {
                    // query_only makes SQLite reject writes on this connection; every other mode
                    // returns it writable.
                    DatabaseConfig.execSql(databaseCreate, "PRAGMA query_only = 1");
                    break;
                }
            default:
                break;
        }
        return databaseCreate;
    }
}
