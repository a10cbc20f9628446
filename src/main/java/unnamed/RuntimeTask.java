package unnamed;

/**
 * One named step of the runtime's shutdown. The name is what a failure report calls the step
 * by ("Runtime shutdown could not be scheduled for <name>").
 */
public final class RuntimeTask implements Runnable {
    public final String name;
    public final Runnable step;

    public RuntimeTask(String name, Runnable step) {
        this.name = name;
        this.step = step;
    }

    @Override
    public void run() {
        step.run();
    }
}
