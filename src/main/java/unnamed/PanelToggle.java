package unnamed;

/** A panel that a control opens and closes again. */
public interface PanelToggle {
    void toggle();
}
