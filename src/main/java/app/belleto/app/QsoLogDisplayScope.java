/*
 * Chooses which QSO count to display: the activation count for activities that require a
 * reference, otherwise the normal log count. Negative counts are shown as zero.
 */
package app.belleto.app;

final class QsoLogDisplayScope {
    enum Kind {
        ACTIVATION,
        NORMAL_LOG
    }

    private QsoLogDisplayScope() { }

    static Kind forActivity(ActivityKind activityKind) {
        // A null activity kind falls back to the normal log.
        return activityKind != null && activityKind.requiresReference()
                ? Kind.ACTIVATION
                : Kind.NORMAL_LOG;
    }

    static int displayCount(ActivityKind activityKind,
                            int activationCount,
                            int normalCount) {
        return forActivity(activityKind) == Kind.ACTIVATION
                ? Math.max(0, activationCount)
                : Math.max(0, normalCount);
    }
}
