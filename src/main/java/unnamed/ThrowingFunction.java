package unnamed;

import java.io.IOException;

/**
 * Computes a value from AppServices; may fail with I/O errors or be interrupted.
 */
public interface ThrowingFunction {
    Object apply(AppServices services) throws IOException, InterruptedException;
}
