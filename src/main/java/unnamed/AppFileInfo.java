package unnamed;

import java.io.File;

/**
 * A staged backup file: written first to temp, then moved atomically to target once verified.
 */
public final class AppFileInfo {
    public final File temp;
    public final File target;

    public AppFileInfo(File temp, File target) {
        this.temp = temp;
        this.target = target;
    }
}
