package unnamed;

/**
 * Plain mutable holder; nothing keeps min at or below max.
 */
public final class ProgressState {
    public boolean enabled;
    public int max;
    public int min;
}
