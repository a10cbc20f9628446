/*
 * A memberless public class; creating one yields an object holding no state.
 */
package unnamed;

public class CqQueueController {
}
