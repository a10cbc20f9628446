package unnamed;

/**
 * One row of WorkManager's WorkSpec table: a piece of work with its worker class, data, timing,
 * constraints, retry policy and state. Most fields change as the work is enqueued, run and
 * retried; id, periodCount, generation and stopReason are fixed for a given row.
 */
public final class WorkSpec {
    /** Interval, flex and backoff values below these are raised to them by WorkManager. */
    public static final long MIN_PERIODIC_INTERVAL_MILLIS = 15L * 60L * 1000L;
    public static final long MIN_PERIODIC_FLEX_MILLIS = 5L * 60L * 1000L;

    public final String id;
    public CallsignRecord state;
    public String workerClassName;
    public String inputMergerClassName;
    public DataMap input;
    public DataMap output;
    public long initialDelay;
    public long intervalDuration;
    public long flexDuration;
    public WorkConstraints constraints;
    public int runAttemptCount;
    public PolicyHolder backoffPolicy;
    public long backoffDelayDuration;
    /** -1 until the work is first enqueued. */
    public long lastEnqueueTime;
    public long minimumRetentionDuration;
    /** -1 until a scheduler has taken the work. */
    public long scheduleRequestedAt;
    public boolean expedited;
    public WorkRequestMode outOfQuotaPolicy;
    public final int periodCount;
    public final int generation;
    /** Long.MAX_VALUE when no override is set. */
    public long nextScheduleTimeOverride;
    public int nextScheduleTimeOverrideGeneration;
    public final int stopReason;
    public String traceTag;
    public Boolean backOffOnSystemInterruptions;

    public WorkSpec(String id, CallsignRecord state, String workerClassName, String inputMergerClassName,
            DataMap input, DataMap output, long initialDelay, long intervalDuration, long flexDuration,
            WorkConstraints constraints, int runAttemptCount, PolicyHolder backoffPolicy,
            long backoffDelayDuration, long lastEnqueueTime, long minimumRetentionDuration,
            long scheduleRequestedAt, boolean expedited, WorkRequestMode outOfQuotaPolicy,
            int periodCount, int generation, long nextScheduleTimeOverride,
            int nextScheduleTimeOverrideGeneration, int stopReason, String traceTag,
            Boolean backOffOnSystemInterruptions) {
        this.id = id;
        this.state = state;
        this.workerClassName = workerClassName;
        this.inputMergerClassName = inputMergerClassName;
        this.input = input;
        this.output = output;
        this.initialDelay = initialDelay;
        this.intervalDuration = intervalDuration;
        this.flexDuration = flexDuration;
        this.constraints = constraints;
        this.runAttemptCount = runAttemptCount;
        this.backoffPolicy = backoffPolicy;
        this.backoffDelayDuration = backoffDelayDuration;
        this.lastEnqueueTime = lastEnqueueTime;
        this.minimumRetentionDuration = minimumRetentionDuration;
        this.scheduleRequestedAt = scheduleRequestedAt;
        this.expedited = expedited;
        this.outOfQuotaPolicy = outOfQuotaPolicy;
        this.periodCount = periodCount;
        this.generation = generation;
        this.nextScheduleTimeOverride = nextScheduleTimeOverride;
        this.nextScheduleTimeOverrideGeneration = nextScheduleTimeOverrideGeneration;
        this.stopReason = stopReason;
        this.traceTag = traceTag;
        this.backOffOnSystemInterruptions = backOffOnSystemInterruptions;
    }

    /** Periodic work has an interval; one-time work has none. */
    public boolean isPeriodic() {
        return intervalDuration != 0L;
    }

    /** Enqueued again after at least one failed run, so the backoff delay applies. */
    public boolean isBackedOff() {
        return state == CallsignRecord.ENQUEUED && runAttemptCount > 0;
    }

    /** True unless the constraints are the empty default, which every device meets at once. */
    public boolean hasConstraints() {
        WorkConstraints none = new WorkConstraints(new NetworkRequestSpec(null), NetworkType.NOT_REQUIRED,
                false, false, false, false, -1L, -1L, null);
        return !none.equals(constraints);
    }

    @Override
    public String toString() {
        return "{WorkSpec: " + id + "}";
    }
}
