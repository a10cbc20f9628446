/*
 * Resumes a suspend body: invokeSuspend stores the resumed value in state, marks label and
 * re-enters owner.invoke with this continuation.
 */
package unnamed;

public final class CoroutineContinuation2 extends BaseContinuation
  {
    public final SuspendBody owner;
    public Object state;
    public int label;
    public Throwable failure;
    public long savedTime;
    public Mapper result;
    public SuspendBody lastCall;

    public CoroutineContinuation2 (SuspendBody owner,
                            Dispatcher dispatcher)
      {
        super(dispatcher);
        this.owner = owner;
      }

    @Override
    public final Object invokeSuspend (Object results)
      {
        this.state = results;
        // OR sets only bit 31 and leaves the lower label bits intact.
        label |= 0x80000000;

        return owner.invoke(null, this);
      }
  }
