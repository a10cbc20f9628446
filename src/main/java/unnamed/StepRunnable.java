package unnamed;

import java.util.List;

/**
 * One step run on a button press or by the shutdown sequence. On the radio setup panel: kind 0
 * lowers and 1 raises the receive level by one, 2 lowers and 3 raises the transmit level by one.
 * In the shutdown registry (kind 1 with a hook): runs the runtime hook at index, then goes on
 * with the next one, so the hooks run one after another in order.
 */
public final class StepRunnable implements Runnable {
    public final int kind;
    public final Object owner;
    public final ShutdownHook hook;
    public final List hooks;
    public final int index;

    public StepRunnable(RadioSetupPanel panel, int kind) {
        this.kind = kind;
        this.owner = panel;
        this.hook = null;
        this.hooks = null;
        this.index = 0;
    }

    public StepRunnable(ShutdownRegistry registry, ShutdownHook hook, List hooks, int index, int kind) {
        this.kind = kind;
        this.owner = registry;
        this.hook = hook;
        this.hooks = hooks;
        this.index = index;
    }

    @Override
    public void run() {
        if (owner instanceof ShutdownRegistry) {
            ShutdownRegistry registry = (ShutdownRegistry) owner;
            // A failing hook is logged by runHook. The walk goes on after an optional hook; a
            // required hook that fails ends the shutdown as not completed.
            if (registry.runHook(hook) || !hook.required) {
                registry.runHooksFrom(index + 1, hooks);
            } else {
                registry.finishShutdown(false);
            }
            return;
        }
        RadioSetupPanel panel = (RadioSetupPanel) owner;
        switch (kind) {
            case 0:
                panel.adjustRxLevel(-1);
                break;
            case 1:
                panel.adjustRxLevel(1);
                break;
            case 2:
                panel.adjustTxLevel(-1);
                break;
            default:
                panel.adjustTxLevel(1);
                break;
        }
    }
}
