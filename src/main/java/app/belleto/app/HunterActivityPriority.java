/*
 * Builds, from today's log, sets of already-worked POTA targets and SOTA summits, then sorts a
 * spotted station into a Status that carries duplicate and deprioritized flags plus a display
 * reason. The constructor scans the log once and fills the sets. status then checks directed-CQ
 * eligibility first, then active POTA and SOTA spots against those sets, and finally falls back to
 * the record's own worked-today flag. Directed-CQ assessments are cached per callsign and reused
 * until the station's last CQ text or grid changes. Without a today date the instance is
 * unconfigured and skips all log matching.
 */
package app.belleto.app;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Today's-log and live-activity status for the queue strip. */
final class HunterActivityPriority {
    /**
     * True only when a non-blank UTC date was supplied; when false the worked sets stay empty and
     * status relies on StationRecord.workedToday.
     */
    private final boolean configured;
    /**
     * Keys of the form CALL|PARK|LOCATION for POTA QSOs logged today on the current mode, band and
     * local POTA context.
     */
    private final Set<String> workedPotaTargets;
    /**
     * The same QSOs keyed CALL|PARK without location, used when a spot gives no location.
     */
    private final Set<String> workedPotaParkTargets;
    /**
     * CALL|PARK keys for QSOs logged with an empty location; such a QSO counts as worked for a
     * spot at any location of that park.
     */
    private final Set<String> workedPotaUnknownLocationTargets;
    /**
     * Cleaned summit references from any of today's QSOs for this station, whatever the remote
     * callsign, mode or band.
     */
    private final Set<String> workedSotaSummits;
    private final DirectedCqEligibility directedCqEligibility;
    /**
     * Per-callsign cache of directed-CQ assessments, each paired with the CQ text and grid it was
     * computed from.
     */
    private final Map<String, CachedDirectedCq> directedCqCache =
            new HashMap<>();

    /**
     * The duplicate flag is set only for the three worked states and the deprioritized flag only
     * for INELIGIBLE_DIRECTED_CQ; isDuplicate and isDeprioritized read these flags directly.
     */
    enum Status {
        NEW_CALLSIGN(false, false, "New CQ"),
        WORKED_CALLSIGN(true, false, "Worked today"),
        INELIGIBLE_DIRECTED_CQ(false, true, "Directed CQ for another area"),
        ELIGIBLE_POTA_TARGET(false, false, "POTA target eligible"),
        WORKED_POTA_TARGET(true, false, "POTA target worked"),
        ELIGIBLE_SOTA_SUMMIT(false, false, "SOTA summit eligible"),
        WORKED_SOTA_SUMMIT(true, false, "SOTA summit worked");
        final boolean duplicate;
        final boolean deprioritized;
        final String reason;
        Status(boolean duplicate, boolean deprioritized, String reason) {
            this.duplicate = duplicate;
            this.deprioritized = deprioritized;
            this.reason = reason;
        }
    }

