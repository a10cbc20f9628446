/*
 * Abstract callback receiving one LinkedEntry per handle call.
 */
package unnamed;

public abstract class EventHandler {
    public abstract void handle(LinkedEntry event);
}
