package unnamed;

import android.widget.Button;

/**
 * The operating card's action buttons. They are made once with the screen and kept across
 * renders: each render re-labels, re-enables and re-places the same views.
 */
public final class OperatorButtons {
    /** Start CQ, or Stop CQ while CQ runs or is under review. */
    public final Button cq;
    public final Button stopQso;
    /** Answers the selected caller. */
    public final Button answer;
    /** Resumes a suspended QSO. */
    public final Button resume;
    /** Logs the current QSO. */
    public final Button log;

    public OperatorButtons(Button cq, Button stopQso, Button answer, Button resume, Button log) {
        this.cq = cq;
        this.stopQso = stopQso;
        this.answer = answer;
        this.resume = resume;
        this.log = log;
    }
}
