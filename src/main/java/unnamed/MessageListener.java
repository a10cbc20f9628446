/*
 * Single-method callback that is handed a message as a string.
 */
package unnamed;

public interface MessageListener {

    void onMessage(String message);
}
