package unnamed;

/**
 * Builds the status row of a queued station (QsoQueueManager.getStatusInfo), without the queue's
 * placement text, which the queue adds itself.
 */
public final class StatusRows {
    private StatusRows() {
    }

    /**
     * The row of entry at now; null for no entry, and for a call the operator hid or snoozed,
     * which the queue's lists leave out as well. The queue holds no station position, so the
     * distance and bearing stay unknown (NaN) here.
     */
    public static StatusInfo build(RadioQso entry, CqOverrides settings, long now) {
        return build(entry, settings, now, null);
    }

    /** As above, with the distance and bearing measured from home when both grids place a point. */
    public static StatusInfo build(RadioQso entry, CqOverrides settings, long now, GeoPoint home) {
        if (entry == null || settings != null && settings.isSuppressed(entry, now)) {
            return null;
        }
        String grid = entry.lastGrid == null ? "" : entry.lastGrid.trim();
        GeoPoint there = grid.isEmpty() ? null : ActivationUtils.parseGridLocation(grid);
        double distance = Double.NaN;
        double bearing = Double.NaN;
        if (home != null && there != null) {
            distance = OperatorUtils.greatCircleDistance(home, there);
            bearing = TextUtils2.bearingDegrees(home, there);
        }
        return new StatusInfo(entry.callsign, grid, distance, bearing, entry.lastHeardTime,
                BelletoUtils.getScore(entry, now), "");
    }
}
