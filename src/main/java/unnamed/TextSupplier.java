/*
 * Single-method source of text, for callers that need a string on demand.
 */
package unnamed;

public interface TextSupplier
{

    String getText();
}
