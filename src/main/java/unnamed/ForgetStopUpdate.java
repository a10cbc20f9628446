/*
 * Applies the outcome of a ClubLog forget or stop request to its panel, ignoring outcomes that no
 * longer match the panel's pending request.
 */
package unnamed;

import app.belleto.app.R;

public final class ForgetStopUpdate implements Runnable {
    public final ClubLogPanel owner;
    public final Object token;
    public final boolean success;
    public final boolean forget;

    public ForgetStopUpdate(ClubLogPanel owner, Object token, boolean success, boolean forget) {
        this.owner = owner;
        this.token = token;
        this.success = success;
        this.forget = forget;
    }

    @Override
    public final void run() {
        ClubLogPanel owner = this.owner;
        Object token = this.token;
        boolean success = this.success;
        boolean forget = this.forget;
        // The identity comparison with the pending key drops late results. On failure, the forget
        // text appears only if forget was requested and uploads are now disabled.
        if (owner.pendingKey == token && token != null) {
            if (success) owner.refreshStatus();
            else owner.statusView.setText(forget && !owner.clubLog.uploadStatus.enabled ? R.string.clublog_forget_failed : R.string.clublog_stop_failed);
        }
    }

}
