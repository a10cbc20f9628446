package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * One row of the activation-location pickers: either a catalogued location with its distance and
 * the scored references found there, or one program's live activity line (label, status, detail).
 */
public final class ActivationRecord {
    public final String id;
    /** The location id again, under the names the catalogue and map code read it by. */
    public final String locationId;
    public final String token;
    public final String key;
    public final String name;
    public final String displayName;
    public final String label;
    public final PointType locationType;
    public final PointType pointType;
    public final double latitude;
    public final double longitude;
    /** NaN when there was no origin to measure from. */
    public final double distanceKm;
    public final double sortKey;
    /** The ScoredCandidates found at this location, under the names its callers read them by. */
    public final List references;
    public final List candidates;
    public final List sources;
    public final String status;
    public final String detail;
    public final boolean active;
    /**
     * The entity prefix of the first reference code ("US" of "US-0001", "W0C" of "W0C/FR-019"); the
     * catalogue keeps no country of its own, so this is what ties are ordered by. Empty without one.
     */
    public final String country;

    public ActivationRecord(String id, String name, PointType type, double latitude, double longitude,
            double distanceKm, List references) {
        this.id = id == null ? "" : id;
        this.locationId = this.id;
        this.token = this.id;
        this.key = this.id;
        this.name = name == null ? "" : name;
        this.displayName = this.name;
        this.label = this.name;
        this.locationType = type == null ? PointType.UNKNOWN : type;
        this.pointType = this.locationType;
        this.latitude = latitude;
        this.longitude = longitude;
        this.distanceKm = distanceKm;
        // Unknown distances sort last.
        this.sortKey = Double.isNaN(distanceKm) ? Double.MAX_VALUE : distanceKm;
        this.references = references == null ? Collections.EMPTY_LIST
                : Collections.unmodifiableList(new ArrayList(references));
        this.candidates = this.references;
        this.sources = this.references;
        this.status = "";
        this.detail = "";
        this.active = false;
        this.country = countryOf(getReferences());
    }

    /** A program's live activity line, which has no place or references. */
    public ActivationRecord(String label, String status, String detail, boolean active) {
        this.id = label == null ? "" : label;
        this.locationId = this.id;
        this.token = this.id;
        this.key = this.id;
        this.name = this.id;
        this.displayName = this.id;
        this.label = this.id;
        this.locationType = PointType.UNKNOWN;
        this.pointType = PointType.UNKNOWN;
        this.latitude = Double.NaN;
        this.longitude = Double.NaN;
        this.distanceKm = Double.NaN;
        this.sortKey = Double.MAX_VALUE;
        this.references = Collections.EMPTY_LIST;
        this.candidates = this.references;
        this.sources = this.references;
        this.status = status == null ? "" : status;
        this.detail = detail == null ? "" : detail;
        this.active = active;
        this.country = "";
    }

    private static String countryOf(List sources) {
        for (Object each : sources) {
            String code = ((ActivationReference) each).reference;
            if (code == null || code.trim().isEmpty()) continue;
            code = code.trim();
            int end = code.length();
            int dash = code.indexOf('-');
            int slash = code.indexOf('/');
            if (dash > 0) end = dash;
            if (slash > 0 && slash < end) end = slash;
            return code.substring(0, end);
        }
        return "";
    }

    /** The references behind the scored candidates, in candidate order. */
    public List getReferences() {
        ArrayList result = new ArrayList<>();
        for (Object each : references) {
            if (each instanceof ScoredCandidate && ((ScoredCandidate) each).source != null) {
                result.add(((ScoredCandidate) each).source);
            }
        }
        return result;
    }

    public List entries() {
        return getReferences();
    }

    public Set<ProgramId> programIds() {
        LinkedHashSet<ProgramId> programs = new LinkedHashSet<>();
        for (Object each : getReferences()) {
            programs.add(((ActivationReference) each).program);
        }
        return programs;
    }

    public Set<ProgramId> getPrograms() {
        return programIds();
    }
}
