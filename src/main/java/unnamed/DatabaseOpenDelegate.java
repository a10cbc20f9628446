package unnamed;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The schema of one Room database: the statements that create its tables, indices and views (its
 * own, or those DatabaseSchemas keeps for its class), the
 * version they belong to (the end of the last migration the builder registered for the
 * database's class, 1 without any) and an identity hash taken from the statements, so a changed
 * schema under an unchanged version is refused on open.
 */
public class DatabaseOpenDelegate extends SchemaCallback {
    private static final Pattern CREATED_NAME = Pattern.compile(
            "^\\s*CREATE\\s+(?:UNIQUE\\s+)?(TABLE|INDEX|VIEW|TRIGGER)\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?[`\"\\[]?([^`\"\\]\\s(]+)",
            Pattern.CASE_INSENSITIVE);

    public final Scheduler database;
    public final List<String> createStatements;

    /** Without statements of its own, the database gets its schema from DatabaseSchemas. */
    public DatabaseOpenDelegate(Scheduler database, String... createStatements) {
        this(database, createStatements.length > 0
                ? createStatements : DatabaseSchemas.statementsFor(database.getClass()), true);
    }

    private DatabaseOpenDelegate(Scheduler database, String[] createStatements, boolean resolved) {
        super(DatabaseBuilder.schemaVersionOf(database.getClass()), identityHash(database, createStatements), "");
        this.database = database;
        this.createStatements = Collections.unmodifiableList(new ArrayList<>(Arrays.asList(createStatements)));
    }

    /** Lower-case hex MD5 of the statements in order; a database without any hashes its class name. */
    public static String identityHash(Scheduler database, String... createStatements) {
        String text = createStatements.length == 0
                ? database.getClass().getName()
                : String.join(";", createStatements);
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(32);
            for (byte b : digest) {
                hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("MD5 is not available", e);
        }
    }

    /** The names the statements create, for one kind (TABLE, INDEX, VIEW or TRIGGER). */
    public final List<String> createdNames(String kind) {
        ArrayList<String> names = new ArrayList<>();
        for (String statement : createStatements) {
            Matcher matcher = CREATED_NAME.matcher(statement);
            if (matcher.find() && matcher.group(1).equalsIgnoreCase(kind)) {
                names.add(matcher.group(2));
            }
        }
        return names;
    }

    private boolean usesForeignKeys() {
        for (String statement : createStatements) {
            String upper = statement.toUpperCase(Locale.US);
            if (upper.contains("FOREIGN KEY") || upper.contains(" REFERENCES ")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreate(Database db) {
        for (String statement : createStatements) {
            DatabaseConfig.execSql(db, statement);
        }
    }

    @Override
    public void onOpen(Database db) {
        if (usesForeignKeys()) {
            DatabaseConfig.execSql(db, "PRAGMA foreign_keys = ON");
        }
    }

    /** Full-text sync triggers are dropped before a migration and made again by the schema. */
    @Override
    public void onPreMigrate(Database db) {
        ArrayList<String> triggers = new ArrayList<>();
        try (SqlStatement statement = db.prepare(
                "SELECT name FROM sqlite_master WHERE type = 'trigger' AND name LIKE 'room_fts_content_sync_%'")) {
            while (statement.moveNext()) {
                triggers.add(statement.getString(0));
            }
        }
        for (String trigger : triggers) {
            DatabaseConfig.execSql(db, "DROP TRIGGER IF EXISTS `" + trigger + "`");
        }
    }

    /** A migration must leave no row that breaks a foreign key. */
    @Override
    public void onPostMigrate(Database db) {
        if (!usesForeignKeys()) {
            return;
        }
        try (SqlStatement statement = db.prepare("PRAGMA foreign_key_check")) {
            if (statement.moveNext()) {
                throw new IllegalStateException("Foreign key violation in table " + statement.getString(0)
                        + " after migration.");
            }
        }
    }

    /** Every table the schema creates must be in the file. */
    @Override
    public PostTxRecovery createHelper(Database db) {
        for (String table : createdNames("TABLE")) {
            try (SqlStatement statement = db.prepare(
                    "SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ?")) {
                statement.bindString(1, table);
                if (!statement.moveNext()) {
                    return new PostTxRecovery(table + "\n Expected: table " + table + "\n Found: nothing", false);
                }
            }
        }
        return new PostTxRecovery(null, true);
    }

    @Override
    public void onDestructiveMigrate(Database db) {
        for (String view : createdNames("VIEW")) {
            DatabaseConfig.execSql(db, "DROP VIEW IF EXISTS `" + view + "`");
        }
        for (String table : createdNames("TABLE")) {
            DatabaseConfig.execSql(db, "DROP TABLE IF EXISTS `" + table + "`");
        }
    }

    @Override
    public void onValidate(Database db) {
        PostTxRecovery result = createHelper(db);
        if (!result.ok) {
            throw new IllegalStateException("Migration didn't properly handle: " + result.message);
        }
    }
}
