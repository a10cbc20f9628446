package unnamed;

import java.io.File;

/** The reference data file that the local cache falls back to when its database is unavailable. */
public final class JsonFile {
    public final File file;

    public JsonFile(File file) {
        this.file = file;
    }
}
