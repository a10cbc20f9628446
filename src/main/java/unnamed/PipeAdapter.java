/*
 * Forwards database lifecycle callbacks (configure, create, open, upgrade, downgrade), with kind
 * and target together deciding where they go: along a chain of PipeAdapters or to a
 * DatabaseCallbackHandler. At the end of a chain, each connection is wrapped in a
 * ConnectionWrapper before the handler sees it. A separate static helper deletes a database file
 * unless the name means an in-memory database or is blank.
 */
package unnamed;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;

public final class PipeAdapter {
    public final int schemaVersion;
    // 0 forwards every call to another PipeAdapter, 1 to a DatabaseCallbackHandler.
    public int kind;
    public Object target;

    /**
     * Copies the delegate's schema version, so every adapter in a chain reports the same version
     * as the one it forwards to.
     */
    public PipeAdapter(PipeAdapter delegate) {
        this(delegate.schemaVersion);
        this.kind = 0;
        this.target = delegate;
    }

    /**
     * Leaves kind at 0 and target null; the other two constructors set both.
     */
    public PipeAdapter(int schemaVersion) {
        this.schemaVersion = schemaVersion;
    }

    public PipeAdapter(DatabaseCallbackHandler handler, int schemaVersion) {
        this(schemaVersion);
        this.kind = 1;
        this.target = handler;
    }

    public static void deleteDatabaseIfNotMemory(String name) {
        if (!name.equalsIgnoreCase(":memory:")) {
            CharSequence charSequence = name;
            int length = charSequence.length() - 1;
            int length2 = name.length() - 1;
            int i = 0;
            boolean z = true;
            int i2 = length;
            int i3 = 0;
            // Scans inward from both ends to find the name without leading and trailing blanks: i
            // moves past blanks at the start, then i3 switches the scan to moving i2 back past
            // blanks at the end. For "  ", i runs past the end and the trimmed text is empty, so
            // nothing is deleted; " app.db " trims to app.db, so the file named by the untrimmed
            // string is deleted.
            while (i <= length2) {
                int i4;
                char charAt = charSequence.charAt(i3 == 0 ? i : i2);
                // Every char at or below the space character counts as blank, control characters
                // included.
                if (charAt < ' ' || charAt == ' ') {
                    i4 = 1;
                } else {
                    i4 = 0;
                }
                if (i3 == 0) {
                    if (i4 == 0) {
                        i3 = 1;
                    } else {
                        i++;
                    }
                } else if (i4 == 0) {
                    break;
                } else {
                    i2--;
                }
            }
            if (charSequence.subSequence(i, i2 + 1).toString().length() != 0) {
                z = false;
            }
            if (!z) {
                Log.w("SupportSQLite", "deleting the database file: ".concat(name));
                try {
                    SQLiteDatabase.deleteDatabase(new File(name));
                } catch (Exception e) {
                    // A failed delete is only logged, so this method never throws for it.
                    Log.w("SupportSQLite", "delete failed: ", e);
                }
            }
        }
    }

    public void onConfigure(DatabaseConnection connection) {
        // A kind-1 adapter ignores onConfigure, so a chain that ends at a handler configures
        // nothing.
        switch (kind) {
            case 0:
                ((PipeAdapter) target).onConfigure(connection);
                return;
            default:
                return;
        }
    }

    public final void onPrepare(DatabaseConnection connection) {
        // Nothing to do here.
    }

    public final void onCreate(DatabaseConnection connection) {
        int kind = this.kind;
        Object target = this.target;
        switch (kind) {
            case 0:
                ((PipeAdapter) target).onCreate(connection);
                return;
            default:
                ((DatabaseCallbackHandler) target).onCreate(new ConnectionWrapper(connection));
                return;
        }
    }

    public final void onDowngrade(DatabaseConnection connection, int oldVersion, int newVersion) {
        switch (kind) {
            case 0:
                ((PipeAdapter) target).onDowngrade(connection, oldVersion, newVersion);
                return;
            default:
                // The handler has no downgrade path: it receives onUpgrade with the versions as
                // given, for example old 5 and new 3.
                onUpgrade(connection, oldVersion, newVersion);
                return;
        }
    }

    public final void onOpen(DatabaseConnection connection) {
        int kind = this.kind;
        Object target = this.target;
        switch (kind) {
            case 0:
                ((PipeAdapter) target).onOpen(connection);
                return;
            default:
                {
                    DatabaseCallbackHandler handler = (DatabaseCallbackHandler) target;
                    handler.onOpen(new ConnectionWrapper(connection));
                    // The raw connection is stored only after the handler's onOpen returns; if
                    // onOpen throws, openedConnection keeps its old value.
                    handler.openedConnection = connection;
                    return;
                }
        }
    }

    public final void onUpgrade(DatabaseConnection connection, int oldVersion, int newVersion) {
        int kind = this.kind;
        Object target = this.target;
        switch (kind) {
            case 0:
                ((PipeAdapter) target).onUpgrade(connection, oldVersion, newVersion);
                return;
            default:
                ((DatabaseCallbackHandler) target).onUpgrade(new ConnectionWrapper(connection), oldVersion, newVersion);
                return;
        }
    }
}
