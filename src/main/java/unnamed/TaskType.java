package unnamed;

/**
 * The kinds of background work that get an executor of their own in TaskExecutorRegistry, so that
 * slow network calls never hold up storage writes or radio commands. The label names the threads
 * and the diagnostics line, and stands in for a blank task name ("io" gives "io-task").
 */
public enum TaskType {
    IO("io", 1),
    NETWORK("network", 2),
    RADIO("radio", 1);

    public final String label;
    /** Threads of the executor; one keeps the tasks of a type in submission order. */
    public final int threads;

    TaskType(String label, int threads) {
        this.label = label;
        this.threads = threads;
    }
}
