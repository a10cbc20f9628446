package unnamed;

/**
 * The priority a task is submitted to the radio state thread with. RECOVERY is the owner reset
 * that follows an unplug (MainActivityBridge.resetRadioAfterUnplug), the only priority a caller
 * names so far.
 */
public enum TaskPriority {
    RECOVERY
}
