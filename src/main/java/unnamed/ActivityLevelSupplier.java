/*
 * Adapts the activity's audio levels to a DoubleSupplier: each getAsDouble call reads
 * audioLevels.currentLevel() afresh, with no caching.
 */
package unnamed;

import app.belleto.app.MainActivity;

import java.util.function.DoubleSupplier;

public final class ActivityLevelSupplier implements DoubleSupplier {
    public final MainActivity activity;

    public ActivityLevelSupplier(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final double getAsDouble() {
        return this.activity.audioLevels.currentLevel();
    }
}
