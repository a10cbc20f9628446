package unnamed;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Builds a one-time work request for a Worker class: a fresh id, a WorkSpec row with WorkManager's
 * defaults (no constraints, exponential backoff of 30 seconds) and the worker's class name as tag.
 * Callers change spec in place before build().
 */
public final class RequestBuilder {
    /** WorkManager keeps a retry's backoff between these bounds. */
    public static final long MIN_BACKOFF_MILLIS = 10_000L;
    public static final long MAX_BACKOFF_MILLIS = 5L * 60L * 60L * 1000L;
    public static final long DEFAULT_BACKOFF_MILLIS = 30_000L;

    public UUID id;
    public WorkSpec spec;
    public final Set<String> tags = new LinkedHashSet<>();

    public RequestBuilder(Class<?> workerClass) {
        this.id = UUID.randomUUID();
        this.spec = newSpec(id.toString(), workerClass.getName());
        tags.add(workerClass.getName());
    }

    private static WorkSpec newSpec(String id, String workerClassName) {
        WorkConstraints none = new WorkConstraints(new NetworkRequestSpec(null), NetworkType.NOT_REQUIRED,
                false, false, false, false, -1L, -1L, new LinkedHashSet());
        // The input merger is WorkManager's default (the workspec row requires a name); a one-time
        // request merges no inputs.
        return new WorkSpec(id, CallsignRecord.ENQUEUED, workerClassName, "androidx.work.OverwritingInputMerger",
                DataMap.EMPTY, DataMap.EMPTY,
                0L, 0L, 0L, none, 0, PolicyHolder.EXPONENTIAL, DEFAULT_BACKOFF_MILLIS, -1L, 0L, -1L, false,
                WorkRequestMode.RUN_AS_NON_EXPEDITED_WORK_REQUEST, 0, 0, Long.MAX_VALUE, 0, -256, null, null);
    }

    /** The delay before the first retry; each further retry grows it by the spec's backoff policy. */
    public RequestBuilder setBackoffDelay(long duration, TimeUnit unit) {
        long millis = unit.toMillis(duration);
        spec.backoffDelayDuration = Math.max(MIN_BACKOFF_MILLIS, Math.min(MAX_BACKOFF_MILLIS, millis));
        return this;
    }

    /** Holds the request back for the given number of minutes after it is enqueued. */
    public RequestBuilder setMode(long minutes) {
        spec.initialDelay = TimeUnit.MINUTES.toMillis(minutes);
        return this;
    }

    public RequestBuilder addTag(String tag) {
        tags.add(tag);
        return this;
    }

    /** Hands out the request and starts a new id, so the builder can build another one. */
    public QueuedRequest build() {
        QueuedRequest request = new QueuedRequest(id, spec, new LinkedHashSet<>(tags));
        WorkSpec built = spec;
        id = UUID.randomUUID();
        spec = new WorkSpec(id.toString(), built.state, built.workerClassName, built.inputMergerClassName,
                built.input, built.output, built.initialDelay, built.intervalDuration, built.flexDuration,
                built.constraints, built.runAttemptCount, built.backoffPolicy, built.backoffDelayDuration,
                built.lastEnqueueTime, built.minimumRetentionDuration, built.scheduleRequestedAt, built.expedited,
                built.outOfQuotaPolicy, built.periodCount, built.generation, built.nextScheduleTimeOverride,
                built.nextScheduleTimeOverrideGeneration, built.stopReason, built.traceTag,
                built.backOffOnSystemInterruptions);
        return request;
    }
}
