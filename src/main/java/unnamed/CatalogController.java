/*
 * Defines a public class without members; construction takes no arguments.
 */
package unnamed;

public class CatalogController {
}
