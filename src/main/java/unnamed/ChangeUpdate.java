package unnamed;

import java.util.function.UnaryOperator;

/**
 * One entry of the QSO queue's change log, worked out as AttemptUpdater does for its state: the
 * key's start counts the changes, its end is the time of the latest one (-1 when the clock
 * failed), its band says what changed, and active, once set, stays set; a timed ignore or a change
 * without a clock time sets it.
 */
public final class ChangeUpdate implements UnaryOperator<CacheKey> {
    public final long at;
    public final DecodeAction kind;

    public ChangeUpdate(long at, DecodeAction kind) {
        this.at = at;
        this.kind = kind;
    }

    @Override
    public final CacheKey apply(CacheKey previous) {
        return new CacheKey(previous.startTime + 1, at, kind,
                previous.active || kind == DecodeAction.TIMED_IGNORE || at < 0);
    }
}
