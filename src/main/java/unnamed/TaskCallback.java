/*
 * Callback with one method, onResult, which receives a MapCamera.
 */
package unnamed;

public interface TaskCallback {
    void onResult(MapCamera camera);
}
