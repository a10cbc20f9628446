package unnamed;

import app.belleto.app.DirectedCqEligibility;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Immutable display snapshot of one spot.
 */
public final class SpotSummary {
    public final String callsign;
    public final long timestamp;
    public final Band band;
    public final CallType category;
    public final FtMode mode;
    public final double distance;
    public final double gridSquare;
    public final int latitude;
    public final String longitude;
    public final String spotComment;
    public final MessageType messageType;
    public final String source;
    public final String reference;
    public final String spotId;
    public final int count;
    public final int duration;
    public final double score;
    public final double ratio;
    public final boolean flagA;
    public final boolean flagB;
    public final boolean flagC;
    public final boolean flagD;
    public final String note;
    public final long updatedAt;
    public final SpotMessage location;
    public final int extra;
    // The station table reads the same values under these names: the last grid heard, the
    // spot's own SNR and the time it was last heard.
    public final String grid;
    public final double snr;
    public final long lastHeard;
    // The station table's details: the QRZ name and place, when and how often the station was
    // heard, its continent by grid, whether it is in the log, its audio offset, band and the
    // references of its POTA and SOTA spots. watched is the DX-watch flag (flagC).
    public final String name;
    public final long firstHeard;
    public final int heardCount;
    public final String state;
    public final String county;
    public final String country;
    public final String continent;
    public final boolean worked;
    public final int frequency;
    public final String bandName;
    public final String parkReference;
    public final String summitReference;
    public final boolean watched;

    public SpotSummary(
            String callsign, long utcMillis, Band band, CallType category,
            FtMode mode, double snr, double gridSquare, int frequency,
            String longitude, String spotComment, MessageType messageType, String source,
            String reference, String grid, int count, int duration,
            double score, double ratio, boolean flagA, boolean flagB,
            boolean watched, boolean flagD, String note, long updatedAt,
            SpotMessage location, int extra
    ) {
        this(callsign, utcMillis, band, category, mode, snr, gridSquare, frequency, longitude, spotComment,
                messageType, source, reference, grid, count, duration, score, ratio, flagA, flagB, watched, flagD,
                note, updatedAt, location, extra, null);
    }

    /** As above; station, when given, is the spot the table details are read from. */
    public SpotSummary(
            String callsign, long utcMillis, Band band, CallType category,
            FtMode mode, double snr, double gridSquare, int frequency,
            String longitude, String spotComment, MessageType messageType, String source,
            String reference, String grid, int count, int duration,
            double score, double ratio, boolean flagA, boolean flagB,
            boolean watched, boolean flagD, String note, long updatedAt,
            SpotMessage location, int extra, RadioQso station
    ) {
        // Null text fields become "" and null category or message type become OTHER. Band, mode,
        // note and location may still be null.
        this.callsign = callsign == null ? "" : callsign;
        this.timestamp = utcMillis;
        this.band = band;
        this.category = category == null ? CallType.OTHER : category;
        this.mode = mode;
        this.distance = snr;
        this.gridSquare = gridSquare;
        this.latitude = frequency;
        this.longitude = longitude == null ? "" : longitude;
        this.spotComment = spotComment == null ? "" : spotComment;
        this.messageType = messageType == null ? MessageType.OTHER : messageType;
        this.source = source == null ? "" : source;
        this.reference = reference == null ? "" : reference;
        this.spotId = grid != null ? grid : "";
        this.count = count;
        // A negative duration or extra is clamped to 0.
        this.duration = Math.max(0, duration);
        this.score = score;
        this.ratio = ratio;
        this.flagA = flagA;
        this.flagB = flagB;
        this.flagC = watched;
        this.flagD = flagD;
        this.note = note;
        this.updatedAt = updatedAt;
        this.location = location;
        this.extra = Math.max(0, extra);
        this.grid = this.spotId;
        this.snr = snr;
        this.lastHeard = utcMillis;
        QrzRecord qrz = station == null ? null : station.locator;
        this.name = qrz == null ? "" : textOf(qrz.name);
        this.state = qrz == null ? "" : textOf(qrz.state);
        this.county = qrz == null ? "" : textOf(qrz.county);
        this.country = qrz == null ? "" : textOf(qrz.country);
        this.firstHeard = station == null ? utcMillis : station.firstSeenMs;
        this.heardCount = count;
        this.continent = DirectedCqEligibility.continentOfGrid(this.grid.trim().toUpperCase(Locale.US));
        // Worked once the logbook matched the call or the station was recorded as worked.
        this.worked = station != null && (station.logbookMatch != null || station.lastWorkedTime > 0L);
        this.frequency = frequency;
        this.bandName = band == null ? "" : band.label;
        this.parkReference = station == null || station.primaryWindow == null ? "" : textOf(station.primaryWindow.reference);
        this.summitReference = station == null || station.secondaryWindow == null ? "" : station.secondaryWindow.fullGrid();
        this.watched = watched;
    }

