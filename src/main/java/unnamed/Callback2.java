/*
 * Two-way callback: deliver accepts a value, receive returns one for a context.
 */
package unnamed;

public interface Callback2 {
    void deliver(Object value);

    Object receive(CallContext context);
}
