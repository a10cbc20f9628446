package unnamed;

/**
 * The services a TX keying check and the weather overlay save reach through one holder: the task
 * runner the save is submitted to, the TX controller whose lease registry grants keying, and the
 * clock (a LongSupplier of the operating time) the timing permit is checked against. Each is
 * typed by the cast its readers make.
 */
public final class ServiceRefs {
    public final Object taskRunner;
    public final Object controller;
    public final Object clock;

    public ServiceRefs(Object taskRunner, Object controller, Object clock) {
        this.taskRunner = taskRunner;
        this.controller = controller;
        this.clock = clock;
    }
}
