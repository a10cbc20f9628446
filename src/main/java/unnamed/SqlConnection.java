package unnamed;

/**
 * An open database connection that compiles SQL into statements.
 */
public interface SqlConnection {
    SqlStatement prepare(String sql);
}
