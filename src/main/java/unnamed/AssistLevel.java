package unnamed;

/**
 * How far the app runs QSOs on its own, in the order of the station-setup slider: NONE answers one
 * caller, ASSISTED keeps replying within a QSO, FULL works callers and repeats CQ.
 */
public enum AssistLevel {
    NONE, ASSISTED, FULL;
}
