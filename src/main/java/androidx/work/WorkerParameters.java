package androidx.work;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * What WorkManager hands a worker when it builds one: the work's id, its tags and how often it has
 * been attempted before.
 */
public final class WorkerParameters {
    public final UUID mId;
    public final Set<String> mTags;
    public final int mRunAttemptCount;
    public final int mGeneration;

    public WorkerParameters(UUID id, Set<String> tags, int runAttemptCount, int generation) {
        this.mId = id;
        // A copy, so later changes to the caller's set do not reach the running worker.
        this.mTags = Collections.unmodifiableSet(new HashSet<>(tags));
        this.mRunAttemptCount = runAttemptCount;
        this.mGeneration = generation;
    }

    public UUID getId() {
        return mId;
    }

    public Set<String> getTags() {
        return mTags;
    }

    public int getRunAttemptCount() {
        return mRunAttemptCount;
    }

    public int getGeneration() {
        return mGeneration;
    }
}
