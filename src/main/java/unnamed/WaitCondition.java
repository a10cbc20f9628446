package unnamed;

import java.util.function.BooleanSupplier;

/**
 * True once the collaborator's owner reports the deadline fixed at construction as expired.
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
        return ((HubCollaborator) owner.collaborator).owner.expired(deadline);
      }
  }
