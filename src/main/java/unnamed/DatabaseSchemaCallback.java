package unnamed;

/**
 * The open delegate under the name some generated databases build it by; the schema steps are
 * DatabaseOpenDelegate's.
 */
public class DatabaseSchemaCallback extends DatabaseOpenDelegate {
    public DatabaseSchemaCallback(Scheduler database, String... createStatements) {
        super(database, createStatements);
    }
}
