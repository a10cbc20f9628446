/*
 * A memberless public class; creating one needs only its implicit default constructor.
 */
package unnamed;

public class Check3 {
}
