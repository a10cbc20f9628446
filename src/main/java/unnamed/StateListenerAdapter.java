/*
 * Routes three kinds of notification, a flagged-value signal, a space-weather result and a cache
 * lookup result, to the same updateSpotsPanel call on one SpotsController, ignoring the value each
 * one carries.
 */
package unnamed;

public final class StateListenerAdapter implements ResultCallback4, FlaggedValueListener {

    public final SpotsController target;


    public StateListenerAdapter(SpotsController target) {
        this.target = target;
    }


    @Override
    public void onSignal(FlaggedValue2 value) {
        this.target.updateSpotsPanel();
    }

    // The space-weather result, as SpaceWeatherMonitor hands it over.
    public void onResult(SpaceWeatherState result) {
        target.updateSpotsPanel();
    }

    public void accept(CacheLookupResult result) {
        target.updateSpotsPanel();
    }
}
