/*
 * Reacts to SQLite corruption reports from the open helper. It first makes the helper's delegate
 * wrap the reported database, then either only logs or closes and deletes files, depending on the
 * adapter's kind. Deletion uses deleteDatabaseIfNotMemory for each path.
 */
package unnamed;

import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;
import android.util.Pair;

import java.io.IOException;
import java.util.List;

/**
 * Handles SQLite corruption reports. With a forwarding adapter (kind 0) it only logs and keeps the files. In any
 * other mode it deletes the main database file or every attached one.
 */
public final class DatabaseCorruptionHandler implements DatabaseErrorHandler {
   public final PipeAdapter adapter;
   public final DatabaseOpenHelper store;

   public DatabaseCorruptionHandler(PipeAdapter adapter, DatabaseOpenHelper store) {
      this.adapter = adapter;
      this.store = store;
   }

   @Override
   public final void onCorruption(SQLiteDatabase database) {
      DatabaseOpenHelper store = this.store;
      Connection2 connection = store.delegate;
      // Replaces the cached wrapper when it is missing or wraps another database, so later logging
      // and closing act on the reported one.
      if (connection == null || !connection.database.equals(database)) {
         connection = new Connection2(database);
         store.delegate = connection;
      }

      switch (this.adapter.kind) {
         case 0:
            Log.e("BelleToDatabase", "Operator database corruption detected; source retained.");
            break;
         default:
            Log.e("SupportSQLite", "Corruption reported by sqlite on database: " + connection + ".path");
            SQLiteDatabase wrapped = connection.database;
            // A closed database cannot list its attached databases, so only its own path is
            // deleted.
            if (!wrapped.isOpen()) {
               String path = wrapped.getPath();
               if (path != null) {
                  PipeAdapter.deleteDatabaseIfNotMemory(path);
               }
               break;
            }

            List<Pair<String, String>> attached = null;
            try {
               try {
                  // Fetched before close because listing needs an open connection. On
                  // SQLiteException attached stays null, and the finally falls back to the main
                  // path.
                  attached = wrapped.getAttachedDbs();
               } catch (SQLiteException e) {
                  // falls back to deleting the main database file
               }

               try {
                  connection.close();
               } catch (IOException e) {
                  // the files are deleted regardless
               }
            } finally {
               // Deletion runs in finally, so the files go even when close throws something other
               // than IOException.
               if (attached != null) {
                  for (Pair<String, String> pair : attached) {
                     PipeAdapter.deleteDatabaseIfNotMemory(pair.second);
                  }
               } else {
                  String path = wrapped.getPath();
                  if (path != null) {
                     PipeAdapter.deleteDatabaseIfNotMemory(path);
                  }
               }
            }
            break;
      }
   }
}
