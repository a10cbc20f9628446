/*
 * An empty class without members; an instance carries nothing beyond its identity.
 */
package unnamed;

public class PositionRequest {
}
