package unnamed;

/** Redraws the radio controls after their lock or state changed. */
public interface RadioRefresh {
    void refresh();
}
