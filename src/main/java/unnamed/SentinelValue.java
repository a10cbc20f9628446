/*
 * A Node and Completion that always reports itself as a sentinel and never as detached.
 */
package unnamed;

public final class SentinelValue extends Node implements Completion {
    @Override public final SentinelValue self() { return this; }

    @Override public final boolean isSentinel() { return true; }

    @Override public final boolean isDetached() { return false; }
}
