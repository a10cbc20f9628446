package unnamed;

/**
 * A small shared holder. As the process clock state (ClockController.processState) it keeps the
 * boot count that every time anchor is stamped with, and the controller that currently serves
 * decode-time requests (cache). As a kinded pair it holds two collaborators built together.
 */
public class Holder {
    public final int kind;
    public final Object first;
    public final Object second;
    public final int bootCount;
    public Object cache;

    public Holder(int bootCount) {
        this.kind = -1;
        this.first = null;
        this.second = null;
        this.bootCount = bootCount;
    }

    public Holder(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.bootCount = 0;
    }
}
