/*
 * Takes a result from any of three callbacks (a flagged-value signal, a space-weather state or a
 * cache lookup), stores it in the shared AtomicReference and then asks the SpotsController to
 * refresh its spots panel. The reference is written before each refresh, and each new result
 * replaces the last whatever its type.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReference;

public final class SpotResultHandler implements ResultCallback4, FlaggedValueListener {
    public final SpotsController owner;
    public final AtomicReference result;

    public SpotResultHandler(SpotsController owner, AtomicReference result) {
        this.owner = owner;
        this.result = result;
    }

    @Override // unnamed.FlaggedValueListener
    public void onSignal(FlaggedValue2 value) {
        this.result.set(value);
        this.owner.updateSpotsPanel();
    }

    // The space-weather result, as SpaceWeatherMonitor hands it over.
    public void onResult(SpaceWeatherState value) {
        this.result.set(value);
        this.owner.updateSpotsPanel();
    }

    public void accept(CacheLookupResult value) {
        this.result.set(value);
        this.owner.updateSpotsPanel();
    }
}
