package unnamed;

import java.util.LinkedHashSet;

/**
 * The live spot stream's observers, in the order they were added, and the stream state they were
 * last told of. The stream reads state back as its current state when it starts streaming.
 */
public final class ObserverRegistry {
    public final LinkedHashSet observers = new LinkedHashSet();
    public volatile Object state;
}
