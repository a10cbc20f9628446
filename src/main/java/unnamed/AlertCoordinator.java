/*
 * Declares a public class with no fields or methods, only Java's implicit default constructor.
 */
package unnamed;

public class AlertCoordinator {
}
