/*
 * Takes a status string only while a shared flag is set. It marks the activation controller as
 * closing, passes the string to updateStatus, then runs the done callback. flags[0] is read on
 * each call, so setting it false in the shared array turns later calls into no-ops. Every type
 * value runs these same steps.
 */
package unnamed;

import java.util.function.Consumer;

public final class GuardedConsumer implements Consumer {
    public final int type;
    public final boolean[] flags;
    public final ActivationController owner;
    public final Runnable onDone;

    public GuardedConsumer(boolean[] flags, ActivationController owner, Runnable onDone, int type) {
        this.type = type;
        this.flags = flags;
        this.owner = owner;
        this.onDone = onDone;
    }

    @Override
    public final void accept(Object s) {
        switch (type){
            case 0:
                if (flags[0]) {
                    owner.closing = true;
                    owner.updateStatus((String)s);
                    onDone.run();
                }
                return;
            case 1:
                if (flags[0]) {
                    owner.closing = true;
                    owner.updateStatus((String)s);
                    onDone.run();
                }
                return;
            default:
                if (flags[0]) {
                    owner.closing = true;
                    owner.updateStatus((String)s);
                    onDone.run();
                }
        }

    }
}
