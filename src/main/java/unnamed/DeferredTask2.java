/*
 * Runnable with two jobs picked by the constructor. Kind 1 forwards a lifecycle event to an
 * EventRecorder at most once, logging it and advancing by the event's progress. Kind 0 smoothly
 * scrolls a ScrollView back to its top.
 */
package unnamed;

import android.widget.ScrollView;

public final class DeferredTask2 implements Runnable {

    public final int kind;
    public final Object target;

    /**
     * Null for kind 0.
     */
    public Object owner;

    /**
     * Latches after the first kind-1 delivery; kind 0 only resets it.
     */
    public boolean done;

    public DeferredTask2(EventRecorder p0, LifecycleEvent p1)
    {
        this.kind = 1;
        this.owner = p0;
        this.target = p1;
    }

    public DeferredTask2(ScrollView p0)
    {
        this.kind = 0;
        this.target = p0;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 1: {
                // Delivers the event at most once
                if (!done) {
                    EventRecorder eventRecorder = (EventRecorder)owner;
                    LifecycleEvent sink = (LifecycleEvent)target;
                    eventRecorder.log("handleLifecycleEvent");
                    eventRecorder.advance(sink.progress());
                    done = true;
                }

                return;
            }

            default: {
                this.done = false;
                ScrollView fix = (ScrollView)this.target;
                fix.smoothScrollTo(0, 0);

                return;
            }

        }
    }

}
