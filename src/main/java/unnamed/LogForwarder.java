package unnamed;

/**
 * All three entry points pass the text unchanged to the same logger.
 */
public final class LogForwarder implements MessageSink, MessageListener {
    public final ActivityBinding logger;
    public final int kind;
    public LogForwarder(ActivityBinding logger, int kind) {
        this.logger = logger;
        this.kind = kind;
    }

    @Override
    public void write(String str) {
        this.logger.log(str);
    }

    @Override
    public void onMessage(String str) {
        this.logger.log(str);
    }

    public void forward(String str) {
        this.logger.log(str);
    }
}
