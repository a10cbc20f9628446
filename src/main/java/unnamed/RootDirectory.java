/*
 * Wraps a single File in a final field set once at construction.
 */
package unnamed;

import java.io.File;

public final class RootDirectory {
    public final File file;

    public RootDirectory(File file) {
        this.file = file;
    }
}