    /**
     * Builds the worked sets in one pass; a null localActivity is treated as
     * ActivitySession.normal() and a null entries list as empty.
     */
    HunterActivityPriority(List<QsoLogEntry> entries, String todayUtcDate,
            DigitalMode currentMode, RadioBand currentBand,
            String stationCallsign,
            String stationGrid, String stationJurisdiction,
            ActivitySession localActivity) {
        workedPotaTargets = new HashSet<>();
        workedPotaParkTargets = new HashSet<>();
        workedPotaUnknownLocationTargets = new HashSet<>();
        workedSotaSummits = new HashSet<>();
        String today = clean(todayUtcDate);
        String ownCallsign = clean(stationCallsign);
        this.configured = !today.isEmpty();
        ActivitySession activity = localActivity == null
                ? ActivitySession.normal() : localActivity;
        directedCqEligibility = new DirectedCqEligibility(
                stationCallsign, stationGrid, stationJurisdiction);
        // Empty when no POTA activation is running, so it then matches only log entries that were
        // not logged as POTA activity.
        String currentLocalPotaContext =
                activity.isActive()
                        && activity.kind == ActivityKind.POTA
                        ? ActivityReferences.normalize(
                                activity.reference)
                        : "";
        // Returning here leaves every worked set empty, but the directed-CQ checker above is
        // already built, so status can still deprioritize directed CQs.
        if (!configured) {
            return;
        }
        for (QsoLogEntry entry : entries == null
                ? Collections.<QsoLogEntry>
                emptyList() : entries) {
            if (entry == null) continue;
            // Entries from another UTC day or another station callsign are skipped; blank station
            // callsigns pass, as stationMatches explains.
            if (!today.equals(LogTimestamp.adifDate(
                    entry.qsoStartMillis))
                    || !stationMatches(
                            ownCallsign,
                            entry.stationCallsign)) {
                continue;
            }
            // POTA targets count as worked only on the current mode, band
            // and local POTA context; SOTA summits count for any QSO
            // logged today.
            if (currentMode != null && currentBand != null
                    && entry.mode == currentMode
                    && currentBand.label.equals(entry.bandText())
                    && currentLocalPotaContext.equals(
                            loggedLocalPotaContext(entry))) {
                // One QSO may name several remote parks; each is recorded as worked on its own.
                for (String remotePark : ActivityReferences.list(
                        entry.theirPotaPark)) {
                    workedPotaTargets.add(potaTarget(
                            entry.callsign, remotePark,
                            entry.theirPotaLocation));
                    workedPotaParkTargets.add(potaParkTarget(
                            entry.callsign, remotePark));
                    if (PotaLocation.normalize(
                            entry.theirPotaLocation).isEmpty()) {
                        workedPotaUnknownLocationTargets.add(
                                potaParkTarget(
                                        entry.callsign, remotePark));
                    }
                }
            }
            // Summits are recorded outside the mode and band check above, so a summit worked on
            // any band today counts as worked.
            String summit = clean(entry.theirSotaSummit);
            if (!summit.isEmpty()) workedSotaSummits.add(summit);
        }
    }

    HunterActivityPriority(List<QsoLogEntry> entries,
            String todayUtcDate, DigitalMode currentMode,
            RadioBand currentBand, String stationCallsign,
            ActivitySession localActivity) {
        // Delegates with empty grid and jurisdiction, which the directed-CQ checker receives as
        // given.
        this(entries, todayUtcDate, currentMode, currentBand,
                stationCallsign, "", "", localActivity);
    }

    // Unconfigured instance that applies no log-based filtering.
    static HunterActivityPriority empty() {
        // A blank date makes configured false, so status still applies the directed-CQ check and
        // then uses only record.workedToday.
        return new HunterActivityPriority(Collections.emptyList(), "",
                null, null, "", ActivitySession.normal());
    }

    /**
     * Order matters: a directed CQ for another area wins, then an eligible POTA target, an
     * eligible SOTA summit, worked POTA, worked SOTA and finally the worked-today flag. A station
     * whose park is already worked but whose summit is not returns ELIGIBLE_SOTA_SUMMIT, so it is
     * not treated as a duplicate.
     */
    Status status(StationRecord record, long nowMillis) {
        if (record == null) return Status.NEW_CALLSIGN;
        if (directedAssessment(record).deprioritized()) {
            return Status.INELIGIBLE_DIRECTED_CQ;
        }
        // Unconfigured instances have empty worked sets, so POTA and SOTA spots are not consulted
        // here.
        if (!configured) {
            return record.workedToday
                    ? Status.WORKED_CALLSIGN
                    : Status.NEW_CALLSIGN;
        }

        Status pota = potaStatus(record, nowMillis);
        Status sota = sotaStatus(record, nowMillis);
        if (pota == Status.ELIGIBLE_POTA_TARGET) return pota;
        if (sota == Status.ELIGIBLE_SOTA_SUMMIT) return sota;
        if (pota != null) return pota;
        if (sota != null) return sota;
        return record.workedToday
                ? Status.WORKED_CALLSIGN
                : Status.NEW_CALLSIGN;
    }

    boolean isDuplicate(StationRecord record, long nowMillis) {
        return status(record, nowMillis).duplicate;
    }

    boolean isDeprioritized(StationRecord record, long nowMillis) {
        return status(record, nowMillis).deprioritized;
    }

    String directedCqReason(StationRecord record) {
        return directedAssessment(record).reason;
    }

