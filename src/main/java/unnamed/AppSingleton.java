/*
 * Gives lazy, thread-safe access to one shared AppSingleton, using double-checked locking on a
 * volatile field.
 */
package unnamed;

public final class AppSingleton extends StationUtils {
    public static final ModeExecutor lock = new ModeExecutor(0);
    public static volatile AppSingleton instance;
    public final BackgroundExecutor cache = new BackgroundExecutor();

    public AppSingleton() {

    }

    public static AppSingleton getInstance() {
        // Reading the volatile field once into a local keeps the fast path from seeing it change
        // between the null check and the return.
        var current = instance;
        if (current != null) {
            return current;
        }
        synchronized (AppSingleton.class) {
            // The second check inside the lock stops two threads that both saw null from each
            // creating an instance.
            if (instance == null) {
                instance = new AppSingleton();
            }
            return instance;
        }
    }
}
