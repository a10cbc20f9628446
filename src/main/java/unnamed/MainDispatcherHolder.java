/*
 * Chooses, once at class initialization, which dispatcher is published in mainDispatcher. It uses
 * the loader's HandlerDispatcher only when a system property enables it, and
 * FallbackExecutor.INSTANCE otherwise.
 */
package unnamed;

public abstract class MainDispatcherHolder {
    public static final RadioTransport mainDispatcher;

    static {
        int processorCount = ProcessorCount.processors;
        String property = null;
        // A SecurityException leaves property null, and the check below treats null like an absent
        // property.
        try {
            property = System.getProperty("kotlinx.coroutines.main.delay");
        } catch (SecurityException e) {}
        // Uses the fallback executor unless the main dispatcher was opted in.
        RadioTransport selected;
        // Boolean.parseBoolean is true only for "true" in any letter case, so a value such as
        // "yes" or "1" still selects the fallback.
        if (property != null ? !Boolean.parseBoolean(property) : true) {
            selected = FallbackExecutor.INSTANCE;
        } else {
            DefaultDispatcher defaultDispatcher = DefaultDispatcher.DEFAULT;
            HandlerDispatcher main = MainDispatcherLoader.dispatcher;
            selected = main;
            HandlerDispatcher nested = main.nested;
            // A null loader dispatcher is replaced by the fallback executor.
            if (selected == null) {
                selected = FallbackExecutor.INSTANCE;
            }
        }
        mainDispatcher = selected;
    }
}
