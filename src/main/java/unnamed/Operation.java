package unnamed;

/**
 * A unit of work run once on a worker's executor (a foreground request, for one); whatever it
 * throws is handed to the waiting future instead of escaping the thread.
 */
public interface Operation {
    void execute() throws Exception;
}
