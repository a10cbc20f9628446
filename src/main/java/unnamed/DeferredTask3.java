/*
 * Packs one of two deferred actions into a single Runnable, chosen by which constructor built it.
 * Mode 0 replays an update onto a SpaceWeatherMonitor. Mode 1 starts two lookups for a
 * SpotsController, each writing into its own AtomicReference. The fields are held as Object and
 * cast back in run, so each field's real type is fixed by the constructor that set mode.
 */
package unnamed;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicReference;

public final class DeferredTask3 implements Runnable {
    /**
     * 0 for the monitor update and 1 for the spot lookups; run treats every value other than 0 as
     * the spot case.
     */
    public final int mode;
    public final Object target;
    public final Object first;
    public final Object second;
    public final boolean flag;
    /**
     * Holds the String operation in mode 0 and the nearby-result AtomicReference in mode 1; both
     * types are Serializable, so the field can hold either.
     */
    public final Serializable extra;

    public DeferredTask3(SpaceWeatherMonitor monitor, TimeWindow session, SpaceWeather domain, String operation, boolean action) {
        this.mode = 0;
        this.target = monitor;
        this.first = session;
        this.second = domain;
        this.extra = operation;
        this.flag = action;
    }

    public DeferredTask3(SpotsController target, AtomicReference first, GeoPoint second, boolean flag, AtomicReference extra) {
        this.mode = 1;
        this.target = target;
        this.first = first;
        this.second = second;
        this.flag = flag;
        this.extra = extra;
    }

    @Override
    public void run() {
        int mode = this.mode;
        Serializable extra = this.extra;
        boolean flag = this.flag;
        Object second = this.second;
        Object first = this.first;
        Object target = this.target;

        // The casts below hold only because each constructor pairs its own mode with its own
        // argument types.
        switch (mode) {
            case 0:
                ((SpaceWeatherMonitor) target).applyUpdate((TimeWindow) first, (SpaceWeather) second, (String) extra, flag);
                return;

            default:
                SpotsController spotsController = (SpotsController) target;
                AtomicReference worldResult = (AtomicReference) first;
                GeoPoint geoPoint = (GeoPoint) second;
                AtomicReference nearbyResult = (AtomicReference) extra;
                SpaceWeatherMonitor world = spotsController.spotsStore;
                // Each loader gets a separate SpotResultHandler, so the world and nearby results
                // are written to different references.
                SpotResultHandler task = new SpotResultHandler(spotsController, worldResult);
                // The world loader gets only its handler, while the nearby loader below also gets
                // the point to search around.
                world.attach(task);
                TerrainCacheManager nearby = spotsController.spotsStoreAlt;
                SpotResultHandler cb = new SpotResultHandler(spotsController, nearbyResult);
                nearby.attach(geoPoint, cb);
        }
    }
}
