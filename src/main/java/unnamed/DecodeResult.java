package unnamed;

import java.util.Map;

/**
 * What one decode batch did to the QSO queue: stations added, stations heard again, new replies
 * to us, the queue sizes afterwards (CQ callers, replies, all entries), per-call details of the
 * changes, and the metadata of the batch's spots.
 */
public final class DecodeResult {
    public final int added;
    public final int repeated;
    public final int newReplies;
    public final int cqCount;
    public final int replyCount;
    public final int entryCount;
    public final Map details;
    public final SpotMetadata metadata;

    public DecodeResult(int added, int repeated, int newReplies, int cqCount, int replyCount, int entryCount,
                        Map details, SpotMetadata metadata) {
        this.added = added;
        this.repeated = repeated;
        this.newReplies = newReplies;
        this.cqCount = cqCount;
        this.replyCount = replyCount;
        this.entryCount = entryCount;
        this.details = details;
        this.metadata = metadata;
    }
}
