/*
 * Courtesy 73 is sent for NORMAL activity, and also when the kind is null.
 */
package app.belleto.app;

final class Rr73CompletionPolicy {
    private Rr73CompletionPolicy() { }

    static boolean shouldSendCourtesy73(ActivityKind activityKind) {
        return activityKind == null || activityKind == ActivityKind.NORMAL;
    }
}
