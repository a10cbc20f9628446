package unnamed;

/**
 * Where a station settings save reports back: the error sink (an ErrorSink) that hears of a
 * failed save and the executor (a TaskSink) that runs the waiting callback with the outcome, as
 * ActionConsumer's default kind reads them.
 */
public final class SettingsSaver {
    public final Object errorSink;
    public final Object executor;

    public SettingsSaver(ErrorSink errorSink, Object executor) {
        this.errorSink = errorSink;
        this.executor = executor;
    }
}
