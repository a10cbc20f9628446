/*
 * Click listener that casts the logbook view's presenter to ActivityBinding and has it launch the
 * activation group's entries under the "activity" key.
 */
package unnamed;

import android.view.View;

public final class ActivityLauncherListener implements View.OnClickListener {
    public final int variant;
    public final LogbookView logbookView;
    public final ActivationGroup activationGroup;

    public ActivityLauncherListener(LogbookView logbookView, ActivationGroup activationGroup, int i) {
        this.variant = i;
        this.logbookView = logbookView;
        this.activationGroup = activationGroup;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View it) {
        int i = this.variant;
        ActivationGroup activationGroup = this.activationGroup;
        LogbookView logbookView = this.logbookView;
        // Both branches make the same launch call, so the variant passed to the constructor does
        // not change what a click does.
        switch (i) {
            case 0:
                ((ActivityBinding) logbookView.presenter).launch(activationGroup.entries, "activity");
                return;
            default:
                ((ActivityBinding) logbookView.presenter).launch(activationGroup.entries, "activity");
                return;
        }
    }
}
