package unnamed;

/**
 * What a tapped weather-alert area shows: the alert's headline, the areas it covers (the NWS
 * areaDesc) and its severity, each already trimmed to display length.
 */
public final class AlertDetails {
    public final String headline;
    public final String description;
    public final String severity;

    public AlertDetails(String headline, String description, String severity) {
        this.headline = headline;
        this.description = description;
        this.severity = severity;
    }
}
