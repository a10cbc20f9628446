/*
 * Contract for a spot handler that takes a CatalogWriter and exposes a label.
 */
package unnamed;

public interface SpotHandler
{

    void setHandler(CatalogWriter handler);

    String getLabel();
}
