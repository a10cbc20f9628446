package unnamed;

/**
 * What the workspace card last showed: mode 0 before the first render, then 1 auto replies, 2
 * manual, 3 hunt. override is the operator's filter choice for the current mode; a mode change
 * drops it.
 */
public final class RefreshState {
    public int mode;
    public Object override;

    public RefreshState() {
    }
}