    /**
     * Null records and CQs directed at this station are assessed as null and not cached. Other
     * records reuse the cached assessment while their cleaned last CQ message and grid stay the
     * same.
     */
    private DirectedCqEligibility.Assessment directedAssessment(
            StationRecord record) {
        if (record == null) {
            return directedCqEligibility.assess(null);
        }
        if (record.isDirectedToMe()) {
            return directedCqEligibility.assess(null);
        }
        // For a CQ message "cq na" from grid "em10" the signature is "CQ NA|EM10"; a change to
        // either part forces a fresh assessment.
        String signature = clean(record.lastCqMessage)
                + '|' + clean(record.lastCqGridSquare);
        CachedDirectedCq cached =
                directedCqCache.get(record.callsign);
        if (cached != null && cached.signature.equals(signature)) {
            return cached.assessment;
        }
        DirectedCqEligibility.Assessment assessment =
                directedCqEligibility.assess(record);
        // Entries are keyed by the record's callsign as given and replace the previous assessment
        // for that callsign.
        directedCqCache.put(
                record.callsign,
                new CachedDirectedCq(signature, assessment));
        return assessment;
    }

    /**
     * Returns null when the station has no active POTA spot or the spot lists no references, so
     * status can fall through to SOTA or the worked-today flag.
     */
    private Status potaStatus(StationRecord record,
            long nowMillis) {
        if (!record.hasActivePotaSpot(nowMillis)
                || record.activePotaSpot == null) {
            return null;
        }
        List<String> remoteReferences = ActivityReferences.list(
                record.activePotaSpot.reference);
        if (remoteReferences.isEmpty()) {
            return null;
        }
        for (String remotePark : remoteReferences) {
            String location = record.activePotaSpot.location;
            // A spot without location matches any logged location of the park. A spot with a
            // location matches an exact CALL|PARK|LOCATION key or a QSO logged without location.
            boolean worked = location.isEmpty()
                    ? workedPotaParkTargets.contains(
                            potaParkTarget(
                                    record.callsign,
                                    remotePark))
                    : workedPotaTargets.contains(
                            potaTarget(
                                    record.callsign,
                                    remotePark, location))
                            || workedPotaUnknownLocationTargets.contains(
                                    potaParkTarget(
                                            record.callsign,
                                            remotePark));
            // One unworked park is enough: for a spot listing two parks where only the first was
            // worked today, the second makes the target eligible.
            if (!worked) return Status.ELIGIBLE_POTA_TARGET;
        }
        // Reached only when every listed park was already worked.
        return Status.WORKED_POTA_TARGET;
    }

    /**
     * Builds CALL|PARK|LOCATION with the location normalized by PotaLocation.
     */
    private static String potaTarget(String callsign,
            String reference, String location) {
        return potaParkTarget(callsign, reference) + '|'
                + PotaLocation.normalize(location);
    }

    private static String potaParkTarget(String callsign,
            String reference) {
        return clean(callsign) + '|'
                + ActivityReferences.normalize(reference);
    }

    /**
     * Non-POTA entries yield an empty context, which equals the current context only when no POTA
     * activation is running.
     */
    private static String loggedLocalPotaContext(QsoLogEntry entry) {
        if (entry.activityKind != ActivityKind.POTA) return "";
        return ActivityReferences.normalize(
                entry.myActivityReference);
    }

    /**
     * Null means no active SOTA spot or a blank summit; otherwise the cleaned summit is checked
     * against today's worked summits.
     */
    private Status sotaStatus(StationRecord record,
            long nowMillis) {
        if (!record.hasActiveSotaSpot(nowMillis)
                || record.activeSotaSpot == null) {
            return null;
        }
        String summit = clean(record.activeSotaSpot.reference());
        if (summit.isEmpty()) return null;
        return workedSotaSummits.contains(summit)
                ? Status.WORKED_SOTA_SUMMIT
                : Status.ELIGIBLE_SOTA_SUMMIT;
    }

    /**
     * Blank values on either side count as a match, so log entries without a station callsign are
     * included.
     */
    private static boolean stationMatches(String currentStation,
            String entryStation) {
        String logged = clean(entryStation);
        return currentStation.isEmpty()
                || logged.isEmpty()
                || currentStation.equals(logged);
    }

    /**
     * Trims and upper-cases with a fixed locale so keys compare the same whatever the device
     * locale; null becomes empty.
     */
    private static String clean(String value) {
        return value == null
                ? ""
                : value.trim().toUpperCase(Locale.US);
    }

    /**
     * Holds an assessment with the message|grid signature it was computed for.
     */
    private static final class CachedDirectedCq {
        final String signature;
        final DirectedCqEligibility.Assessment assessment;

        CachedDirectedCq(
                String signature,
                DirectedCqEligibility.Assessment assessment) {
            this.signature = signature;
            this.assessment = assessment;
        }
    }
}
