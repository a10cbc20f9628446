/*
 * ServiceHook implementation that keeps a reference to one SpotHandler.
 */
package unnamed;

public final class ServiceBinder implements ServiceHook {
    public final SpotHandler source;

    public ServiceBinder(SpotHandler spotHandler) {
        this.source = spotHandler;
    }

}
