package unnamed;

import app.belleto.app.OperatorDataDatabase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One schema step of the operator database. The statements of the older versions are not kept, so
 * every step brings the file to the current schema of DatabaseSchemas: a table that is missing is
 * created, and a table that exists gets each missing column added. Rows already stored are kept;
 * the added columns start out null, which every non-key column of the schema allows. A later step
 * over the same file finds nothing left to do. kind tells the steps apart in logs.
 */
public final class IndexedMigration extends DatabaseMigration {
    private static final Pattern CREATE_TABLE = Pattern.compile(
            "^\\s*CREATE\\s+TABLE\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?[`\"\\[]?([^`\"\\]\\s(]+)[`\"\\]]?\\s*\\((.*)\\)\\s*$",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern COLUMN = Pattern.compile("^\\s*[`\"\\[]?([^`\"\\]\\s]+)[`\"\\]]?\\s+([A-Za-z]+)");

    public final int kind;

    public IndexedMigration(int startVersion, int endVersion, int kind) {
        super(startVersion, endVersion);
        this.kind = kind;
    }

    @Override
    public void migrate(DatabaseHandle database) {
        upgradeToSchema(database, DatabaseSchemas.statementsFor(OperatorDataDatabase.class));
    }

    /**
     * Brings the database to the given CREATE statements: missing tables (and indices, views and
     * triggers, which the schema writes with IF NOT EXISTS) are created, missing columns of
     * existing tables are added with their type.
     */
    public static void upgradeToSchema(Database database, String[] statements) {
        for (String statement : statements) {
            Matcher table = CREATE_TABLE.matcher(statement);
            if (!table.find()) {
                DatabaseConfig.execSql(database, statement);
                continue;
            }
            String name = table.group(1);
            Set<String> existing = columnsOf(database, name);
            if (existing.isEmpty()) {
                DatabaseConfig.execSql(database, statement);
                continue;
            }
            for (String definition : splitTopLevel(table.group(2))) {
                String upper = definition.trim().toUpperCase(Locale.US);
                // Table constraints name no new column.
                if (upper.startsWith("PRIMARY KEY") || upper.startsWith("FOREIGN KEY") || upper.startsWith("UNIQUE")
                        || upper.startsWith("CHECK") || upper.startsWith("CONSTRAINT")) {
                    continue;
                }
                Matcher column = COLUMN.matcher(definition);
                if (!column.find() || existing.contains(column.group(1).toLowerCase(Locale.US))) {
                    continue;
                }
                // NOT NULL and key clauses cannot be added to a table that has rows; the column
                // is added with its type alone.
                DatabaseConfig.execSql(database, "ALTER TABLE `" + name + "` ADD COLUMN `" + column.group(1) + "` "
                        + column.group(2));
            }
        }
    }

    /** The lower-case column names of a table, none when the table does not exist. */
    private static Set<String> columnsOf(Database database, String table) {
        HashSet<String> names = new HashSet<>();
        try (SqlStatement statement = database.prepare("PRAGMA table_info(`" + table + "`)")) {
            int nameColumn = -1;
            for (int i = 0; i < statement.getColumnCount(); i++) {
                if ("name".equals(statement.getColumnName(i))) {
                    nameColumn = i;
                }
            }
            while (statement.moveNext()) {
                names.add(statement.getString(nameColumn < 0 ? 1 : nameColumn).toLowerCase(Locale.US));
            }
        }
        return names;
    }

    /** The comma-separated parts of a column list, commas inside parentheses left alone. */
    private static ArrayList<String> splitTopLevel(String list) {
        ArrayList<String> parts = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < list.length(); i++) {
            char c = list.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (c == ',' && depth == 0) {
                parts.add(list.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(list.substring(start));
        return parts;
    }

    @Override
    public String toString() {
        return "IndexedMigration(" + startVersion + " -> " + endVersion + ", step " + kind + ")";
    }
}
