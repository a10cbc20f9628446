package unnamed;

import java.util.function.Predicate;

/**
 * Picks queued entries to drop, by kind. Kind 9 matches a queued TX offset lock change (a phase-2
 * PhaseInfo): turning the lock off supersedes the lock changes still waiting, so they are dropped
 * before the new state is queued.
 */
public final class CallsignFilter implements Predicate<Object> {
    public final int kind;

    public CallsignFilter(int kind) {
        this.kind = kind;
    }

    @Override
    public boolean test(Object entry) {
        switch (kind) {
            case 9:
                return entry instanceof PhaseInfo && ((PhaseInfo) entry).phase == 2;
            default:
                throw new IllegalStateException("CallsignFilter kind " + kind + " is not a filter");
        }
    }
}
