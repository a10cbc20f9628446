package unnamed;

/**
 * One finding of the readiness checks. severity 3 needs action before operating; category 1 is a
 * radio setup issue, whose detail the operating card takes from the radio status instead of
 * message.
 */
public final class ReadinessIssue {
    public final int severity;
    public final int category;
    public final String message;

    public ReadinessIssue(int severity, int category, String message) {
        this.severity = severity;
        this.category = category;
        this.message = message == null ? "" : message;
    }

    @Override
    public String toString() {
        return "ReadinessIssue(severity=" + severity + ", category=" + category + ", message=" + message + ")";
    }
}
