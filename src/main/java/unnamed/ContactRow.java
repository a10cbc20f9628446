/*
 * Declares a public, extendable class with no members and only the default constructor.
 */
package unnamed;

public class ContactRow {
}
