/*
 * Declares an empty public class; instances have only Object's inherited behaviour.
 */
package unnamed;

public class CancelCallback {
}
