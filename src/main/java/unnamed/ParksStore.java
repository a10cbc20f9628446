package unnamed;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Finds the global parks table inside one directory, and holds helpers for moving old files aside
 * and for decoding request parameters.
 */
public final class ParksStore {
    static final String PARKS_FILE_NAME = "pota-parks-GLOBAL.tsv";
    public final File directory;

    public ParksStore(File directory) {
        this.directory = directory;
    }

    /**
     * Moves the file to a ".migrated" sibling.
     * Returns true if the file was moved or did not exist; false if it could not be moved.
     * Prefers an atomic move, falling back to a plain move when atomic moves are not supported.
     */
    public static boolean migrateAside(File file) {
        if (!file.exists()) return true;
        // The target keeps the same parent and name with ".migrated" appended, so an earlier
        // migrated copy is overwritten.
        File migrated = new File(file.getParentFile(), file.getName() + ".migrated");
        try {
            try {
                Files.move(file.toPath(), migrated.toPath(),
                        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                return true;
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(file.toPath(), migrated.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * URL-decodes the trimmed value as UTF-8; null becomes an empty string.
     */
    public static String decodeParam(String value) {
        try {
            return URLDecoder.decode(
                    value == null ? "" : value.trim(), StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException impossibleForUtf8) {
            return "";
        }
    }

    /**
     * A new File is built on every call, and nothing checks that it exists.
     */
    public File getParksFile() {
        return new File(directory, PARKS_FILE_NAME);
    }

}
