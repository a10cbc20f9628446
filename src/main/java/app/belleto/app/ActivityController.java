/*
 * Keeps the current activity session, falling back to the normal session whenever a null or
 * inactive one is supplied, and refuses to start an activation or select normal operation while
 * one is still active.
 */
package app.belleto.app;

/** UI-free activity session state holder. */
final class ActivityController {
    private ActivitySession current;

    ActivityController(ActivitySession initial) {
        current = initial != null && initial.isActive() ? initial : ActivitySession.normal();
    }

    ActivitySession current() {
        return current;
    }

    ActivitySession start(ActivityKind kind, String reference, long nowMillis, String sessionId) {
        if (current.isActive()) {
            throw new IllegalStateException(
                    "End the active " + current.kind.label + " activation first");
        }
        current = ActivitySession.start(kind, reference, nowMillis, sessionId);
        return current;
    }

    ActivitySession end(long nowMillis) {
        // end is applied to whichever session is current, active or not; the ended copy goes to
        // the caller while the controller reverts to normal.
        ActivitySession ended = current.end(nowMillis);
        current = ActivitySession.normal();
        return ended;
    }

    void restore(ActivitySession session) {
        current = session != null && session.isActive() ? session : ActivitySession.normal();
    }

    void selectNormal() {
        if (current.isActive()) {
            throw new IllegalStateException("End the active activation first");
        }
        current = ActivitySession.normal();
    }
}
