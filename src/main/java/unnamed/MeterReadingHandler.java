/*
 * Feeds meter readings into a TuneWorkflow and answers its wait checks. onReading holds the
 * workflow's lock while it records the reading and, on the first transmitting reading in state 5
 * without a stop, moves the workflow to state 6. It then updates the meter display outside the
 * lock and notifies the UI. isStale and isDone read the same lock-guarded flags.
 */
package unnamed;

public final class MeterReadingHandler
{
    public final TuneWorkflow meter;

    public MeterReadingHandler(
        TuneWorkflow sweep)
    {
        meter = sweep;
    }

    public void onReading(MeterReadings values)
    {
        final TuneWorkflow controller =
            meter;
        synchronized (controller)
        {
            // Boolean.TRUE.equals treats a null transmitting flag as false, so only a reading that
            // says it is transmitting advances the state.
            if (controller.state
                == 5
                && !controller.stopRequested
                && values != null
                && Boolean.TRUE.equals(
                values.transmitting))
            {
                controller.state =
                    6;
                // Workflow type 2 gets the automatic-tuner text; every other type gets the
                // low-power tune text.
                controller.statusMessage =
                    controller.workflowType
                        == 2
                        ? "Automatic tuner running\u2026"
                        : "Tuning at low power \u00b7 tap Tune "
                        + "again to stop";
            }
            // The reading and the count are stored even for a null or non-transmitting reading.
            controller.result =
                values;
            ++controller.attemptCount;
        }
        try
        {
            // A failed display update is reported through showMessage and does not stop notifyUi
            // from running.
            controller.ui.updateMeters(values);
        }
        catch (RuntimeException | LinkageError uiFailure)
        {
            /* Display failures are reported instead of propagated. */
            controller.ui.showMessage(
                EnumCodes.scanModeLabel(controller.workflowType)
                    + " meter update failed: "
                    + TuneWorkflow.describeError(
                    uiFailure));
        }
        controller.notifyUi();
    }

    public boolean isStale()
    {
        final TuneWorkflow controller =
            meter;
        synchronized (controller)
        {
            if (controller.stopRequested
                || controller.closing)
            {
                return true;
            }
        }
        // After a stop or close the wait is stale at once; otherwise it is stale 30 s after start:
        // startedAt 1000 ms becomes stale at 31000 ms.
        return controller.blinkClock.getAsLong()
            >= controller.startedAt
            + 30000L;
    }

    /**
     * The wait for the tuner is over once a transmitting reading moved the workflow past its
     * starting state (5), or a stop was requested or it is closing.
     */
    public boolean isDone()
    {
        final TuneWorkflow controller =
            meter;
        synchronized (controller)
        {
            return controller.state
                != 5
                || controller.stopRequested
                || controller.closing;
        }
    }
}
