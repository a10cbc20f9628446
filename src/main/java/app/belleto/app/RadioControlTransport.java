package app.belleto.app;

import java.io.IOException;

/** Transport used by a {@link RadioController}. */
interface RadioControlTransport extends AutoCloseable {
    /** Write one complete already-framed protocol message. */
    void write(byte[] bytes) throws IOException;

    /** Read up to {@code length} bytes into {@code buffer}. */
    int read(byte[] buffer, int length) throws IOException;
    /**
     * This narrows AutoCloseable.close to throw no checked exception, so try-with-resources needs
     * no catch.
     */
    @Override
    void close();
}
