package unnamed;

/**
 * Receives the outcome of a profile install: a result code with its data, and diagnostic notes.
 */
public interface StatusCallback {
    void onResultReceived(int code, Object data);

    void logDiagnostic();
}
