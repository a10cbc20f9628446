package unnamed;

/**
 * Adds nothing to Callback; as a concrete class it relies on Callback needing no method bodies.
 */
public final class NoOpCallback implements Callback
{
}
