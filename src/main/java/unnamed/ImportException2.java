/*
 * A checked exception that carries only a message, with no cause.
 */
package unnamed;

public final class ImportException2 extends Exception {
    public ImportException2(String message) {
        super(message);
    }
}
