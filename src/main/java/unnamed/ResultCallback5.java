/*
 * Single-method callback that receives a changed flag and a CheckedChangeConsumer status together.
 */
package unnamed;

public interface ResultCallback5 {
    void onResult(boolean changed, CheckedChangeConsumer status);
}
