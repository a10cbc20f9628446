package unnamed;

import java.util.List;

/**
 * Outcome of a sweep, tune or lookup run: a result code, the value it produced and its message.
 * The code reads as status, code or kind, the value as value, found or items, and the message as
 * message or detail, under the names each caller uses.
 */
public final class SweepResult {
    public final int status;
    public final int code;
    public final int kind;
    public final Object value;
    public final Object found;
    public final Object items;
    public final Object message;
    public final Object detail;
    // Set for a sweep run: the plan it ran and the points measured so far.
    public final SweepPlan plan;
    public final List points;

    public SweepResult(int code, Object value, Object message) {
        this.status = code;
        this.code = code;
        this.kind = code;
        this.value = value;
        this.found = value;
        this.items = value;
        this.message = message;
        this.detail = message;
        this.plan = null;
        this.points = null;
    }

    /** A result that carries only its code and message text. */
    public SweepResult(int code, String message, short unused) {
        this(code, null, message);
    }

    public SweepResult(SweepPlan plan, List points, int code, String message) {
        this.status = code;
        this.code = code;
        this.kind = code;
        this.value = points;
        this.found = points;
        this.items = points;
        this.message = message;
        this.detail = message;
        this.plan = plan;
        this.points = points;
    }
}
