/*
 * Runnable that starts an activation after the start form is confirmed and saves the program
 * defaults. It first drops out silently if the request is stale. It then refuses to start while a
 * QSO, a transmission or another activation is active. When allowed, it backs up the log, runs the
 * activation work on the settings task runner and saves the per-program defaults. onSaved runs
 * last.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class SaveActivationTask implements Runnable {

    public final ResourceCloser context;
    /**
     * Compared with the context's close count at run time; a mismatch means the form was closed
     * after this task was built.
     */
    public final int generation;
    public final ConditionSupplier guard;
    public final OperatingMode session;
    public final ProgramId program;
    public final List items;
    public final boolean potaAutoSpot;
    public final boolean potaAdifComment;
    public final StatusFlags defaults;
    public final ActivationHelper saveFlags;
    public final CallbackTask onSaved;

    public SaveActivationTask(
            ResourceCloser context,
            int generation,
            ConditionSupplier guard,
            OperatingMode session,
            ProgramId program,
            List items,
            boolean potaAutoSpot,
            boolean potaAdifComment,
            StatusFlags defaults,
            ActivationHelper saveFlags,
            CallbackTask onSaved
    ){
        this.context = context;
        this.generation = generation;
        this.guard = guard;
        this.session = session;
        this.program = program;
        this.items = items;
        this.potaAutoSpot = potaAutoSpot;
        this.potaAdifComment = potaAdifComment;
        this.defaults = defaults;
        this.saveFlags = saveFlags;
        this.onSaved = onSaved;
    }

    @Override
    public final void run() {
        // The program defaults are saved through the screen's binding (setQrzDefault and friends).
        ActivityBinding activationStartController = this.context.owner;
        var app = this.context.secondary;
        // Any of three stale conditions returns without a message: the close count moved on, the
        // guard flag is off, or the automation level no longer matches this task's session.
        if (this.generation != context.closeCount
                || !((AtomicBoolean) guard.source).get()
                || ((MainActivityBridge) context.owner.bridge).activity.settings.loadAutomationLevel() != this.session) {
            return;
        }

        ActivationController activationController = ((MainActivityBridge) app.primary).activity.activationController;
        MainActivityBridge activity = (MainActivityBridge)activationController.host;
        if (activationController.rejectIfBusy()) {
            return;
        }
        AppSupport appSupport = (AppSupport) activationController.context;
        boolean active = activity.activity.qsoSession.isInProgress() || activity.activity.qsoSession.isActive();
        boolean busy = ((TxAudioHost) activity.activity.components.txHost).isBusy();
        StartCheck check;
        // An active or in-progress QSO, or a busy transmit host, fails the check first. An active
        // activation fails it next, with its program name in the message.
        if (!active && !busy) {
            Activation current = ((NetworkClockSync) appSupport.primary).getSnapshot();
            if (current.isActive()) {
                check = StartCheck.failed("End the active " + current.programName() + " activation first.");
            } else {
                check = new StartCheck(current, "");
            }
        } else {
            check = StartCheck.failed("Finish or end the current QSO before changing activity.");
        }
        String error = check.message;
        if (!check.isAllowed()) {
            // A failed check with an empty message returns without logging.
            if (!error.isEmpty()) {
                activity.logMessage(error);
            }
            return;
        }

        Activation activation = ((ActivityBinding) activity.activity.components.activations).currentActivation();
        activity.saveLastCall(activation.programKey, activation.reference);
        // The backup is made before any new activation state is written.
        activity.activity.backupManager.createBackup("pre-activity-start", false);

        long startMillis = activity.getClockMillis();
        ArrayList normalizedRequirements = new ArrayList(items.size());
        // Items are copied through addNextNonNull into a new list, then wrapped unmodifiable so
        // the worker's list cannot change under it.
        for (Iterator iterator = items.iterator(); iterator.hasNext();) {
            CodeUtils.addNextNonNull(iterator, normalizedRequirements);
        }

        List requiredWork = Collections.unmodifiableList(normalizedRequirements);
        ActivationCallable worker = new ActivationCallable(
                activationController,
                program,
                requiredWork,
                startMillis,
                potaAdifComment,
                defaults
        );

        // The controller is marked active before the work is submitted. The two result handlers
        // are built from the same controller and flag and differ only by mode.
        activationController.active = true;
        activity.logMessage("Saving activation setup\u2026");
        ((SettingsTaskRunner) activationController.detail).execute(
                "activation-start",
                worker,
                new ActivationResultHandler(activationController, potaAutoSpot, 0),
                new ActivationResultHandler(activationController, potaAutoSpot, 1)
        );

        // The two POTA preferences are saved only for the POTA program, each through its own
        // editor and apply().
        if (ProgramId.POTA.equals(program)) {
            ((MainActivityBridge) app.primary).activity.preferences.edit()
                    .putBoolean("pota_auto_spot_default", potaAutoSpot)
                    .apply();
            ((MainActivityBridge) app.primary).activity.preferences.edit()
                    .putBoolean("pota_adif_comment_default", potaAdifComment)
                    .apply();
        }

        // The QRZ default is always saved. ClubLog and LoTW defaults are saved only when enabled,
        // and a save that returns false is logged.
        activationStartController.setQrzDefault(program, defaults.transmitting);
        if (saveFlags.clubLogEnabled
                && !activationStartController.setClubLogDefault(program, defaults.receiving)) {
            app.logMessage("ClubLog activation default could not be saved.");
        }
        if (saveFlags.lotwEnabled
                && !activationStartController.setLotwDefault(program, defaults.armed)) {
            app.logMessage("LoTW activation default could not be saved.");
        }
        onSaved.run();
    }
}
