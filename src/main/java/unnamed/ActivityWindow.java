/*
 * Holds one activity window's settings as fixed values and says whether the window is in force.
 * The constructor clamps limit and both times to zero or above. It turns null text into an empty
 * string and trims any other text, so readers never see negative numbers or null. isActive then
 * depends only on the enabled flag and a positive limit.
 */
package unnamed;

public final class ActivityWindow {
    public final boolean enabled;
    public final int limit;
    public final long startMillis;
    public final long endMillis;
    public final String name;
    public final String label;
    public final int mode;

    public ActivityWindow(boolean enabled, int limit, long startMillis, long endMillis, String name, String label,
                          int mode) {
        this.mode = mode;
        // Every mode branch, default included, normalises the fields the same way; e.g. limit -3,
        // startMillis -1 and name null become 0, 0 and an empty name.
        switch (mode) {
            default:
                this.enabled = enabled;
                this.limit = Math.max(0, limit);
                this.startMillis = Math.max(0L, startMillis);
                this.endMillis = Math.max(0L, endMillis);
                this.name = name == null ? "" : name.trim();
                this.label = label == null ? "" : label.trim();
                break;
            case 2:
                this.enabled = enabled;
                this.limit = Math.max(0, limit);
                this.startMillis = Math.max(0L, startMillis);
                this.endMillis = Math.max(0L, endMillis);
                this.name = name == null ? "" : name.trim();
                this.label = label == null ? "" : label.trim();
                break;
            case 1:
                this.enabled = enabled;
                this.limit = Math.max(0, limit);
                this.startMillis = Math.max(0L, startMillis);
                this.endMillis = Math.max(0L, endMillis);
                this.name = name == null ? "" : name.trim();
                this.label = label == null ? "" : label.trim();
                break;
        }
    }

    public boolean isActive() {
        // The answer does not depend on mode: a window with limit 0 is inactive even when enabled.
        switch (mode) {
            default:
                return this.enabled && this.limit > 0;
            case 1:
                return this.enabled && this.limit > 0;
            case 2:
                return this.enabled && this.limit > 0;
        }
    }
}
