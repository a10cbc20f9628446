package unnamed;

/**
 * Minimal database handle. Closing goes through AutoCloseable.
 */
public interface Database extends AutoCloseable, SqlConnection {
   SqlStatement compileStatement(String sql);

   boolean isOpen();

   /** Prepares sql for binding and stepping through its rows. */
   @Override
   SqlStatement prepare(String sql);

   /** prepare under the name the generated statement tasks call it by. */
   default SqlStatement F(String sql) {
      return prepare(sql);
   }

   /** A statement without parameters, ready to step, as the schema checks read PRAGMA rows. */
   default SqlStatement query(String sql) {
      return prepare(sql);
   }
}
