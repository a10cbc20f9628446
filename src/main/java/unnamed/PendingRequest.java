package unnamed;

/**
 * One column of a table as PRAGMA table_info reports it: name, declared type, NOT NULL, position
 * in the primary key (0 when not part of it), default value text and where the description came
 * from.
 */
public record PendingRequest(
        String name,
        String type,
        boolean notNull,
        int primaryKeyPosition,
        String defaultValue,
        int createdFrom) {
}
