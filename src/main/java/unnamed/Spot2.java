package unnamed;

/**
 * One marker of the spots map: its program kind (2 POTA, 3 SOTA, 4 WWFF, 5 WWBOTA, 6 mixed or
 * other), the id it is kept under, the title and the detail fields shown when it is tapped, its
 * position, whether it is stale and whether a path is drawn to it.
 */
public final class Spot2 {
    public final int kind;
    public final String id;
    public final String title;
    public final String reference;
    public final String location;
    public final String activity;
    public final String status;
    public final String operational;
    public final String provenance;
    public final String pskReporter;
    public final String path;
    public final double latitude;
    public final double longitude;
    public final boolean stale;
    public final String age;
    public final String snr;
    public final String frequency;
    public final String mode;
    public final String comments;
    public final String subtitle;
    public final boolean showPath;

    public Spot2(int kind, String id, String title, String reference, String location, String activity,
                 String status, String operational, String provenance, String pskReporter, String path,
                 double latitude, double longitude, boolean stale, String age, String snr,
                 String frequency, String mode, String comments, String subtitle, boolean showPath) {
        this.kind = kind;
        this.id = id;
        this.title = title;
        this.reference = reference;
        this.location = location;
        this.activity = activity;
        this.status = status;
        this.operational = operational;
        this.provenance = provenance;
        this.pskReporter = pskReporter;
        this.path = path;
        this.latitude = latitude;
        this.longitude = longitude;
        this.stale = stale;
        this.age = age;
        this.snr = snr;
        this.frequency = frequency;
        this.mode = mode;
        this.comments = comments;
        this.subtitle = subtitle;
        this.showPath = showPath;
    }

    /** Drawable only with an id and a position on the globe. */
    public boolean isValid() {
        return id != null && !id.isEmpty()
                && Double.isFinite(latitude) && Double.isFinite(longitude)
                && latitude >= -90.0d && latitude <= 90.0d
                && longitude >= -180.0d && longitude <= 180.0d;
    }
}
