/*
 * Receives a work id and whether that work is throttleable.
 */
package unnamed;

public interface Callback
  {
    void onResult (WorkGenerationalId workId, boolean isThrottleable);
  }
