package unnamed;

import java.util.function.BooleanSupplier;

/**
 * True while the calibration run fixed at construction is still the current one: the USB runtime
 * hub's radio session (its target) is active and its last committed sequence is that run
 * (CalibrationController stops the calibration once this turns false).
 */
public final class WaitCondition implements BooleanSupplier
  {
    public final RuntimeServiceHub owner;
    public final long deadline;

    public WaitCondition (RuntimeServiceHub owner,
                       long deadline)
      {
        this.owner = owner;
        this.deadline = deadline;
      }

    @Override
    final public boolean getAsBoolean ()
      {
        RadioSession session = (RadioSession) owner.target;
        return session.isActive() && session.getLastTime() == deadline;
      }
  }
