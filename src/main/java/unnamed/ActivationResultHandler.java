/*
 * Handles the outcome of saving activation settings, in one of two phases chosen at construction.
 * Both phases act only when the SettingsResult is ok, its LookupResult succeeded and the
 * Activation inside is valid. They then save the activation to the logbook, arm the spot with the
 * silent flag, and store a CQ message built from program and message-mode templates. Phase 0 also
 * clears the owner's active flag, resets the current operation, refreshes session state, backs up
 * the logs, ends operating and refreshes the workflow, decodes and panels, or shows a toast on
 * failure. Any other phase returns quietly on failure.
 */
package unnamed;

import android.content.SharedPreferences;

import app.belleto.app.MainActivity;
import app.belleto.app.MainPanelController;

import java.util.function.Consumer;

public final class ActivationResultHandler implements Consumer {

    /**
     * 0 selects the full start path; any other value only saves the activation, arms the spot and
     * stores its CQ message.
     */
    public final int phase;
    public final ActivationController owner;
    /**
     * Only passed on to armPotaSpot.
     */
    public final boolean silent;

    public ActivationResultHandler(ActivationController owner, boolean silent, int phase) {
        this.phase = phase;
        this.owner = owner;
        this.silent = silent;
    }

    @Override
    public final void accept(Object object) {
        switch (phase) {
            case 0: {
                SettingsResult result = (SettingsResult)object;

                ActivationController owner = this.owner;

                MainActivityBridge localHost = (MainActivityBridge) owner.host;

                MainActivity activity = localHost.activity;

                // Cleared before the result is checked, so the controller stops being active on
                // failure as well as on success.
                owner.active = false;

                Object loaded = result.value;
                // The checks run left to right, so value is read as a LookupResult only after isOk
                // passes, and cast to Activation only after isSuccess passes.
                if (result.isOk() && ((LookupResult)loaded).isSuccess() && ((Activation)((LookupResult)loaded).value).isValid()) {

                    Activation fix = (Activation)((LookupResult)loaded).value;

                    ((ActivityBinding)activity.session.host).bridge.activity.logbookManager.saveActivity(fix);

                    localHost.armPotaSpot(fix, silent);

                    ProgramId programId = fix.programId;
                    MessageMode messageMode = fix.messageMode;

                    AppSupport localActivationCache = activity.appSupport;

                    RuntimeServiceHub services = (RuntimeServiceHub) localActivationCache.primary;

                    String template;

                    // Default CQ text: the program's own template, else the stored or built-in one for the mode
                    ActivityMode mode = ActivationPrograms.findByKey(programId);
                    if (mode == null) {
                        // Only this first stage substitutes NORMAL; the second key below is built
                        // from the original message mode, which may be null.
                        MessageMode messageMode_ = (messageMode == null ? MessageMode.NORMAL : messageMode);
                        String lookup = AppSupport.activityCqKey((ProgramId)null, messageMode_);
                        String modeTemplate = messageMode_.template;
                        if (lookup.isEmpty()) {
                            template = RuntimeServiceHub.normalizeUpper(modeTemplate);
                        } else {
                            template = RuntimeServiceHub.normalizeUpper(((SharedPreferences)services.target).getString(lookup, modeTemplate));
                        }
                    } else {
                        template = mode.template;
                    }

                    // The second stage keys on program and mode together. An empty key keeps the
                    // first-stage template; otherwise the stored preference is read with that
                    // template as its default, and either result goes through normalizeUpper. For
                    // example, a known program whose key is empty ends up with its own template,
                    // normalized.
                    String effectivePreference = AppSupport.activityCqKey(programId, messageMode);

                    String appear2;
                    if (effectivePreference.isEmpty()) {
                        appear2 = RuntimeServiceHub.normalizeUpper(template);
                    } else {
                        appear2 = RuntimeServiceHub.normalizeUpper(((SharedPreferences)services.target).getString(effectivePreference, template));
                    }

                    localHost.saveCqMessage(appear2);

                    localHost.clearCurrentOperation();

                    ActivityBinding state = (ActivityBinding)activity.session.host;

                    // Re-reads the session's current state after the activation was saved and
                    // refreshes with it.
                    state.refreshState(state.currentState());

                    // The logs are backed up once the new activity is saved, as they are before it starts.
                    ((ActivityBinding)activity.session.host).bridge.activity.backupManager.createBackup("activity-start", false);

                    localHost.stopOperating();

                    ActivitySession session = activity.session;

                    ((RuntimeServiceHub)session.bridge).showWorkflow();

                    ((RuntimeServiceHub)session.bridge).showDecodes();

                    // The ACTIVATION page, where it is shown, shows the activation started.
                    activity.qsoActionPanel.refreshQueueList();
                    // So does the strip's activity chip.
                    ((MainPanelController) activity.services.panelController).refreshStatus();

                    localHost.logMessage(fix.label().concat(" activation started"));

                    return;
                }

                // Fallback text. It is replaced by the lookup's own error only when the settings
                // result is ok and that error is non-empty, because value is not read as a
                // LookupResult otherwise.
                String appear = "Activation not started: settings could not be saved.";

                if (result.isOk() && !((LookupResult)loaded).error.isEmpty()) {
                    appear = ((LookupResult)loaded).error;
                }

                localHost.showShortToast(appear);

                // Failure ends the operating state just as success does.
                localHost.stopOperating();

                return;
            }

            // Runs the same validity checks as phase 0, but leaves the active flag, UI, backup and
            // operating state untouched, and does nothing at all on failure.
            default: {
                SettingsResult result = (SettingsResult)object;

                ActivationController owner = this.owner;

                MainActivityBridge localHost = (MainActivityBridge) owner.host;

                MainActivity activity = localHost.activity;

                Object loaded = result.value;
                if (!result.isOk() || !((LookupResult)loaded).isSuccess() || !((Activation)((LookupResult)loaded).value).isValid()) {
                    return;
                }

                Activation fix = (Activation)((LookupResult)loaded).value;

                ((ActivityBinding)activity.session.host).bridge.activity.logbookManager.saveActivity(fix);

                localHost.armPotaSpot(fix, silent);

                ProgramId programId = fix.programId;
                MessageMode messageMode = fix.messageMode;

                AppSupport localActivationCache = activity.appSupport;

                RuntimeServiceHub services = (RuntimeServiceHub) localActivationCache.primary;

                String template;

                ActivityMode mode = ActivationPrograms.findByKey(programId);
                if (mode == null) {
                    MessageMode messageMode_ = (messageMode == null ? MessageMode.NORMAL : messageMode);
                    String lookup = AppSupport.activityCqKey((ProgramId)null, messageMode_);
                    String modeTemplate = messageMode_.template;
                    if (lookup.isEmpty()) {
                        template = RuntimeServiceHub.normalizeUpper(modeTemplate);
                    } else {
                        template = RuntimeServiceHub.normalizeUpper(((SharedPreferences)services.target).getString(lookup, modeTemplate));
                    }
                } else {
                    template = mode.template;
                }

                // Same two-stage template lookup as in phase 0.
                String immediateEffectivePreference = AppSupport.activityCqKey(programId, messageMode);

                String appear;
                if (immediateEffectivePreference.isEmpty()) {
                    appear = RuntimeServiceHub.normalizeUpper(template);
                } else {
                    appear = RuntimeServiceHub.normalizeUpper(((SharedPreferences)services.target).getString(immediateEffectivePreference, template));
                }

                localHost.saveCqMessage(appear);

                return;
            }

        }
    }

}
