/*
 * Receives a list head and the index of one event in it.
 */
package unnamed;

public interface EventListener {
    void onEvent(ListHead sequence, int eventIndex);
}
