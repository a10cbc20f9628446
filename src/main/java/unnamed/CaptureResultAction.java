/*
 * Declares a stateless public class that adds no members to Object.
 */
package unnamed;

public class CaptureResultAction {
}
