package unnamed;

/**
 * A WorkManager scheduler (the system job scheduler, the in-process one): it is handed the work
 * that is due and told when work is cancelled. A limited scheduler can hold only a few jobs at a
 * time, so it is given only the work that is eligible to run now.
 */
public interface WorkScheduler {
    void schedule(WorkSpec... workSpecs);

    void cancel(String workSpecId);

    boolean isLimited();
}
