package unnamed;

import java.util.Objects;

/**
 * The radio session's state as read in one consistent pass: the transport's connection state,
 * whether the session is active, ready and receiving, the committed receive sequence, the status
 * and profile reports, the last and active command tags, when the cache was read, the queue's
 * version, and whether the cache stayed unchanged during the read. Two equal values describe
 * the same state, so it serves as part of a cache key.
 */
public final class SearchCriteria {
    public final ConnectionState state;
    public final boolean active;
    public final boolean ready;
    public final boolean receiving;
    public final long committed;
    public final RadioStatus2 status;
    public final RadioStatus2 profile;
    public final String lastTag;
    public final String activeTag;
    public final long cacheTime;
    public final long queueVersion;
    public final boolean cacheStable;

    public SearchCriteria(ConnectionState state, boolean active, boolean ready, boolean receiving, long committed,
                          RadioStatus2 status, RadioStatus2 profile, String lastTag, String activeTag,
                          long cacheTime, long queueVersion, boolean cacheStable) {
        this.state = state;
        this.active = active;
        this.ready = ready;
        this.receiving = receiving;
        this.committed = committed;
        this.status = status;
        this.profile = profile;
        this.lastTag = lastTag;
        this.activeTag = activeTag;
        this.cacheTime = cacheTime;
        this.queueVersion = queueVersion;
        this.cacheStable = cacheStable;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof SearchCriteria)) {
            return false;
        }
        SearchCriteria that = (SearchCriteria) other;
        return active == that.active && ready == that.ready && receiving == that.receiving
                && committed == that.committed && cacheTime == that.cacheTime
                && queueVersion == that.queueVersion && cacheStable == that.cacheStable
                && Objects.equals(state, that.state) && Objects.equals(status, that.status)
                && Objects.equals(profile, that.profile) && Objects.equals(lastTag, that.lastTag)
                && Objects.equals(activeTag, that.activeTag);
    }

    @Override
    public int hashCode() {
        return Objects.hash(state, active, ready, receiving, committed, status, profile, lastTag, activeTag,
                cacheTime, queueVersion, cacheStable);
    }

    @Override
    public String toString() {
        return "SearchCriteria[state=" + state + ", active=" + active + ", ready=" + ready
                + ", receiving=" + receiving + ", committed=" + committed + ", lastTag=" + lastTag
                + ", activeTag=" + activeTag + ", cacheTime=" + cacheTime + ", queueVersion=" + queueVersion
                + ", cacheStable=" + cacheStable + "]";
    }
}
