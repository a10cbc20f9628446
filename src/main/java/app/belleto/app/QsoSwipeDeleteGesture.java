/*
 * Classifies a touch drag as a leftward, mostly horizontal movement. Both checks require the
 * horizontal distance to be at least 1.25 times the vertical; with dx = -50 and dy = 30, 50 ≥ 37.5
 * passes. isDeleteSwipe tests against a minimum distance inclusively, isHorizontalIntent against a
 * slop strictly. Negative thresholds act as 0.
 */
package app.belleto.app;

final class QsoSwipeDeleteGesture {
    private static final float HORIZONTAL_TO_VERTICAL_RATIO = 1.25f;

    private QsoSwipeDeleteGesture() {}

    static boolean isDeleteSwipe(float startX,
                                 float startY,
                                 float currentX,
                                 float currentY,
                                 float minimumDistance) {
        float deltaX = currentX - startX;
        float deltaY = currentY - startY;
        return deltaX <= -Math.max(0f, minimumDistance)
                && Math.abs(deltaX)
                >= Math.abs(deltaY) * HORIZONTAL_TO_VERTICAL_RATIO;
    }

    static boolean isHorizontalIntent(float startX,
                                      float startY,
                                      float currentX,
                                      float currentY,
                                      float slop) {
        float deltaX = currentX - startX;
        float deltaY = currentY - startY;
        return deltaX < -Math.max(0f, slop)
                && Math.abs(deltaX)
                >= Math.abs(deltaY) * HORIZONTAL_TO_VERTICAL_RATIO;
    }
}
