package unnamed;

/**
 * Which set of background tasks an owner runs, by kind: the spot store's tasks (11) and the
 * shared coroutine scopes of the scheduler's dependencies (13). Its owners keep it beside their
 * executors and scopes; nothing reads more than its kind.
 */
public final class TaskFactory {
    public final int kind;

    public TaskFactory(int kind) {
        this.kind = kind;
    }
}
