package unnamed;

/**
 * Every entry point passes the text unchanged to the same logger; the level names only say how
 * the caller sees the message.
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

    public void log(String str) {
        this.logger.log(str);
    }

    public void debug(String str) {
        this.logger.log(str);
    }

    public void warn(String str) {
        this.logger.log(str);
    }

    public void error(String str) {
        this.logger.log(str);
    }
}
