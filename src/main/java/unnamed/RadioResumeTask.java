/*
 * Runnable that advances the activity clock with the generation token given at construction, and
 * then drains the service dispatcher's queue.
 */
package unnamed;

import app.belleto.app.MainActivity;

public final class RadioResumeTask
implements Runnable
{
    public final int kind;
    public final MainActivity activity;
    public final long token;
    public RadioResumeTask( MainActivity owner, long generation, int kind ) {this.kind = kind; activity = owner; token = generation;}
@Override public final void run()
{
    // Kind 0 and every other kind run the same two steps, so the kind value changes nothing here.
    switch (kind)
    {
        case 0:
            activity.clock.onTick(token);
            ((QueueDispatcher) activity.services.dispatcher).drainQueue();
            return;
        default:
            activity.clock.onTick( token );
            ((QueueDispatcher) activity.services.dispatcher).drainQueue();
            return;
    }
}
}
