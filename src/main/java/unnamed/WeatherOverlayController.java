package unnamed;

/**
 * The spots map's weather overlay control: the services its save goes through (the task runner the
 * "weather-overlay-save" task runs on, and the overlay form of RadioOperatingController that keeps
 * the overlay settings and the alerts/radar flag pair).
 */
public final class WeatherOverlayController {
    public final ServiceRefs services;

    public WeatherOverlayController(ServiceRefs services) {
        this.services = services;
    }
}
