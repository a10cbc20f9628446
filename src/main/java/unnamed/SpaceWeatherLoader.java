/*
 * Loads a space-weather snapshot on a worker thread and passes it to the monitor through dispatch.
 * State 0 fetches fresh data, and any other state reads the cached JSON in preferences. Both paths
 * pass the snapshot or null, an error text and a source flag to SpaceWeatherCacheTask. If the
 * request is no longer current, nothing is loaded, but dispatch still runs with null and an empty
 * error.
 */
package unnamed;

public final class SpaceWeatherLoader
        implements Runnable {
    public final int weatherState;
    public final SpaceWeatherMonitor loader;
    public final TimeWindow request;

    public SpaceWeatherLoader(SpaceWeatherMonitor monitor, TimeWindow request, int state) {
        this.weatherState = state;
        this.loader = monitor;
        this.request = request;
    }

    @Override
    public final void run() {
        switch (this.weatherState) {
            case 0: {
                SpaceWeather weather;
                String err = "";
                SpaceWeatherMonitor monitor = this.loader;
                TimeWindow request = this.request;
                SpaceWeather snapshot = null;
                if (monitor.isCurrent(request)) {
                    try {
                        snapshot = RemoteDataLoader.fetchSpaceWeather(Clock.millis.getAsLong());
                        // An invalid snapshot is still passed on, together with an error text.
                        if (!snapshot.isValid()) {
                            err = "Incomplete NOAA response";
                        }
                    } catch (Exception | LinkageError throwable) {
                        err = SpaceWeatherMonitor.describe(throwable);
                    }
                }
                weather = snapshot;
                // The final 1 marks a network result, and the cache path passes 0.
                monitor.dispatch(request, new SpaceWeatherCacheTask(monitor, request, weather, err, 1));
                return;
            }
        }
        SpaceWeather weather;
        String err = "";
        SpaceWeatherMonitor monitor = this.loader;
        TimeWindow request = this.request;
        SpaceWeather snapshot = null;
        if (monitor.isCurrent(request)) {
            try {
                SettingsStore settings = monitor.owner;
                try {
                    // A missing key passes the empty string to fromJson.
                    snapshot = SpaceWeather.fromJson(settings.preferences.getString("space_weather_snapshot_v1", ""));
                } catch (Exception ignored) {
                    // An unreadable cached snapshot is treated as absent.
                }
            } catch (RuntimeException | LinkageError throwable) {
                err = SpaceWeatherMonitor.describe(throwable);
            }
        }
        weather = snapshot;
        // Unlike the network path, an unreadable cache yields a null snapshot with an empty error.
        monitor.dispatch(request, new SpaceWeatherCacheTask(monitor, request, weather, err, 0));
    }
}
