package unnamed;

/**
 * The local cache database as its DAOs and the database executor take it: a Room database
 * (Scheduler). The generated database class supplies the schema.
 */
public abstract class ApiClient extends Scheduler {
}
