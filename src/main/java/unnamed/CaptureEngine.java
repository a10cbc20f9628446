/*
 * Declares a public class with no state and no behaviour beyond Object.
 */
package unnamed;

public class CaptureEngine {
}
