package unnamed;

import java.util.function.Consumer;

/**
 * Hands each log line to the activity's UI adapter, for the services that take a plain
 * Consumer of text as their log.
 */
public final class DispatcherLog implements Consumer<String> {
    public final ActivityBinding dispatcher;
    public final int kind;

    public DispatcherLog(ActivityBinding dispatcher, int kind) {
        this.dispatcher = dispatcher;
        this.kind = kind;
    }

    @Override
    public void accept(String message) {
        this.dispatcher.log(message);
    }
}