    public static String textOf(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Returns null for a null spot. Each statistic below takes the history lock for its own read
     * of the recent samples.
     */
    public static SpotSummary fromSpot(RadioQso radioQso, boolean dxwatch, long currentTimeUTCMs) {
        if (radioQso == null) {
            return null;
        }
        int count;
        synchronized (radioQso.reportHistory) {
            count = radioQso.reportHistory.recentSamples(currentTimeUTCMs).size();
        }

        // Falls back to the spot's own SNR when there are no recent samples.
        double medianSnr = radioQso.primaryScore;
        synchronized (radioQso.reportHistory) {
            final ArrayList<Double> samples = radioQso.reportHistory.recentSamples(currentTimeUTCMs);
            if (!samples.isEmpty()) {
                medianSnr = RadioReportHistory.medianDouble(samples);
            }
        }
        double trend;
        synchronized (radioQso.reportHistory) {
            ArrayList<Double> samples = radioQso.reportHistory.recentSamples(currentTimeUTCMs);
            // Trend is 0 with fewer than three samples. Otherwise it is the median of the later
            // half minus the median of the earlier half. For 1,2,3,5,6,7 the split is 3, the
            // medians are 2 and 6, and the trend is 4.
            if (samples.size() < 3) {
                trend = 0.0;
            } else {
                int split = samples.size() / 2;
                trend = RadioReportHistory.medianDouble(new ArrayList<>(samples.subList(0, split)));
                trend = RadioReportHistory.medianDouble(new ArrayList<>(samples.subList(split, samples.size()))) - trend;
            }
        }

        String note;
        SpotMessage info = radioQso.pskReport;
        if (info == null) {
            note = "";
        } else {
            String hostname = info.reporter;
            // Hostname and details are each added after a middle-dot separator only when
            // non-empty. For example, hostname "h1" with empty details gives "PSK direct · h1".
            StringBuilder builder = new StringBuilder("PSK direct");
            if (!hostname.isEmpty()) {
                builder.append(" \u00b7 ").append(hostname);
            }
            if (!info.details().isEmpty()) {
                builder.append(" \u00b7 ").append(info.details());
            }
            note = builder.toString();
        }

        // The recent sample count fills duration, the median fills score and the trend fills
        // ratio. dxwatch goes to flagC and hasNewestTime to flagD.
        // The spot's own SNR, DT and audio offset fill distance, gridSquare and latitude; the
        // PSK report and its time fill location and updatedAt, its count fills extra.
        return new SpotSummary(
                radioQso.callsign,
                radioQso.latestTimeMillis,
                radioQso.band,
                radioQso.callType,
                radioQso.ftMode,
                radioQso.primaryScore,
                radioQso.secondaryScore,
                radioQso.retries,
                radioQso.callsignKey,
                radioQso.comment,
                radioQso.mode,
                radioQso.modeLabel,
                radioQso.notice,
                radioQso.lastGrid,
                radioQso.rxCount,
                count,
                medianSnr,
                trend,
                radioQso.isRecentlyActive(currentTimeUTCMs),
                radioQso.isRecentlyHeard(currentTimeUTCMs),
                dxwatch,
                radioQso.hasNewestTime(),
                note,
                radioQso.pskTime,
                radioQso.pskReport,
                radioQso.pskCount,
                radioQso
        );
    }
}
