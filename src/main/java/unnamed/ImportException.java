package unnamed;

import java.io.IOException;

/**
 * A QRZ request or import failure. kind says what went wrong, and so whether a retry can help:
 * 1 TRANSIENT, 2 AUTHENTICATION, 3 DUPLICATE, 4 PERMANENT, 5 MALFORMED, 6 LOCAL_DATA. Only kind 1
 * is retried.
 */
public final class ImportException extends IOException {
    public final int kind;

    public ImportException(int kind, String message) {
        super(message);
        this.kind = kind;
    }

    public ImportException(int kind, String message, Throwable cause) {
        super(message, cause);
        this.kind = kind;
    }
}
