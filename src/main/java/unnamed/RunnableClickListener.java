/*
 * Runs the first Runnable of the array on each click. Both branches do the same thing, so mode
 * does not change the behaviour.
 */
package unnamed;

import android.view.View;

public final class RunnableClickListener implements View.OnClickListener {
    public final int mode;
    public final Runnable[] actions;

    public RunnableClickListener(Runnable[] actions, int mode) {
        this.mode = mode;
        this.actions = actions;
    }

    @Override
    public final void onClick(View view) {
        switch(this.mode) {
            case 0: {
                // Only index 0 is used; an empty array would throw ArrayIndexOutOfBoundsException
                // here.
                this.actions[0].run();
                return;
            }
            default: {
                this.actions[0].run();
                return;
            }
        }
    }
}
