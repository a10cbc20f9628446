/*
 * Eases a MeterView's animated value or peak from a start value toward a target. It turns each
 * animator frame's fraction into an eased position, stores the interpolated number on the view,
 * and requests a redraw.
 */
package unnamed;

import android.animation.ValueAnimator;

public final class EaseAnimatorUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final double startValue;
    public final Double targetValue;
    public final boolean isAnimatedPeak;
    public final MeterView host;

    public EaseAnimatorUpdateListener(MeterView host, double startValue, Double targetValue, boolean isAnimatedPeak) {
        this.host = host;
        this.startValue = startValue;
        this.targetValue = targetValue;
        this.isAnimatedPeak = isAnimatedPeak;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        double targetV = this.targetValue;
        // Clamps the animator's float fraction into [0, 1] before easing.
        double dlerped = Math.max(0.0, Math.min(1.0, ((Float) valueAnimator.getAnimatedValue()).floatValue()));
        double startV = this.startValue;

        // Smoothstep when falling, cubic ease-out when rising.
        double easedDlerped = targetV < startV
                ? dlerped * dlerped * (3.0 - dlerped * 2.0)
                : 1.0 - (1.0 - Math.max(0.0, Math.min(1.0, dlerped))) * (1.0 - Math.max(0.0, Math.min(1.0, dlerped)))
                * (1.0 - Math.max(0.0, Math.min(1.0, dlerped)));


        // For example, with start 10, target 20 and fraction 0.5, the ease-out gives 1 - 0.5³ =
        // 0.875 and the result 18.75. With start 20 and target 10, smoothstep gives 0.5 and the
        // result 15.
        double lerpResult = startV + (easedDlerped * (targetV - startV));
        MeterView meterView = this.host;

        if (this.isAnimatedPeak) {
            meterView.animatedPeak = lerpResult;
        } else {
            meterView.animatedValue = lerpResult;
        }


        // Schedules a redraw on the next animation frame instead of drawing immediately.
        meterView.postInvalidateOnAnimation();
    }
}
