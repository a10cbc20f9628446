/*
 * Holds an item's label, priority and urgent flag.
 */
package unnamed;

public final class ItemInfo {
    public final boolean urgent;
    public final int priority;
    public final String label;

    public ItemInfo(String label, int priority, boolean urgent) {
        // Only this constructor maps a null label to the empty string; the other stores its label
        // unchanged.
        if (label == null) {
            label = "";
        }
        this.label = label;
        this.priority = priority;
        this.urgent = urgent;
    }
    public ItemInfo(boolean urgent, int priority, String idInfo) {
        this.urgent = urgent;
        this.priority = priority;
        this.label = idInfo;
    }
}
