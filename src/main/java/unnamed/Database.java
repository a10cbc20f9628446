package unnamed;

/**
 * Minimal database handle. Closing goes through AutoCloseable.
 */
public interface Database extends AutoCloseable {
   SqlStatement compileStatement(String sql);

   boolean isOpen();
}
