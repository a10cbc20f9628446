package unnamed;

import java.io.File;
import java.io.FileFilter;

/**
 * File pickers of the app's files folder. Kind 3 takes the rotated archives of the diagnostic log
 * (belleto-diagnostic.log.1 and on, as DiagnosticLog.archiveFile names them), which the
 * diagnostics bundle adds after the current log.
 */
public final class FileFilters implements FileFilter {
    public final int kind;

    public FileFilters(int kind) {
        this.kind = kind;
    }

    @Override
    public boolean accept(File file) {
        if (kind != 3) {
            throw new IllegalStateException("FileFilters kind " + kind + " is not defined");
        }
        return file.isFile() && file.getName().matches("belleto-diagnostic\\.log\\.[0-9]+");
    }
}
