/*
 * A keyed context element that also exposes a shared ReferenceListReader as DEFAULT.
 */
package unnamed;

public final class DefaultSupport extends AbstractContextElement {
    public static final ReferenceListReader DEFAULT = new ReferenceListReader();

    public DefaultSupport(ContextKey b) {
        super(b);
    }
}
