/*
 * An empty class with no fields or methods; it holds nothing.
 */
package unnamed;

public class ConnectionStatus {
}
