/*
 * Single-method interface that reports whether its implementer is currently active.
 */
package unnamed;

public interface StatusCheck {
    boolean isActive();
}
