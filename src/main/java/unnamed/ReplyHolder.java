/*
 * Mutable holder for one ActivationCatalogRegistry, null until assigned.
 */
package unnamed;

public final class ReplyHolder {
    public ActivationCatalogRegistry state;

}
