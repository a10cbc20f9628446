/*
 * Passes an SQLiteStatement to SqliteStatementBinder and keeps the same statement in a field,
 * exposing it as a CatalogWriter.
 */
package unnamed;

import android.database.sqlite.SQLiteStatement;

public final class SqliteStatementWrapper extends SqliteStatementBinder implements
                                                          CatalogWriter
  {
    public final SQLiteStatement statement;

    public SqliteStatementWrapper (SQLiteStatement statement)
      {
        super(statement);
        this.statement = statement;
      }

  }
