package unnamed;

/**
 * Where a waiting callback is handed to run (SettingsSaver.executor): ActionConsumer's default
 * kind gives it the CallbackTask that delivers a save outcome.
 */
public interface TaskSink {
    void accept(Runnable task);
}
