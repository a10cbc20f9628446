/*
 * An abstract subclass of ResourceOwner that declares no members of its own.
 */
package unnamed;

public abstract class AbstractHandler extends ResourceOwner {
}
