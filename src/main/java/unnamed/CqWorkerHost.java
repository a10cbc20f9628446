/*
 * Declares a public class that has no fields and no methods of its own.
 */
package unnamed;

public class CqWorkerHost {
}
