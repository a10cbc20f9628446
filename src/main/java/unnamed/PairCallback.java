/*
 * Callback that receives an event owner together with a lifecycle event.
 */
package unnamed;

public interface PairCallback {
    void onResult(EventOwner eventOwner, LifecycleEvent lifecycleEvent);
}
