package unnamed;

/**
 * What the QSO handoff may do on its own, by the QSO automation level the settings hold
 * ("qso_automation_level"): NONE answers no caller by itself, ASSISTED answers waiting callers,
 * FULL works callers and then repeats CQ. The level is read at every question, so a change in
 * the settings applies to the next handoff.
 */
public final class AutoSequencer {
    public final RuntimeServiceHub automation;

    public AutoSequencer(RuntimeServiceHub automation) {
        this.automation = automation;
    }

    public boolean isEnabled() {
        return automation.loadAutomationLevel() != OperatingMode.NONE;
    }

    public boolean canReply() {
        return automation.loadAutomationLevel() != OperatingMode.NONE;
    }

    public boolean canResumeCq() {
        return automation.loadAutomationLevel() == OperatingMode.FULL;
    }
}
