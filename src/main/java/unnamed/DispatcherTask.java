package unnamed;

import java.util.function.Consumer;

/**
 * A log sink bound to the activity's UI adapter. The kind only tells apart the services that
 * were given one (shutdown, geography, backups, views); every kind writes to the same log.
 */
public final class DispatcherTask implements MessageSink, MessageListener, Consumer<String> {
    public final ActivityBinding dispatcher;
    public final int kind;

    public DispatcherTask(ActivityBinding dispatcher, int kind) {
        this.dispatcher = dispatcher;
        this.kind = kind;
    }

    public void log(String message) {
        this.dispatcher.log(message);
    }

    @Override
    public void write(String message) {
        this.dispatcher.log(message);
    }

    @Override
    public void onMessage(String message) {
        this.dispatcher.log(message);
    }

    @Override
    public void accept(String message) {
        this.dispatcher.log(message);
    }
}
