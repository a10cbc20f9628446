/*
 * Gets a tagged logger for "WorkProgressUpdater" once, when the class is initialized.
 */
package unnamed;

public final class WorkProgressUpdater
{
    static {
        TaggedLogger.tagFor("WorkProgressUpdater");
    }
}
