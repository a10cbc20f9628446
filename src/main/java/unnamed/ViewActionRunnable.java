package unnamed;

import android.view.View;

/**
 * The log step of a tracked click (ActionClickListener kinds 10 and 11): it writes the click's
 * key to the activity log of the owner the click came through, a ReceiveHostAdapter (kind 0) or
 * a ClockHost (kind 1).
 */
public final class ViewActionRunnable implements Runnable {
    public final Object owner;
    public final String key;
    public final View view;
    public final int kind;

    public ViewActionRunnable(Object owner, String key, View view, int kind) {
        this.owner = owner;
        this.key = key;
        this.view = view;
        this.kind = kind;
    }

    @Override
    public void run() {
        String event = "UI|event=CLICK|key=" + key;
        if (kind == 0) {
            ((ActivityBinding) ((ReceiveHostAdapter) owner).activity.services.dispatcher).logEvent(event);
        } else {
            ((ClockHost) owner).logEvent(event);
        }
    }
}
