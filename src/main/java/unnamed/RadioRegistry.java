/*
 * Looks up a Database by string key and reports readiness.
 */
package unnamed;

public interface RadioRegistry {
    Database lookup(String key);

    boolean isReady();
}
