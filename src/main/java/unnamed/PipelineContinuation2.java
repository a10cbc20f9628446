/*
 * Resumption state for owner.fetch: invokeSuspend saves the value in data, sets the top bit of
 * label and calls fetch again with this object.
 */
package unnamed;

public final class PipelineContinuation2 extends BaseContinuation {
    public Object data; public int index; public Throwable error; public int label; public final Fetcher owner; public Object synchronization;
    public PipelineContinuation2(Fetcher owner, BaseContinuation completion) { super(completion); this.owner = owner; }
    @Override public final Object invokeSuspend(Object obj) { this.data = obj; this.label |= 0x80000000; return owner.fetch(null, null, this); } }
