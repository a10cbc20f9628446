package unnamed;

/**
 * A context key made by number. Keys compare by identity, so each static instance (such as
 * ContextKeyElement.key, kind 27) is a key of its own; kind only names it in diagnostics.
 */
public final class Frame implements ContextKey {
    public final int kind;

    public Frame(int kind) {
        this.kind = kind;
    }

    @Override
    public final String toString() {
        return "ContextKey#" + kind;
    }
}
