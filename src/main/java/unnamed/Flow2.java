/*
 * Flow2 is an empty class that declares no fields, constructors or methods.
 */
package unnamed;

public class Flow2 {
}
