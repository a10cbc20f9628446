package unnamed;

import android.widget.Button;

import java.util.List;

/**
 * Deferred step that acts only if it is still current. callback must equal host.closeCount and the service
 * flag must be set; otherwise the run does nothing.
 */
public final class ButtonEnableTask implements Runnable {
    public final OperatingMode button;
    public final ConditionSupplier service;
    public final ResourceCloser host;
    public final int callback;
    public final AppSupport listener;
    public final List telemetry;
    public final boolean valueProducer;
    public final boolean timerTask;
    public final Button decodes;
    public final StatusFlags recovery;
    public final ProgramId programId;
    public final ActivationHelper radioManager;
    public final CallbackTask handler;

    public ButtonEnableTask(ResourceCloser host, int callback, ConditionSupplier service, OperatingMode button, Button decodes, AppSupport listener, ProgramId programId, List telemetry, boolean valueProducer, boolean timerTask, StatusFlags recovery, ActivationHelper radioManager, CallbackTask handler) {
        this.host = host;
        this.callback = callback;
        this.service = service;
        this.button = button;
        this.decodes = decodes;
        this.listener = listener;
        this.programId = programId;
        this.telemetry = telemetry;
        this.valueProducer = valueProducer;
        this.timerTask = timerTask;
        this.recovery = recovery;
        this.radioManager = radioManager;
        this.handler = handler;
    }

    @Override
    public final void run() {
        if (this.callback != this.host.closeCount || !this.service.getAsBoolean()) {
            return;
        }

        final OperatingMode current = ((MainActivityBridge) this.host.secondary.primary).activity.settings
                .loadAutomationLevel();
        // If the assist level has changed since scheduling, the button is re-enabled and nothing
        // else happens.
        if (current != this.button) {
            this.decodes.setEnabled(true);
            return;
        }

        // decodes and listener are not given to this task. The button is passed alongside it to
        // saveFinal73, which saves the final-73 choice first and then runs the start.
        final SaveActivationTask spot = new SaveActivationTask(
                this.host,
            this.callback,
            this.service,
            this.button,
            this.programId,
            this.telemetry,
            this.valueProducer,
            this.timerTask,
            this.recovery,
            this.radioManager,
            this.handler
        );
        this.listener.saveFinal73(this.decodes, spot);
    }
}
