/*
 * Puts a finished source file in place of a target file with one Files.move call, asking first for
 * an atomic replacing move.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Moves a finished temporary file over its destination in one step. */
public final class FileMoves {
    private FileMoves() {
    }

    public static void replace(File source, File target) throws IOException {
        try {
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (java.nio.file.AtomicMoveNotSupportedException e) {
            // Reached only when the file system cannot move atomically; the move still replaces an
            // existing target, but not in one atomic step.
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
