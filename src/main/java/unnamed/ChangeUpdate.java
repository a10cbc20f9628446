package unnamed;

import java.util.function.UnaryOperator;

/**
 * One entry of the QSO queue's change log: the key's start counts the changes, its end is the time
 * of the latest one (-1 when the clock failed), its band says what changed, and active marks that a
 * change happened since the initial key.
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
        return new CacheKey(previous.startTime + 1, at, kind, true);
    }
}
