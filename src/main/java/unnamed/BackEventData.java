/*
 * Immutable value for one back-gesture sample: the edge it came from, its progress, the touch
 * point and the frame time, with equality and hashing over all five fields.
 */
package unnamed;

public final class BackEventData {
    public final float touchX;
    public final float touchY;
    public final float progress;
    public final long frameTimeMillis;
    public final int swipeEdge;

    /**
     * Arguments come in a different order from the fields: swipe edge and progress first, then the
     * touch point, then the time, so swapping progress and touchX still compiles.
     */
    public BackEventData(int swipeEdge, float progress, float touchX, float touchY, long frameTimeMillis) {
        this.swipeEdge = swipeEdge;
        this.progress = progress;
        this.touchX = touchX;
        this.touchY = touchY;
        this.frameTimeMillis = frameTimeMillis;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (other != null && BackEventData.class == other.getClass()) {
            BackEventData event = (BackEventData) other;
            return this.touchX == event.touchX
                    && this.touchY == event.touchY
                    && this.progress == event.progress
                    && this.swipeEdge == event.swipeEdge
                    && this.frameTimeMillis == event.frameTimeMillis;
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        // Folds the fields in the order touchX, touchY, progress, swipeEdge, frameTimeMillis,
        // multiplying the running value by 31 before each next field is added; the last field is
        // added without a multiply.
        int hash = Float.hashCode(this.touchX) * 31;
        hash = (Float.hashCode(this.touchY) + hash) * 31;
        hash = (Float.hashCode(this.progress) + hash) * 31;
        hash = (Integer.hashCode(this.swipeEdge) + hash) * 31;
        return Long.hashCode(this.frameTimeMillis) + hash;
    }

    @Override
    public final String toString() {
        return "NavigationEvent(touchX=" + this.touchX
                + ", touchY=" + this.touchY
                + ", progress=" + this.progress
                + ", swipeEdge=" + this.swipeEdge
                + ", frameTimeMillis=" + this.frameTimeMillis
                + ")";
    }
}
