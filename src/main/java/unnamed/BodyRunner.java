package unnamed;

import java.io.FileNotFoundException;
import java.io.SyncFailedException;

/** A job that runs once and reports what it did as text (TaskRunner2 kinds 0 and 22). */
public interface BodyRunner {
    String runAndReport() throws FileNotFoundException, SyncFailedException;
}
