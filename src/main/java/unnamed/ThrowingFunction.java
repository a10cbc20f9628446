package unnamed;

import java.io.IOException;

/**
 * Computes a value from RuntimeServiceHub; may fail with I/O errors or be interrupted.
 */
public interface ThrowingFunction {
    Object apply(RuntimeServiceHub services) throws IOException, InterruptedException;
}
