/*
 * A public class with no declared members; it carries nothing beyond its type.
 */
package unnamed;

public class Catalogs {
}
