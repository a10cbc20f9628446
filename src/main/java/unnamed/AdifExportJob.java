package unnamed;

import java.io.File;
import java.util.ArrayList;

/**
 * One ADIF export: writes the export files and returns them, or throws when the export fails.
 */
public interface AdifExportJob {
    ArrayList<File> run() throws Exception;
}
