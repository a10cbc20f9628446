package unnamed;

/**
 * Receives the parsed result of an activity started for a result.
 */
public interface ResultCallback {
    void onResult(Object result);
}
