package unnamed;

/**
 * Listener of the space-weather monitor: onResult receives each new SpaceWeatherState snapshot;
 * accept receives a CacheLookupResult.
 */
public interface ResultCallback4 {
     void onResult(SpaceWeatherState state);

     void accept(CacheLookupResult result);
}
