/*
 * Declares an empty public class with no state or methods beyond Object's.
 */
package unnamed;

public class ActivityController {
}
