/*
 * A public class without members, so its instances hold nothing and do nothing.
 */
package unnamed;

public class CqTarget {
}
