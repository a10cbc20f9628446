package unnamed;

/** The shared coroutine dispatchers: Default for CPU work, IO for blocking calls. */
public final class Dispatchers {
    public static final DefaultDispatcher Default = DefaultDispatcher.DEFAULT;
    public static final IoDispatcher IO = IoDispatcher.instance;

    private Dispatchers() {
    }
}
