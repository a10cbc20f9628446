/*
 * Holds one removed Node; toString prints it as Removed[item].
 */
package unnamed;

public final class RemovedEvent {
    public final Node item;

    @Override
    public final String toString() {
        return "Removed[" + this.item + "]";
    }

    public RemovedEvent(Node x) {
        this.item = x;
    }
}
