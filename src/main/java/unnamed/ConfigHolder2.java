/*
 * Holds one ScopedTasks reference, set at construction and never reassigned.
 */
package unnamed;

public final class ConfigHolder2 {
    public final ScopedTasks config;

    public ConfigHolder2(ScopedTasks config) {
        this.config = config;
    }
}
