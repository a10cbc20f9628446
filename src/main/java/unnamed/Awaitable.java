/*
 * Declares one blocking await call, which may end early by throwing InterruptedException.
 */
package unnamed;

public interface Awaitable {
    void await() throws InterruptedException;
}
