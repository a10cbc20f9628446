/*
 * Single-method callback interface; run takes no arguments and returns nothing.
 */
package unnamed;

public interface Action {
    void run();
}
