package unnamed;

/**
 * Saves a weather overlay switch: enabled is the state the user chose, completion re-enables the
 * switch (and reverts it when the save did not go through).
 */
public interface OverlaySaveListener {
    void onSave(boolean enabled, CheckedChangeConsumer completion);
}
