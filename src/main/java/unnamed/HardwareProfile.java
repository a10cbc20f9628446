/*
 * Declares an empty public class, carrying no fields and no methods.
 */
package unnamed;

public class HardwareProfile {
}
