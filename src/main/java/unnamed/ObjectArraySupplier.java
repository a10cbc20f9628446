/*
 * Each create call returns a new, null-filled Result array as long as the given Marker array.
 */
package unnamed;

public final class ObjectArraySupplier implements ResultSource {
    public final Marker[] target;

    public ObjectArraySupplier(Marker[] target) {
        this.target = target;
    }

    @Override public final Object create() {
        return new Result[target.length];
    }
}
